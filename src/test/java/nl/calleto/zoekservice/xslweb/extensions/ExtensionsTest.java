/*
 * Tests two XPath extension functions, hashed-directory and generate-postcode-map, against a Saxon
 * processor built once from the example configuration file and shared by every test. Each test
 * compiles XPath with the ext prefix bound, and the zip archive is built in memory from the CSV
 * constant. After a run the written XML is read back through doc() into a comma-joined string and
 * compared with the expected mappings.
 */
package nl.calleto.zoekservice.xslweb.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.stream.StreamSource;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import net.sf.saxon.Configuration;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmValue;

/**
 * Calls both extension functions from XPath, registered as the example
 * registers them: through example/saxon-config.xml.
 */
public class ExtensionsTest {
	/**
	 * Five address rows under a semicolon header; the quoted gemeente contains a semicolon, so it
	 * stays one field only if quoting is honoured.
	 */
	private static final String CSV =
			"openbareruimte;huisnummer;huisletter;toevoeging;postcode;woonplaats;gemeente;provincie\n"
			+ "Dam;1;;;1012JS;Amsterdam;Amsterdam;Noord-Holland\n"
			+ "Damrak;70;;;1012LM;Amsterdam;Amsterdam;Noord-Holland\n"
			+ "Neude;11;;;3512AE;Utrecht;Utrecht;Utrecht\n"
			+ "Hoofdweg;1;;;1175AA;Lijnden;\"Haarlemmermeer; gemeente\";Noord-Holland\n"
			+ "Dam;2;;;1012JS;Amsterdam;Amsterdam;Noord-Holland\n";
	/**
	 * One entry per run of consecutive rows sharing the four-digit postcode and gemeente: Dam 1
	 * and Damrak merge, while the later Dam 2 starts a new 1012 entry after the 1175 row, and the
	 * quotes are dropped.
	 */
	private static final String MAPPINGS =
			"1012 Amsterdam,3512 Utrecht,1175 Haarlemmermeer; gemeente,1012 Amsterdam";

	private static Processor processor;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void readConfiguration() throws Exception {
		processor = new Processor(Configuration.readConfiguration(
				new StreamSource(new File("example/saxon-config.xml"))));
	}

	/**
	 * No context item is passed, so expressions may only use literals and functions.
	 */
	private XdmValue evaluate(String expression) throws SaxonApiException {
		XPathCompiler compiler = processor.newXPathCompiler();
		compiler.declareNamespace("ext", "http://zoekservice.calleto.nl/extensions");
		return compiler.evaluate(expression, null);
	}

	/**
	 * Joins each mapping as postcode, a space and gemeente, in document order, with commas,
	 * matching the form of the expected mappings.
	 */
	private String mappings(File outFile) throws SaxonApiException {
		return evaluate("string-join(doc('" + outFile.toURI()
				+ "')/postcode-gemeente-mapping/mapping/(postcode || ' ' || gemeente), ',')").toString();
	}

	/**
	 * Closing the stream ends the single entry and writes the archive directory before the bytes
	 * are taken.
	 */
	private byte[] zip() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("postcodes.csv"));
			zip.write(CSV.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	@Test
	public void hashedDirectoryUsesLowTwoBytesOfHash() throws Exception {
		// 'document-1' has a negative hash
		assertEquals("/255/251 /186/143 /000/000", evaluate(
				"string-join(('document-1', 'zoekservice', '') ! ext:hashed-directory(.), ' ')").toString());
	}

	@Test
	public void generatePostcodeMapWritesOneMappingPerRun() throws Exception {
		File zipFile = folder.newFile("postcodes.zip");
		Files.write(zipFile.toPath(), zip());
		File outFile = new File(folder.getRoot(), "map.xml");
		XdmValue result = evaluate("ext:generate-postcode-map('" + zipFile.toURI() + "', '" + outFile + "')");
		assertEquals(0, result.size());
		assertEquals(MAPPINGS, mappings(outFile));
	}

	@Test
	public void generatePostcodeMapReadsThroughProxy() throws Exception {
		byte[] zip = zip();
		// A one-slot array lets the handler lambda record the request target.
		String[] requested = new String[1];
		// Port 0 lets the system choose a free port.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			requested[0] = exchange.getRequestURI().toString();
			exchange.sendResponseHeaders(200, zip.length);
			exchange.getResponseBody().write(zip);
			exchange.close();
		});
		proxy.start();
		try {
			File outFile = new File(folder.getRoot(), "map.xml");
			evaluate("ext:generate-postcode-map('http://postcodes.invalid/postcodes.zip', '" + outFile
					+ "', '127.0.0.1', " + proxy.getAddress().getPort() + ")");
			// A proxied request carries the absolute URL, and the .invalid host cannot resolve, so
			// the data must have come through the proxy.
			assertEquals("http://postcodes.invalid/postcodes.zip", requested[0]);
			assertEquals(MAPPINGS, mappings(outFile));
		} finally {
			proxy.stop(0);
		}
	}

	@Test
	public void unreadableUrlRaisesError() throws Exception {
		File outFile = new File(folder.getRoot(), "map.xml");
		try {
			evaluate("ext:generate-postcode-map('" + new File(folder.getRoot(), "missing.zip").toURI()
					+ "', '" + outFile + "')");
			fail("no XPath error raised");
		} catch (SaxonApiException e) {
			// A failed read must leave no output file behind.
			assertFalse(outFile.exists());
		}
	}

	@Test
	public void unwritableOutFileClosesCsv() throws Exception {
		File zipFile = folder.newFile("postcodes.zip");
		Files.write(zipFile.toPath(), zip());
		try {
			// The output path is a directory, so writing fails after the archive has been opened.
			evaluate("ext:generate-postcode-map('" + zipFile.toURI() + "', '" + folder.getRoot() + "')");
			fail("no XPath error raised");
		} catch (SaxonApiException e) {
			// On Linux each open descriptor is listed here; none may still point at the archive.
			for (File fd : new File("/proc/self/fd").listFiles()) {
				assertNotEquals(zipFile.getCanonicalPath(), fd.getCanonicalPath());
			}
		}
	}
}
