import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.TextField;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sun.net.httpserver.HttpServer;

// Runs the connector through Bonita's ConnectorExecutor against the stand-ins of stubs/, started in-process.
public class CreateDocumentCopyFromPdfBlueprintTest {

	/**
	 * As a class rule, this gives one folder for both tests, deleted after the last one.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static HttpServer alfresco;
	private static RecordsOfficeStub records_office;

	@BeforeClass
	public static void startStandIns() throws Exception {
		File signatures = folder.newFile("signatures.json");
		Files.write(signatures.toPath(), "{\"Sites/root/a.pdf\": [{\"signDate\": \"01/02/2026 10:00:00\"}, {\"signDate\": \"05/02/2026 11:30:00\"}]}".getBytes("UTF-8"));
		System.setProperty("javax.net.ssl.trustStore", RecordsOfficeStub.KEY_STORE);
		System.setProperty("javax.net.ssl.trustStorePassword", RecordsOfficeStub.KEY_STORE_PASSWORD);
		// Port 0 lets the system pick a free port, and the port in use is read back.
		records_office = RecordsOfficeStub.start(0, signatures);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(records_office.getPort()));
		alfresco = AlfrescoStub.start(folder.getRoot(), 0, "admin", "admin");
	}

	@AfterClass
	public static void stopStandIns() throws Exception {
		alfresco.stop(0);
		records_office.stop();
	}

	@Test
	public void copiesTheFirstPdfStampedWithoutItsSignaturePage() throws Exception {
		File root = new File(folder.getRoot(), "Sites/root");
		new File(root, "a folder").mkdirs();
		Files.write(new File(root, "a notes.txt").toPath(), "notes".getBytes());
		pdf(new File(root, "a.pdf"), false, "Σελίδα 1", "Σελίδα 2", "----- Θέσεις Υπογραφών -----");
		pdf(new File(root, "b.pdf"), false, "Σελίδα 1");
		Map<String, Object> outputs = copy("/Sites/root", "/Sites/dest");
		assertEquals("a.pdf", outputs.get("created_file_name"));
		assertEquals("Sites/dest/a.pdf", outputs.get("created_file_uuid"));
		PdfReader copy = new PdfReader(new File(folder.getRoot(), "Sites/dest/a.pdf").getPath());
		assertEquals(2, copy.getNumberOfPages());
		assertEquals("1234 - 03/02/2026 -- Αίτηση_άδειας", copy.getInfo().get("Title"));
		assertEquals("jdoe - Doe -- 5 έτη -- Αδιαβάθμητο -- Κανονική", copy.getInfo().get("Subject"));
		assertEquals("jdoe -- John Doe", copy.getInfo().get("Author"));
		assertEquals("jdoe -- John Doe", copy.getInfo().get("Creator"));
		assertEquals("Ακριβές Αντίγραφο του 1234 - 03/02/2026", copy.getInfo().get("Keywords"));
		assertTrue(PdfTextExtractor.getTextFromPage(copy, 1).contains("1234 - 03/02/2026"));
		// the barcode's form, and the label's and the stamp's images with their masks
		assertEquals(5, copy.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT).size());
	}

	@Test
	public void keepsOwnMetadataAndEveryPageWithoutPlaceholdersAndReportsATakenName() throws Exception {
		File root = new File(folder.getRoot(), "Sites/signed");
		root.mkdirs();
		// c.pdf has its own Title, Subject and Author and no page with a.pdf's last-page text,
		// though its last page still gets the form field.
		pdf(new File(root, "c.pdf"), true, "Σελίδα 1", "Σελίδα 2");
		copy("/Sites/signed", "/Sites/signed_copies");
		PdfReader copy = new PdfReader(new File(folder.getRoot(), "Sites/signed_copies/c.pdf").getPath());
		assertEquals(2, copy.getNumberOfPages());
		assertEquals("Own title", copy.getInfo().get("Title"));
		assertEquals("Own subject", copy.getInfo().get("Subject"));
		assertEquals("Own author", copy.getInfo().get("Author"));
		assertEquals("Own author", copy.getInfo().get("Creator"));
		// the name is taken now: Alfresco answers 409
		assertEquals("File could not be created", copy("/Sites/signed", "/Sites/signed_copies").get("created_file_name"));
	}

	private static Map<String, Object> copy(String root_folder, String destination_folder) throws Exception {
		new File(folder.getRoot(), destination_folder).mkdirs();
		Properties inputs = new Properties();
		// This is a relative path, so the tests must run from the project's root.
		Reader reader = new InputStreamReader(new FileInputStream("example/inputs.properties"), "UTF-8");
		inputs.load(reader);
		reader.close();
		inputs.setProperty("alfresco_port", String.valueOf(alfresco.getAddress().getPort()));
		inputs.setProperty("root_folder", root_folder);
		inputs.setProperty("destination_folder", destination_folder);
		return RunConnector.run(inputs);
	}

	/**
	 * Writes one page per string in DejaVu Sans, embedded with Identity-H so the Greek text is
	 * kept; the font is read from a fixed Linux path, which must exist.
	 */
	private static void pdf(File file, boolean metadata, String... pages) throws Exception {
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
		// Metadata is added before open(), as iText needs; otherwise the Info gets no Title,
		// Subject or Author.
		if (metadata) {
			document.addTitle("Own title");
			document.addSubject("Own subject");
			document.addAuthor("Own author");
		}
		document.open();
		Font font = new Font(BaseFont.createFont("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED), 12);
		for (String page : pages) {
			document.newPage();
			document.add(new Paragraph(page, font));
		}
		// a form field on the last page, as on a page of signature placeholders
		TextField field = new TextField(writer, new Rectangle(100, 500, 300, 530), "signer");
		field.setText("John Doe");
		writer.addAnnotation(field.getTextField());
		document.close();
	}

}
