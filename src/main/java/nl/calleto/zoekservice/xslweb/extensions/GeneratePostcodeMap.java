/*
 * Provides an XPath extension function, called from XSLT through Saxon, that downloads a zipped
 * semicolon-separated CSV and writes an XML file mapping four-character postcode prefixes to the
 * value in each record's seventh column. The definition class declares the function name, two to
 * four arguments and the result type. Saxon gets a GeneratePostcodeMapCall from makeCallExpression
 * and invokes its call method. That method unpacks the URL, output path and optional proxy
 * settings and hands them to execute, which does all the I/O and XML writing. Any failure reaches
 * the stylesheet as an XPathException.
 */
package nl.calleto.zoekservice.xslweb.extensions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ZeroOrOne;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

public class GeneratePostcodeMap extends ExtensionFunctionDefinition {
	private static final StructuredQName qName = new StructuredQName("", 
			"http://zoekservice.calleto.nl/extensions",
			"generate-postcode-map");


	@Override
	public StructuredQName getFunctionQName() {
		return qName;
	}

	@Override
	public int getMinimumNumberOfArguments() {
		return 2;
	}

	@Override
	public int getMaximumNumberOfArguments() {
		return 4;
	}

	/**
	 * Argument order is the CSV URL, the output file path, an optional proxy host and an optional
	 * proxy port.
	 */
	@Override
	public SequenceType[] getArgumentTypes() {
		return new SequenceType[] { 
				SequenceType.SINGLE_STRING, 
				SequenceType.SINGLE_STRING, 
				SequenceType.OPTIONAL_STRING,
				SequenceType.OPTIONAL_INTEGER
		};
	}

	@Override
	public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
		return SequenceType.OPTIONAL_BOOLEAN;
	}

	@Override
	public ExtensionFunctionCall makeCallExpression() {
		return new GeneratePostcodeMapCall();
	}

	private static class GeneratePostcodeMapCall extends ExtensionFunctionCall {
		private void writeField(XMLStreamWriter writer, 
				String fieldName, String value) throws XMLStreamException {
			writer.writeStartElement(fieldName);
			writer.writeCharacters(value);
			writer.writeEndElement();
		}

		/**
		 * Reads the first entry of a zipped CSV file and writes a
		 * postcode-to-gemeente mapping as XML.
		 * 
		 * @param csvURL location of the zipped CSV file
		 * @param outFile the XML file to write
		 * @param proxyHost the proxy-host to connect to, can be NULL
		 * @param proxyPort the proxy-port to connect through, can be NULL
		 * @throws Exception
		 */
		private void execute(URL csvURL, File outFile, String proxyHost,
				Integer proxyPort) throws Exception {
			InputStream urlStream;
			// A proxy is used only when both host and port are given; if either is missing, the
			// URL is opened directly.
			if (proxyHost != null && proxyPort != null) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
				urlStream = csvURL.openConnection(proxy).getInputStream();
			} else {
				urlStream = csvURL.openStream( );
			}
			ZipInputStream inStream = new ZipInputStream(urlStream);
			FileOutputStream outStream = null;
			try {
				// Positions the stream at the first archive entry; only that entry is read and any
				// later entries are ignored.
				inStream.getNextEntry( );
				outStream = new FileOutputStream(outFile);
				XMLOutputFactory output = XMLOutputFactory.newInstance();
				XMLStreamWriter writer = output.createXMLStreamWriter(outStream);
				writer.writeStartDocument();
				writer.writeStartElement("postcode-gemeente-mapping");

				// Holds the prefix of the last written mapping; since every prefix has four
				// characters, starting empty guarantees the first data record is written.
				String currentCode = "";
				Reader reader = new InputStreamReader( inStream, "UTF-8" );
				Iterable<CSVRecord> records = CSVFormat.EXCEL.withDelimiter(';').parse(reader);
				// Skips the header row; an input with no records at all throws here.
				records.iterator( ).next( ); // Do not print header
				for ( CSVRecord record : records ) {
					// The fifth column is cut to its first four characters, e.g. "1234AB" gives
					// "1234"; a value shorter than four characters throws, ending the call with an
					// XPathException.
					String code = record.get(4).substring(0, 4);
					// Only consecutive records are compared, so a prefix that reappears after a
					// different one yields another mapping element.
					if (code.equals(currentCode)) {
						continue;
					}
					currentCode = code;
					writer.writeStartElement("mapping");
					writeField(writer, "postcode", code);
					writeField(writer, "gemeente", record.get(6));
					writer.writeEndElement();
				}
				reader.close();
				writer.writeEndElement();
				// Pushes buffered XML to the file stream before the finally block closes it.
				writer.flush();
			} finally {
				if (outStream != null) {
					outStream.close();
				}
				inStream.close();
			}
		}

		@Override
		public ZeroOrOne<BooleanValue> call(XPathContext context, Sequence[] arguments)
				throws XPathException {
			try {
				URL csvURL = new URL(((StringValue) arguments[0].head()).getStringValue());
				File outFile = new File(((StringValue) arguments[1].head()).getStringValue());
				String proxyHost = null;
				Integer proxyPort = null;

				// An optional argument may be left out entirely or passed as an empty sequence;
				// both cases leave the value null.
				if (arguments.length > 2 && arguments[2].head() != null) {
					proxyHost = ((StringValue) arguments[2].head()).getStringValue();
				}
				if (arguments.length > 3 && arguments[3].head() != null) {
					// The integer is narrowed from long to int, so values outside the int range
					// wrap around.
					proxyPort = new Integer(
							(int) ((Int64Value) arguments[3].head()).longValue());
				}
				execute(csvURL, outFile, proxyHost, proxyPort);
				// Success returns the empty sequence; the written file is the actual output.
				return ZeroOrOne.empty();
			} catch (Exception e) {
				throw new XPathException(e);
			}
		}
	}
}
