/*
 * Stand-in for the internet name services that UUIDHandler asks (they can't be reached here). It is
 * an HTTP proxy on localhost: a JVM started with http.proxyHost/http.proxyPort and
 * https.proxyHost/https.proxyPort naming it sends its look-ups here. HTTPS tunnels (CONNECT) are
 * refused, so UUIDHandler falls back to its plain-HTTP service, which this answers from a players
 * file (a name and a 32-hex-digit UUID a line; a UUID on several lines had those names, the last
 * is its current one):
 *   /api/user/uuid/<name>, /api/user/namehistory/<uuid>, /api/user/username/<uuid>; an unknown
 *   name or UUID gets an empty answer (204), any other path 404.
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
		String head = request[0].equals("CONNECT") ? "403 Forbidden" : body == null ? "404 Not Found" : body.isEmpty() ? "204 No Content" : "200 OK";
		byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
		OutputStream out = client.getOutputStream();
		out.write(("HTTP/1.1 " + head + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	/** The body for a path, "" when the name or UUID is unknown, or null for any other path. */
	private String lookUp(String path) {
		String[] parts = path.split("/");
		if (parts.length != 5 || !parts[1].equals("api") || !parts[2].equals("user")) return null;
		String key = parts[4];
		List<String> names = new ArrayList<>(); // the UUID's names, oldest first
		for (Map.Entry<String, String> player : uuids.entrySet()) {
			String name = player.getKey(), uuid = player.getValue();
			if (parts[3].equals("uuid") && name.equalsIgnoreCase(key)) return "{\n    \"username\": \"" + name + "\",\n    \"uuid\": \"" + uuid + "\"\n}\n";
			if (uuid.equalsIgnoreCase(key)) names.add(name);
		}
		switch (parts[3]) {
			case "uuid":
				return "";
			case "namehistory":
				return names.isEmpty() ? "" : names.stream().map(name -> "{\"name\":\"" + name + "\"}").collect(Collectors.joining(",", "[", "]\n"));
			case "username":
				return names.isEmpty() ? "" : "{\n    \"uuid\": \"" + key.toLowerCase() + "\",\n    \"username\": \"" + names.get(names.size() - 1) + "\"\n}\n";
			default:
				return null;
		}
	}

	public static void main(String[] args) throws Exception {
		StubNameService service = new StubNameService(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("StubNameService on 127.0.0.1:" + service.getPort());
		Thread.currentThread().join();
	}
}
