/*
 * Stand-in for a lobby's Minecraft game server (a game's server is not rebuilt here). It answers
 * only the server list ping: a handshake and a status request, with the online and max player
 * counts it was started with, on localhost, until it is stopped.
 *
 * Usage: java -cp target/test-classes StubGameServer <port> <online> <max>
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class StubGameServer extends LoopbackServer {
	private final String status;

	/** Port 0 takes a free port; getPort tells which. */
	public StubGameServer(int port, int online, int max) throws IOException {
		super(port);
		status = "{\"version\":{\"name\":\"1.21\",\"protocol\":767},\"players\":{\"max\":" + max
				+ ",\"online\":" + online + "},\"description\":{\"text\":\"A lobby\"}}";
		start();
	}

	@Override
	void answer(Socket client) throws IOException {
		client.setSoTimeout(2000);
		DataInputStream in = new DataInputStream(client.getInputStream());
		// handshake (id 0x00, next state 1), then the status request (id 0x00)
		in.readFully(new byte[readVarInt(in)]);
		in.readFully(new byte[readVarInt(in)]);
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		byte[] json = status.getBytes(StandardCharsets.UTF_8);
		writeVarInt(packet, 0x00);
		writeVarInt(packet, json.length);
		packet.write(json);
		OutputStream out = client.getOutputStream();
		writeVarInt(out, packet.size());
		packet.writeTo(out);
		out.flush();
	}

	static int readVarInt(InputStream in) throws IOException {
		int value = 0;
		for (int shift = 0; shift < 35; shift += 7) {
			int b = in.read();
			if (b < 0) throw new IOException("end of stream");
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) return value;
		}
		throw new IOException("VarInt too big");
	}

	static void writeVarInt(OutputStream out, int value) throws IOException {
		while ((value & ~0x7F) != 0) {
			out.write((value & 0x7F) | 0x80);
			value >>>= 7;
		}
		out.write(value);
	}

	public static void main(String[] args) throws Exception {
		StubGameServer server = new StubGameServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		System.out.println("StubGameServer on 127.0.0.1:" + server.getPort() + " with " + args[1] + "/" + args[2] + " players");
		Thread.currentThread().join();
	}
}
