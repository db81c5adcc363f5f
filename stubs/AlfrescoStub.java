// Stand-in for Alfresco's CMIS 1.1 AtomPub binding, for the connector's calls only: it serves a folder of this machine,
// whose subfolders are folders and whose files are documents; an object's id is its path below that folder.
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;

import com.itextpdf.text.pdf.PdfReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class AlfrescoStub implements HttpHandler {

	static final String ATOM = "/alfresco/api/-default-/public/cmis/versions/1.1/atom/";
	static final String NAMESPACES = " xmlns:atom=\"http://www.w3.org/2005/Atom\" xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\" xmlns:cmisra=\"http://docs.oasis-open.org/ns/cmis/restatom/200908/\" xmlns:e1=\"http://www.alfresco.org\"";
	static final String WORKSPACE = "workspace://SpacesStore/";
	private final File root;
	private final String authorization;

	public AlfrescoStub(File root, String user, String password) {
		this.root = root;
		this.authorization = "Basic "+Base64.encodeBase64String((user+":"+password).getBytes()).trim();
	}

	public static HttpServer start(File root, int port, String user, String password) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(ATOM, new AlfrescoStub(root, user, password));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
		System.out.println("Alfresco stand-in serving "+args[0]+" at http://127.0.0.1:"+args[1]+ATOM);
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				reply(exchange, 401, "text/plain", "Unauthorized");
				return;
			}
			String call = exchange.getRequestURI().getPath().substring(ATOM.length());
			Map<String, String> query = new HashMap<String, String>();
			// Query parameters other than path and id, such as maxItems and skipCount, are
			// ignored, so a children feed is never paged, unlike Alfresco's.
			for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
			}
			String id = query.containsKey("path") ? query.get("path") : String.valueOf(query.get("id")).replace(WORKSPACE, "");
			id = id.replaceAll("^/+|/+$", "");
			File file = new File(root, id);
			if (!file.exists()) {
				reply(exchange, 404, "text/plain", "No object "+id);
			} else if (call.equals("children") && exchange.getRequestMethod().equals("POST")) {
				Document entry = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
				String name = entry.getElementsByTagName("title").item(0).getTextContent().trim();
				File created = new File(file, name);
				if (created.exists()) {
					reply(exchange, 409, "text/plain", "An object named "+name+" already exists");
					return;
				}
				Files.write(created.toPath(), Base64.decodeBase64(entry.getElementsByTagName("cmisra:base64").item(0).getTextContent().trim()));
				// The 201 carries no Location header, which the CMIS AtomPub binding sends with a
				// created entry.
				reply(exchange, 201, "application/atom+xml;type=entry;charset=UTF-8", "<atom:entry"+NAMESPACES+">"+entry(id.isEmpty() ? name : id+"/"+name)+"</atom:entry>");
			} else if (call.equals("path") || call.equals("entry")) {
				reply(exchange, 200, "application/atom+xml;type=entry;charset=UTF-8", "<atom:entry"+NAMESPACES+">"+entry(id)+"</atom:entry>");
			} else if (call.equals("children")) {
				StringBuilder feed = new StringBuilder("<atom:feed"+NAMESPACES+">");
				String[] names = file.list();
				Arrays.sort(names);
				for (String name : names) {
					feed.append("<atom:entry>").append(entry(id.isEmpty() ? name : id+"/"+name)).append("</atom:entry>");
				}
				reply(exchange, 200, "application/atom+xml;type=feed;charset=UTF-8", feed.append("</atom:feed>").toString());
			} else if (call.equals("content")) {
				// Content is sent as application/octet-stream whatever the document is, where
				// Alfresco sends the document's stored MIME type.
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				byte[] content = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, content.length);
				exchange.getResponseBody().write(content);
				exchange.close();
			} else {
				reply(exchange, 404, "text/plain", "No call "+call);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	// the children of an atom:entry: its title, and its id as the first cmis:propertyId; a document's with "workspace"
	// and its cm:title, cm:description and cm:author, taken from the PDF's Title, Subject and Author
	private String entry(String id) {
		File file = new File(root, id);
		// Entries carry no atom:link elements and no cmis:name, cmis:objectTypeId or other base
		// properties, all of which Alfresco's entries include.
		String xml = "<atom:title>"+StringEscapeUtils.escapeXml(file.getName())+"</atom:title><cmisra:object><cmis:properties>";
		xml += "<cmis:propertyId propertyDefinitionId=\"cmis:objectId\"><cmis:value>"+StringEscapeUtils.escapeXml(file.isFile() ? WORKSPACE+id : id)+"</cmis:value></cmis:propertyId>";
		if (file.isFile()) {
			Map<String, String> info = new HashMap<String, String>();
			try {
				PdfReader reader = new PdfReader(file.getPath());
				info = reader.getInfo();
				reader.close();
			} catch (IOException e) {
				// not a PDF: Alfresco extracts nothing
			}
			xml += "<e1:aspects>";
			String[][] properties = {{"cm:title", "Title"}, {"cm:description", "Subject"}, {"cm:author", "Author"}};
			for (String[] property : properties) {
				String value = info.get(property[1]);
				xml += "<cmis:propertyString propertyDefinitionId=\""+property[0]+"\"><cmis:value>"+StringEscapeUtils.escapeXml(value == null ? "" : value)+"</cmis:value></cmis:propertyString>";
			}
			xml += "</e1:aspects>";
		}
		return xml+"</cmis:properties></cmisra:object>";
	}

	private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		exchange.close();
	}

}
