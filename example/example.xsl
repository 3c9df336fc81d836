<?xml version="1.0" encoding="UTF-8"?>
<!-- Calls both extension functions; run it as the README says. -->
<xsl:stylesheet version="3.0"
		xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:xs="http://www.w3.org/2001/XMLSchema"
		xmlns:ext="http://zoekservice.calleto.nl/extensions"
		exclude-result-prefixes="xs ext">
	<xsl:output method="xml" indent="yes"/>

	<!-- file: URL of the zipped CSV -->
	<xsl:param name="csv" as="xs:string" select="resolve-uri('../target/postcodes.zip', static-base-uri())"/>
	<!-- path of the XML file to write -->
	<xsl:param name="out" as="xs:string" required="yes"/>

	<xsl:template name="xsl:initial-template">
		<example>
			<xsl:for-each select="('document-1', 'zoekservice', '')">
				<hashed-directory name="{.}">
					<xsl:value-of select="ext:hashed-directory(.)"/>
				</hashed-directory>
			</xsl:for-each>
			<xsl:variable name="result" select="ext:generate-postcode-map($csv, $out)"/>
			<generate-postcode-map csv="{$csv}" out="{$out}" returned="{count($result)} item(s)">
				<xsl:copy-of select="doc('file://' || $out)"/>
			</generate-postcode-map>
		</example>
	</xsl:template>
</xsl:stylesheet>
