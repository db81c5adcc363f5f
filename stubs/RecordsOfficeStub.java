// Stand-in for the proxy and for the records office's signature service behind it, as one server: it answers a CONNECT,
// then serves TLS itself on that connection with stubs/records-office.p12 (a self-signed key for www.records-office.example)
// and answers GET /intranet/moass/verify?uuid=ID with the signatures recorded for ID in a JSON file, or [] where none is.
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class RecordsOfficeStub implements Runnable {

	static final String KEY_STORE = "stubs/records-office.p12";
	static final String KEY_STORE_PASSWORD = "records-office";
	private final ServerSocket server;
	private final SSLSocketFactory tls;
	private final JsonObject signatures;

	public RecordsOfficeStub(int port, File signatures_file) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(KEY_STORE);
		keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
		in.close();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		tls = context.getSocketFactory();
		JsonReader reader = Json.createReader(new FileInputStream(signatures_file));
		signatures = reader.readObject();
		reader.close();
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static RecordsOfficeStub start(int port, File signatures_file) throws Exception {
		RecordsOfficeStub stub = new RecordsOfficeStub(port, signatures_file);
		Thread thread = new Thread(stub, "records-office");
		thread.setDaemon(true);
		thread.start();
		return stub;
	}

	public static void main(String[] args) throws Exception {
		new RecordsOfficeStub(Integer.parseInt(args[0]), new File(args[1])).run();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void run() {
		System.out.println("Records office stand-in (proxy) at 127.0.0.1:"+getPort());
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				try {
					// The CONNECT target is read and dropped. Unlike a real HTTPS proxy, which
					// tunnels to the host asked for, this stub answers 200 for any host and ends
					// TLS itself with its own key.
					readHead(socket.getInputStream());
					socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
					SSLSocket ssl = (SSLSocket) tls.createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
					ssl.setUseClientMode(false);
					String request = readHead(ssl.getInputStream());
					Matcher uuid = Pattern.compile("^GET /intranet/moass/verify\\?(?:.*&)?uuid=([^& ]*)").matcher(request);
					String status = "404 Not Found";
					String body = "";
					if (uuid.find()) {
						String id = URLDecoder.decode(uuid.group(1), "UTF-8");
						status = "200 OK";
						body = signatures.containsKey(id) ? signatures.getJsonArray(id).toString() : "[]";
					}
					byte[] bytes = body.getBytes("UTF-8");
					OutputStream out = ssl.getOutputStream();
					out.write(("HTTP/1.1 "+status+"\r\nContent-Type: application/json;charset=UTF-8\r\nContent-Length: "+bytes.length+"\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
					out.write(bytes);
					out.flush();
				} finally {
					socket.close();
				}
			} catch (IOException e) {
				if (!server.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	public void stop() throws IOException {
		server.close();
	}

	// the request line and headers, read byte by byte so that nothing after them is taken from the stream
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			head.write(b);
			if (head.toString("US-ASCII").endsWith("\r\n\r\n")) {
				break;
			}
		}
		return head.toString("US-ASCII");
	}

}
