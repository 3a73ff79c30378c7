import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * Stand-in for the web server under the applet's code base that takes the client's error
 * reports (SceneTile.reportError: GET clienterror.ws?c=&u=&v1=&v2=&e=). It listens on the port
 * of client.codeBase, logs each report with its fields decoded (u, the base-37 login name, as the
 * name) and answers one byte, which is all the client reads.
 */
final class ErrorReports {

	static void start() throws IOException {
		ServerSocket server = new ServerSocket(new URL(System.getProperty("client.codeBase", Protocol.CODE_BASE)).getPort());
		Thread acceptor = new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					answer(socket);
				} catch (IOException e) {
					System.out.println("error report: " + e);
				}
			}
		});
		acceptor.setDaemon(false);
		acceptor.start();
	}

	private static void answer(Socket socket) throws IOException {
		String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1")).readLine();
		// The client puts the text unencoded into the query, so the request line may hold spaces.
		String target = line == null ? "" : line.replaceFirst("^GET ", "").replaceFirst(" HTTP/1\\.[01]$", "");
		OutputStream out = socket.getOutputStream();
		if (!target.startsWith("/clienterror.ws?")) {
			System.out.println("http: no page " + target);
			out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes("ISO-8859-1"));
			return;
		}
		StringBuilder report = new StringBuilder("error report:");
		for (String field : target.substring(target.indexOf('?') + 1).split("&")) {
			String[] pair = field.split("=", 2);
			String value = pair.length > 1 ? pair[1] : "";
			if (pair[0].equals("u")) {
				Sprite2 name = value.matches("[0-9]+") ? SceneLoader.encodeBase37((byte) -63, Long.parseLong(value)) : null;
				value = name == null ? "(none)" : new String(name.bytes, 0, name.length, "ISO-8859-1");
			}
			report.append(' ').append(pair[0]).append("=[").append(value).append(']');
		}
		System.out.println(report);
		out.write("HTTP/1.0 200 OK\r\nContent-Length: 1\r\n\r\n0".getBytes("ISO-8859-1"));
	}
}
