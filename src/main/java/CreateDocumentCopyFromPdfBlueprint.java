/*
 * Makes a stamped copy of a PDF held in a CMIS repository, run as a process connector.
 * executeConnector first resolves the root folder path to an id and lists its children into two
 * parallel lists of ids and names. It then picks the first entry whose name ends in pdf and
 * fetches that file's properties and bytes. The bytes are rewritten with iText: signature fields
 * are removed and the form flattened, info metadata is set, and a Code 128 barcode, a dated
 * caption and a fixed caption are drawn on page 1. The result is posted base64-encoded as a new
 * document in the destination folder, and its id and name are kept for the getters. Each HTTP call
 * uses Basic credentials from the setters and its own client, which is shut down in finally.
 */
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.ow2.bonita.connector.core.ConnectorError;
import org.ow2.bonita.connector.core.ProcessConnector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// Copies the first PDF of the root folder into the destination folder, adding metadata, a barcode and a date stamp.
public class CreateDocumentCopyFromPdfBlueprint extends ProcessConnector{

	/**
	 * Name of the chosen source PDF, set by getFirstPdfFileUuid and read by createFileXML as the
	 * title of the copy, so it must be set before createFileXML runs.
	 */
	private String retrieved_file_name;
	/**
	 * Filled from the create response when the status is 201, or set to a failure text by
	 * executeConnector.
	 */
	private String created_file_name;
	private String created_file_uuid;
	/**
	 * HTTP status of the create POST, returned by createFile and checked against 201 by
	 * executeConnector.
	 */
	private int return_status;
	/**
	 * Last id resolved by getObjectUUID; the field is shared, so each call overwrites it.
	 */
	private String object_uuid;
	private String remove = "workspace://SpacesStore/";
	/**
	 * Parallel lists filled by readObject, where index i of the ids matches index i of the names.
	 * They are never cleared, so a second listing appends to them.
	 */
	private List<String> file_list_uuids = new ArrayList<String>();
	private List<String> file_list_names = new ArrayList<String>();
	//input
	private String document_priority;
	/**
	 * Expected to be a HashMap with keys uid, sn and cn; getInitialPdfMetadata casts it, and any
	 * other type fails there.
	 */
	private Object employee_attributes;
	private String alfresco_password;
	/**
	 * Split on underscores, and the code reads parts 0 and 1, so it needs at least one underscore,
	 * e.g. "123_456".
	 */
	private String protocol_number;
	private String alfresco_host;
	private String thema;
	private String document_keeping_time;
	private String alfresco_username;
	private String root_folder;
	private String document_gradation;
	/**
	 * Optional; null leaves the port out of every repository URL.
	 */
	private String alfresco_port;
	private String destination_folder;

	/**
	 * Resolves a repository path to an object id through the CMIS path lookup, taking the first
	 * cmis:propertyId of the first atom:entry. Any error is printed and rethrown as a
	 * RuntimeException carrying only the message.
	 */
	private String getObjectUUID(String object_path) {
		HttpClient httpClient = new DefaultHttpClient();
		try {
			String creds = alfresco_username+":"+alfresco_password;
			HttpGet http_get = new HttpGet("http://"+alfresco_host+(alfresco_port != null ? ":"+alfresco_port : "")+"/alfresco/api/-default-/public/cmis/versions/1.1/atom/path?path="+URLEncoder.encode(object_path, "UTF-8"));
			String contentType = "application/atom+xml;type=entry;charset=UTF-8";
			http_get.setHeader("Content-type",
					contentType);
			http_get.setHeader("Authorization",
					"Basic " + Base64.encodeBase64String(creds.getBytes()).trim());
			HttpResponse response = httpClient.execute(http_get);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Rejects DOCTYPE declarations, so the parser does not process DTDs from the response.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			String responseXml = new String(
					EntityUtils.toString(response.getEntity(), "utf-8")
					.getBytes("utf-8"));
			Document doc = db
					.parse(new InputSource(new ByteArrayInputStream(
							responseXml.getBytes("utf-8"))));

			doc.getDocumentElement().normalize();
			NodeList nList = doc.getElementsByTagName("atom:entry");

			Node node = nList.item(0);
			Element eElement = (Element) node;
			NodeList idList = eElement.getElementsByTagName("cmis:propertyId");
			object_uuid = idList.item(0).getTextContent();
			// Document ids carry the store prefix; stripping it gives the bare form that later id=
			// query parameters receive.
			if (object_uuid.contains("workspace")) {
				object_uuid = object_uuid.replace(remove, "").trim();
			}
			System.out.println("object uuid is : "+object_uuid);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return object_uuid.trim();
	}

	/**
	 * Lists the children of the folder with the given id and hands the parsed feed to readObject,
	 * which fills the file lists. This must run before getFirstPdfFileUuid.
	 */
	private void Connect2Object(String object_uuid) {
		HttpClient httpClient = new DefaultHttpClient();
		try {
			String creds = alfresco_username+":"+alfresco_password;
			HttpGet http_get = new HttpGet("http://"+alfresco_host+(alfresco_port != null ? ":"+alfresco_port : "")+"/alfresco/api/-default-/public/cmis/versions/1.1/atom/children?id="+URLEncoder.encode(object_uuid.trim(), "UTF-8"));
			String contentType = "application/atom+xml;type=entry;charset=UTF-8";
			http_get.setHeader("Authorization",
					"Basic " + Base64.encodeBase64String(creds.getBytes()).trim());
			http_get.setHeader("Content-type",
					contentType);
			HttpResponse response = httpClient.execute(http_get);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			String responseXml = new String(
					EntityUtils.toString(response.getEntity(), "utf-8")
					.getBytes("utf-8"));
			Document doc = db
					.parse(new InputSource(new ByteArrayInputStream(
							responseXml.getBytes("utf-8"))));
			doc.getDocumentElement().normalize();
			readObject(doc);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Walks every atom:entry. An entry whose first cmis:propertyId contains "workspace" is taken
	 * as a file, and its stripped id and trimmed title are appended; any other entry is only
	 * logged. Both lists gain one element per file, which keeps them aligned.
	 */
	private void readObject(Document document) {
		NodeList nList = document.getElementsByTagName("atom:entry");
		for (int temp = 0; temp < nList.getLength(); temp++) {
			Node node = nList.item(temp);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) node;
				NodeList namelist = eElement
						.getElementsByTagName("atom:title");
				NodeList idList = eElement.getElementsByTagName("cmis:propertyId");

				if (!idList.item(0).getTextContent().contains("workspace")) {
					System.out.println("FOLDER!!!!!!! - shouldn't be here");
				} else if (idList.item(0).getTextContent().contains("workspace")) {
					System.out.println("FILE!!!!!!!");
					file_list_uuids.add(idList.item(0).getTextContent().replace(remove, "").trim());
					file_list_names.add(namelist.item(0).getTextContent().trim());
				}			

			}
		}
	}

	/**
	 * Returns the id of the first listed file whose name ends with "_pdf" after runs of
	 * non-letter, non-digit characters become underscores, and records that name. E.g.
	 * "report.pdf" becomes "report_pdf" and matches, while "Report.PDF" becomes "Report_PDF" and
	 * does not, because the match is case-sensitive. Throws, naming root_folder, when nothing
	 * matches.
	 */
	private String getFirstPdfFileUuid(List<String> uuids, List<String> names) {
		String firstPdfFile = null;
		for(int i=0; i<uuids.size(); i++) {
			if(names.get(i).trim().replaceAll("[^\\p{L}\\p{Nd}]+", "_").endsWith("_pdf")) {
				firstPdfFile = uuids.get(i).trim();
				retrieved_file_name = names.get(i).trim();
				break;
			}
		}
		if(firstPdfFile == null) {
			throw new RuntimeException("No pdf file in "+root_folder);
		}
		return firstPdfFile;
	}
	
	/**
	 * Builds a JSON object with name, title, description and author for the source file from its
	 * CMIS entry. The first three cmis:propertyString values inside e1:aspects are read in order
	 * as title, description and author. Each empty value is replaced by a fallback built from the
	 * inputs.
	 */
	private JsonObject getInitialPdfMetadata(String file_uuid) {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> employee = (HashMap<String, Object>) employee_attributes;
		String name = null;
		String title = null;
		String description = null;
		String author  = null;
		JsonObjectBuilder blueprintAlfData = Json.createObjectBuilder(); 
		HttpClient httpClient = new DefaultHttpClient();
		try {
			String creds = alfresco_username+":"+alfresco_password;
			HttpGet http_get = new HttpGet("http://"+alfresco_host+(alfresco_port != null ? ":"+alfresco_port : "")+"/alfresco/api/-default-/public/cmis/versions/1.1/atom/entry?id="+URLEncoder.encode(file_uuid.trim(), "UTF-8"));
			String contentType = "application/atom+xml;type=entry;charset=UTF-8";
			http_get.setHeader("Content-type",
					contentType);
			http_get.setHeader("Authorization",
					"Basic " + Base64.encodeBase64String(creds.getBytes()).trim());
			HttpResponse response = httpClient.execute(http_get);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			String responseXml = new String(
					EntityUtils.toString(response.getEntity(), "utf-8")
					.getBytes("utf-8"));
			Document doc = db
					.parse(new InputSource(new ByteArrayInputStream(
							responseXml.getBytes("utf-8"))));

			doc.getDocumentElement().normalize();
			NodeList nList = doc.getElementsByTagName("atom:entry");

			Node node = nList.item(0);
			Element eElement = (Element) node;
			NodeList namelist = eElement.getElementsByTagName("atom:title");
			name = namelist.item(0).getTextContent().trim();
			NodeList alfAspectsList = eElement.getElementsByTagName("e1:aspects");
			Node alfAspectsNode = alfAspectsList.item(0);
			Element alfElement = (Element) alfAspectsNode;
			NodeList alfTitle = alfElement.getElementsByTagName("cmis:propertyString");
			title = alfTitle.item(0).getTextContent().trim();
			if(title == null || title.trim().isEmpty()) {
				// Example: protocol "123_456" and thema "road works" give "123 - 456 --
				// road_works".
				title = protocol_number.split("_")[0]+" - "+protocol_number.split("_")[1]+" -- "+thema.trim().replaceAll("[^\\p{L}\\p{Nd}]+", "_");
			}
			description = alfTitle.item(1).getTextContent().trim();
			if(description == null || description.trim().isEmpty()) {
				// The fallback joins employee uid and sn with keeping time, gradation and
				// priority; if any of these is null, the call throws and aborts the run.
				description = employee.get("uid").toString().trim()+" - "+employee.get("sn").toString().trim()+" -- "+document_keeping_time.trim()+" -- "+document_gradation.trim()+" -- "+document_priority.trim();
			}
			author = alfTitle.item(2).getTextContent().trim();
			if(author == null || author.trim().isEmpty()) {
				author = employee.get("uid").toString().trim()+" -- "+employee.get("cn").toString().trim();
			}
			blueprintAlfData.add("name", name.trim()).add("title", title.trim()).add("description", description.trim()).add("author", author.trim());
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return blueprintAlfData.build();
	}
	
	/**
	 * Downloads the raw bytes of the file through the content endpoint, stamps them with
	 * transformPdfContent using the metadata object, and returns them base64-encoded for the Atom
	 * entry.
	 */
	private String getFileContent(String file_uuid, JsonObject jsonObject) {
		HttpClient httpClient = new DefaultHttpClient();
		String newPdfContent = null;
		try {
			String creds = alfresco_username+":"+alfresco_password;
			HttpGet http_get = new HttpGet("http://"+alfresco_host+(alfresco_port != null ? ":"+alfresco_port : "")+"/alfresco/api/-default-/public/cmis/versions/1.1/atom/content?id="+URLEncoder.encode(file_uuid.trim(), "UTF-8"));
			String contentType = "application/atom+xml;type=entry;charset=UTF-8";
			http_get.setHeader("Content-type",
					contentType);
			http_get.setHeader("Authorization",
					"Basic " + Base64.encodeBase64String(creds.getBytes()).trim());
			HttpResponse response = httpClient.execute(http_get);
			byte[] convertedDocumentContent = transformPdfContent(IOUtils.toByteArray(response.getEntity().getContent()), jsonObject);
			System.out.println("byte array done");
			if(convertedDocumentContent != null) {
				newPdfContent = Base64.encodeBase64String(convertedDocumentContent); 
			} else {
				newPdfContent = Base64.encodeBase64String("We couldn't make it!!!".getBytes()).trim();
			}	
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return newPdfContent;
	}

	/**
	 * Fetches the signature list for the file from an external verify service through an HTTP
	 * proxy, then renders a caption followed by a date as an image near the top right of page 1.
	 * The date is the signDate of the last array element. With an empty array it falls back to the
	 * second protocol part, or, with no protocol number, to today's date as MM/dd/yyyy.
	 */
	private com.itextpdf.text.Image getBlueprintDigitalSignatures(String file_uuid) {
		String sig_date = "";
		HttpClient httpClient = new DefaultHttpClient();
		try {
			String creds = alfresco_username+":"+alfresco_password;		

			// Proxy host and port come from the https.proxyHost and https.proxyPort system
			// properties, with built-in defaults when they are unset; a non-numeric port fails in
			// parseInt.
			HttpHost proxy = new HttpHost(System.getProperty("https.proxyHost", "10.1.20.68"), Integer.parseInt(System.getProperty("https.proxyPort", "3128")), "http");
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);	
			// The random_num parameter makes each request URL differ.
			HttpGet http_get = new HttpGet("https://www.records-office.example/intranet/moass/verify?uuid="+URLEncoder.encode(file_uuid.trim(), "UTF-8")+"&random_num="+Math.random());
			System.out.println("uri is : "+http_get.getURI().getPath());
			String contentType = " application/json;charset=UTF-8";
			http_get.setHeader("Content-type", contentType);

			http_get.setHeader("Authorization",
					"Basic " + Base64.encodeBase64String(creds.getBytes()).trim());
			HttpResponse response = httpClient.execute(http_get);
			String responseJson = EntityUtils.toString(response.getEntity());
			JsonReader jsonReader = Json.createReader(new StringReader(responseJson));
			JsonArray signaturesArray = jsonReader.readArray();
			if(signaturesArray != null && !signaturesArray.isEmpty()) {
				sig_date = signaturesArray.getJsonObject(signaturesArray.size()-1).getString("signDate");
			} else {
				if(protocol_number != null && !protocol_number.trim().isEmpty()) {
					sig_date = protocol_number.split("_")[1].trim();
				} else {
					sig_date = new SimpleDateFormat("MM/dd/yyyy").format(Calendar.getInstance().getTime()).trim();
				}	
			}
			// A value longer than 12 characters keeps only the text before its first space, so a
			// date followed by a time keeps just the date.
			if(sig_date.trim().length() > 12) {
				sig_date = sig_date.split(" ")[0].trim();
			}
			System.out.println("sig_date is : "+sig_date);
			jsonReader.close();

			// A 1x1 scratch image supplies font metrics to measure the text. The real image is
			// then made exactly that wide and one line high, so the text neither clips nor leaves
			// margins.
			BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = img.createGraphics();
			Font font = new Font("Arial", Font.PLAIN, 18);
			g2d.setFont(font);
			FontMetrics fm = g2d.getFontMetrics();
			int width = fm.stringWidth("Δειγματούπολη, "+sig_date.trim());
			int height = fm.getHeight();
			g2d.dispose();

			img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			g2d = img.createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
			g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			g2d.setFont(font);
			fm = g2d.getFontMetrics();
			g2d.setColor(Color.BLACK);
			// Drawing at the ascent places the baseline so the tallest glyphs touch the top edge
			// of the image.
			g2d.drawString("Δειγματούπολη, "+sig_date.trim(), 0, fm.getAscent());
			g2d.dispose();			
			com.itextpdf.text.Image img2 = com.itextpdf.text.Image.getInstance(img, null);
			// scaleToFit keeps the aspect ratio within a 70 by 70 point box; the absolute position
			// is in PDF points from the page's lower-left corner.
			img2.scaleToFit(70f, 70f);
			img2.setAbsolutePosition(450f, 780f);
			return img2;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Rewrites the PDF bytes: it drops a trailing signature page, removes signature fields and
	 * flattens the form, and sets info metadata from the JSON object. It then overlays a Code 128
	 * barcode, the dated signature caption and a fixed caption on page 1. Any failure is rethrown
	 * as a RuntimeException.
	 */
	private byte[] transformPdfContent(byte[] content, JsonObject jsonObject) throws IOException, DocumentException, org.apache.cxf.common.i18n.Exception{

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			
			PdfReader ReadInputPDF = new PdfReader(content);
			// a last page holding the signature placeholders is dropped from the copy
			String textFromLastPage = PdfTextExtractor.getTextFromPage(ReadInputPDF, ReadInputPDF.getNumberOfPages());
			String to_examine = "----- Θέσεις Υπογραφών -----";
			
			// Both texts have runs of non-letter, non-digit characters turned into underscores, so
			// spacing and dashes around the marker do not affect the match.
			if(textFromLastPage != null && !textFromLastPage.trim().isEmpty() && textFromLastPage.trim().replaceAll("[^\\p{L}\\p{Nd}]+", "_").contains(to_examine.trim().replaceAll("[^\\p{L}\\p{Nd}]+", "_"))) {
				System.out.println("pdf signed through browser!!!");
				// Keeps pages 1 to n-1. The selection must happen before the stamper is created,
				// because the stamper writes only the selected pages.
				ReadInputPDF.selectPages("1-"+(ReadInputPDF.getNumberOfPages()-1));
			} else {
				ReadInputPDF.selectPages("1-"+ReadInputPDF.getNumberOfPages());
			}			
			// Define iText PdfStamper
			PdfStamper stamper = new PdfStamper(ReadInputPDF, baos);
			
			AcroFields acroFields = stamper.getAcroFields();
			
			for (int i = 0; i < acroFields.getSignatureNames().size(); i++){
				acroFields.removeField(acroFields.getSignatureNames().get(i));
			}
	
			// Flattening turns the remaining form fields into page content, so the copy has no
			// editable fields.
			stamper.setFormFlattening(true); 
			
			// Add metadata
			HashMap<String, String> hMap = ReadInputPDF.getInfo();
			// Title and Subject come from the metadata object, while Keywords label the copy with
			// the protocol parts, e.g. "123_456" yields a label ending in "123 - 456".
			hMap.put("Title", jsonObject.getString("title").trim());
			hMap.put("Subject", jsonObject.getString("description").trim());
			hMap.put("Keywords", "Ακριβές Αντίγραφο του "+protocol_number.split("_")[0]+" - "+protocol_number.split("_")[1]);
			hMap.put("Creator", jsonObject.getString("author").trim());
			hMap.put("Author", jsonObject.getString("author").trim());
			stamper.setMoreInfo(hMap);	

			// Create a barcode
			Barcode128 code128 = new Barcode128();
			// Uses the same protocol-derived text as the Keywords, e.g. "123 - 456".
			code128.setCode(protocol_number.split("_")[0]+" - "+protocol_number.split("_")[1]);
			code128.setCodeType(Barcode128.CODE128);			
			
			//Create overcontent
			PdfContentByte fpage = stamper.getOverContent(1);
			com.itextpdf.text.Image image = code128.createImageWithBarcode(fpage, null, null);		
			image.scaleToFit(160f, 160f);
			// Scaled to fit 160 points, then placed at x 224, y 770 points from the lower-left
			// corner.
			image.setAbsolutePosition(224f,770f);
			fpage.addImage(image);
			// Selects the source file again from the shared lists to fetch its signature date, so
			// the lists must still hold the listing from Connect2Object.
			fpage.addImage(getBlueprintDigitalSignatures(getFirstPdfFileUuid(file_list_uuids, file_list_names)));		
			System.out.println("Both images inserted into pdf document");		
			
			BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = img.createGraphics();
			Font font = new Font("Arial", Font.BOLD, 16);
			g2d.setFont(font);
			FontMetrics fm = g2d.getFontMetrics();
			int width = fm.stringWidth("Αρ. Πρωτ. Δ.Δειγματούπολης");
			int height = fm.getHeight();
			g2d.dispose();

			// Two extra pixels of height give the bold line some room below the descent.
			img = new BufferedImage(width, height+2, BufferedImage.TYPE_INT_ARGB);
			g2d = img.createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
			g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			g2d.setFont(font);
			fm = g2d.getFontMetrics();
			g2d.setColor(Color.BLACK);
			g2d.drawString("Αρ. Πρωτ. Δ.Δειγματούπολης", 0, fm.getAscent());
			g2d.dispose();			
			com.itextpdf.text.Image img2 = com.itextpdf.text.Image.getInstance(img, null);
			img2.scaleToFit(80f, 80f);
			// Fit into an 80 point box at x 260, y 805, above the barcode.
			img2.setAbsolutePosition(260f, 805f);
			fpage.addImage(img2);
					
			
			
			// Closing the stamper writes the finished PDF into baos, which is why toByteArray is
			// read only after this block.
			stamper.flush();
			stamper.close();
			ReadInputPDF.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
		return baos.toByteArray();
	}
	
	/**
	 * POSTs an Atom entry holding the stamped copy to the children of the destination folder and
	 * returns the HTTP status. Only a 201 leads to parsing the response, which stores the new id,
	 * with the prefix stripped, and its title. Any other status returns at once and leaves those
	 * fields unchanged.
	 */
	private int createFile(String alfresco_folder_uuid) {
		HttpClient httpClient = new DefaultHttpClient();
		try {
			String creds = alfresco_username+":"+alfresco_password;
			HttpPost http_post = new HttpPost("http://"+alfresco_host+(alfresco_port != null ? ":"+alfresco_port : "")+"/alfresco/api/-default-/public/cmis/versions/1.1/atom/children?id="+URLEncoder.encode(alfresco_folder_uuid.trim(), "UTF-8"));
			String contentType = "application/atom+xml;type=entry;charset=UTF-8";
			http_post.setHeader("Content-type",
					contentType);
			// Java evaluates the nested arguments left to right, so getFirstPdfFileUuid has set
			// retrieved_file_name before createFileXML reads it. The file is chosen twice here and
			// once more inside transformPdfContent, each time with the same result while the lists
			// are unchanged.
			http_post.setEntity(new StringEntity(createFileXML(getFileContent(getFirstPdfFileUuid(file_list_uuids, file_list_names), getInitialPdfMetadata(getFirstPdfFileUuid(file_list_uuids, file_list_names)))), ContentType.create("application/xml", "UTF-8")));
			http_post.setHeader("Authorization",
					"Basic "
							+ Base64.encodeBase64String(creds.getBytes()).trim());
			HttpResponse response = httpClient.execute(http_post);
			return_status = response.getStatusLine()
					.getStatusCode();
			if(return_status != 201) {
				return return_status;
			}
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			String responseXml = new String(
					EntityUtils.toString(response.getEntity(), "utf-8")
					.getBytes("utf-8"));
			Document doc = db.parse(new InputSource(
					new ByteArrayInputStream(responseXml.getBytes("utf-8"))));
			doc.getDocumentElement().normalize();
			NodeList nList = doc.getElementsByTagName("atom:entry");

			Node node = nList.item(0);
			Element eElement = (Element) node;
			NodeList idList = eElement.getElementsByTagName("cmis:propertyId");
			NodeList nameList = eElement.getElementsByTagName("atom:title");
			created_file_uuid = idList.item(0).getTextContent();
			if (created_file_uuid.contains("workspace")) {
				created_file_uuid = created_file_uuid.replace(remove, "")
						.trim();
			}
			created_file_name = nameList.item(0).getTextContent().trim();

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return return_status;
	}

	/**
	 * Builds the CMIS Atom entry: the escaped source name as title, object type cmis:document,
	 * media type application/pdf and the base64 content inline.
	 */
	private String createFileXML(String file_content) {
		// escapeXml makes names containing &, < or > valid inside the title element.
		String FILE_NAME = StringEscapeUtils.escapeXml(retrieved_file_name.trim().replaceAll("\"", "\\\""));
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:cmisra=\"http://docs.oasis-open.org/ns/cmis/restatom/200908/\" xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\" xmlns:alf=\"http://www.alfresco.org\">";
		xml += "<title>" + FILE_NAME + "</title>";
		xml += "<cmisra:object><cmis:properties><cmis:propertyId propertyDefinitionId=\"cmis:objectTypeId\"><cmis:value>cmis:document</cmis:value></cmis:propertyId></cmis:properties></cmisra:object><cmisra:content><cmisra:mediatype>application/pdf</cmisra:mediatype><cmisra:base64>"
		+ file_content.trim() + "</cmisra:base64>";
		xml += "</cmisra:content>";			
		xml += "</entry>";
		return xml;
	}
	
	@Override
	protected void executeConnector() throws Exception {

		// The root folder must be listed first, because createFile relies on the file lists filled
		// here.
		Connect2Object(getObjectUUID(root_folder));
		// any status other than 201 means the file was not created in the destination folder
		if(createFile(getObjectUUID(destination_folder.trim()).trim()) != 201) {
			// Failure texts replace both outputs, so the getters still return a value.
			created_file_name = "File could not be created";
			created_file_uuid = "File could not be created";
		}
		System.out.println("File : "+created_file_name+" with uuid : "+created_file_uuid+" is created!!!!!");
	}	

	@Override
	protected List<ConnectorError> validateValues() {
		return null;
	}

	public String getCreated_file_uuid() {
		return created_file_uuid;
	}

	public String getCreated_file_name() {
		return created_file_name;
	}	
	
	public void setDocument_priority(String document_priority) {
		this.document_priority = document_priority;
	}

	public void setEmployee_attributes(Object employee_attributes) {
		this.employee_attributes = employee_attributes;
	}

	public void setAlfresco_password(String alfresco_password) {
		this.alfresco_password = alfresco_password;
	}

	public void setProtocol_number(String protocol_number) {
		this.protocol_number = protocol_number;
	}

	public void setAlfresco_host(String alfresco_host) {
		this.alfresco_host = alfresco_host;
	}

	public void setThema(String thema) {
		this.thema = thema;
	}

	public void setDocument_keeping_time(String document_keeping_time) {
		this.document_keeping_time = document_keeping_time;
	}

	public void setAlfresco_username(String alfresco_username) {
		this.alfresco_username = alfresco_username;
	}

	public void setRoot_folder(String root_folder) {
		this.root_folder = root_folder;
	}

	public void setDocument_gradation(String document_gradation) {
		this.document_gradation = document_gradation;
	}	

	public void setAlfresco_port(String alfresco_port) {
		this.alfresco_port = alfresco_port;
	}	

	public void setDestination_folder(String destination_folder) {
		this.destination_folder = destination_folder;
	}

}
