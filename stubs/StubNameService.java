/*
 * Stand-in for the internet name services that UUIDHandler asks (they can't be reached here). It is
 * an HTTP proxy on localhost: a JVM started with http.proxyHost/http.proxyPort and
 * https.proxyHost/https.proxyPort naming it sends its look-ups here. HTTPS tunnels (CONNECT) are
 * refused, so UUIDHandler falls back to its plain-HTTP service, which this answers from a players
 * file (a name and a 32-hex-digit UUID a line):
 *   /api/user/uuid/<name>, /api/user/namehistory/<uuid>, /api/user/username/<uuid>; 404 otherwise.
 *
 * Usage: java -cp target/test-classes StubNameService <port> <players file>
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class StubNameService extends LoopbackServer {
	private final Map<String, String> uuids = new LinkedHashMap<>();

	/** Port 0 takes a free port; getPort tells which. */
	public StubNameService(int port, Path players) throws IOException {
		super(port);
		for (String line : Files.readAllLines(players)) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length == 2) uuids.put(parts[0], parts[1].replace("-", "").toLowerCase());
		}
		start();
	}

	@Override
	void answer(Socket client) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
		String[] request = in.readLine().split(" ");
		while (!in.readLine().isEmpty()) {
			// headers are not needed
		}
		String body = request[0].equals("CONNECT") ? null : lookUp(request[1].replaceFirst("^http://[^/]*", ""));
		String head = request[0].equals("CONNECT") ? "403 Forbidden" : body == null ? "404 Not Found" : "200 OK";
		byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
		OutputStream out = client.getOutputStream();
		out.write(("HTTP/1.1 " + head + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	/** The body for a path, or null when the name or UUID is unknown. */
	private String lookUp(String path) {
		String[] parts = path.split("/");
		if (parts.length != 5 || !parts[1].equals("api") || !parts[2].equals("user")) return null;
		String key = parts[4];
		for (Map.Entry<String, String> player : uuids.entrySet()) {
			String name = player.getKey(), uuid = player.getValue();
			switch (parts[3]) {
				case "uuid":
					if (name.equalsIgnoreCase(key)) return "{\n    \"username\": \"" + name + "\",\n    \"uuid\": \"" + uuid + "\"\n}\n";
					break;
				case "namehistory":
					if (uuid.equalsIgnoreCase(key)) return "[\"" + name + "\"]\n";
					break;
				case "username":
					if (uuid.equalsIgnoreCase(key)) return "{\n    \"uuid\": \"" + uuid + "\",\n    \"username\": \"" + name + "\"\n}\n";
					break;
				default:
					return null;
			}
		}
		return null;
	}

	public static void main(String[] args) throws Exception {
		StubNameService service = new StubNameService(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("StubNameService on 127.0.0.1:" + service.getPort());
		Thread.currentThread().join();
	}
}
