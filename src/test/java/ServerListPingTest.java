/*
 * Checks ServerListPing against a StubGameServer, which must report its online and max counts. It
 * also checks that a closed port, a socket that never answers and a reply with the wrong packet id
 * all end in IOException.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import me.elveTix.UltimateBungeeManager.util.ServerListPing;
import org.junit.jupiter.api.Test;

class ServerListPingTest {
	static ServerListPing.StatusResponse ping(int port) throws IOException {
		ServerListPing ping = new ServerListPing();
		ping.setAddress(new InetSocketAddress("127.0.0.1", port));
		return ping.fetchData();
	}

	@Test
	void readsOnlineAndMaxOfTheServer() throws IOException {
		try (StubGameServer server = new StubGameServer(0, 7, 20)) {
			ServerListPing.StatusResponse response = ping(server.getPort());
			assertEquals(7, response.getPlayers().getOnline());
			assertEquals(20, response.getPlayers().getMax());
		}
	}

	@Test
	void downSilentOrWrongServerThrowsIOException() throws IOException {
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertThrows(IOException.class, () -> ping(closed));
		// accepts the connection but never answers
		try (ServerSocket silent = new ServerSocket(0)) {
			// This socket's backlog accepts the connection but nobody reads it, so the failure
			// comes from the ping's read timeout.
			assertThrows(IOException.class, () -> ping(silent.getLocalPort()));
		}
		// answers a packet with id 0x01 instead of the status response
		try (ServerSocket wrong = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket client = wrong.accept()) {
					// A frame of length 2 holding packet id 0x01 and one more byte.
					client.getOutputStream().write(new byte[]{2, 1, 0});
					// Drains the ping's handshake and request until it closes the socket, so its
					// writes are not cut off before it reads the reply.
					client.getInputStream().transferTo(OutputStream.nullOutputStream());
				} catch (IOException e) {
					// the test fails on its own side
				}
			}).start();
			// The message check proves the ping failed at the id check and not through a timeout
			// or a closed connection.
			assertTrue(assertThrows(IOException.class, () -> ping(wrong.getLocalPort())).getMessage().contains("packet id"));
		}
	}
}
