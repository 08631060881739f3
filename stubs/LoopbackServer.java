/*
 * The part the stand-in servers in stubs/ share (StubGameServer, StubNameService): a TCP server on
 * localhost that answers one client at a time on its own daemon thread, until it is closed.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

abstract class LoopbackServer implements AutoCloseable {
	private final ServerSocket socket;

	/** Port 0 takes a free port; getPort tells which. */
	LoopbackServer(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/** Starts answering; the subclass calls it once its own fields are set. */
	void start() {
		Thread accept = new Thread(() -> {
			while (!socket.isClosed()) {
				try (Socket client = socket.accept()) {
					answer(client);
				} catch (IOException | RuntimeException e) {
					// a client that hung up or sent garbage; serve the next one
				}
			}
		}, getClass().getSimpleName() + "-" + getPort());
		accept.setDaemon(true);
		accept.start();
	}

	abstract void answer(Socket client) throws IOException;

	public int getPort() {
		return socket.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
