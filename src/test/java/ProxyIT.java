/*
 * Drives the built plug-in end to end, with StubProxy started as a separate Java process. Each
 * test writes a config.yml into a fresh temporary run folder. It then types console and player
 * lines into the process's standard input and waits for expected text on its standard output.
 * Lobby servers are StubGameServer instances, a closed port or a silent socket on localhost.
 * Several tests stop the proxy with "end" and then read or edit what the plug-in saved, sometimes
 * starting a second process over the same folder.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in's jobs, each through the built jar in the stand-in proxy, one process a start. */
class ProxyIT {
	@TempDir
	Path run;

	/** config.yml with lobby1, lobby2, ... on these ports, the player Admin in a group with the plug-in's permissions. */
	void config(int... ports) throws IOException {
		StringBuilder yml = new StringBuilder("servers:\n");
		for (int i = 0; i < ports.length; i++) {
			yml.append("  lobby").append(i + 1).append(":\n    address: 127.0.0.1:").append(ports[i]).append("\n    motd: Lobby\n    restricted: false\n");
		}
		// StubProxy keys groups by lowercased player name, so only the player Admin gets these
		// nodes; Bob and every other player get none.
		yml.append("groups:\n  Admin:\n  - admin\npermissions:\n  admin:\n  - ultimatebungeemanager.addserver\n"
				+ "  - ultimatebungeemanager.connectserver\n  - ultimatebungeemanager.managelobbys\n");
		Files.writeString(run.resolve("config.yml"), yml);
	}

	static int closedPort() throws IOException {
		// Binds a free port and closes it at once, so nothing listens there when the port number
		// is returned.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	Path data(String file) {
		// The plug-in's data folder, relative to the run folder that StubProxy runs in.
		return run.resolve("plugins/UltimateBungeeManager/" + file);
	}

	/** The stand-in proxy with the built jar in plugins/, started in the run folder and enabled. */
	class Proxy implements AutoCloseable {
		final Process process;
		final PrintWriter in;
		final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

		Proxy() throws IOException, InterruptedException {
			Files.createDirectories(run.resolve("plugins"));
			// The jar, target/classpath.txt (one classpath string for the dependencies) and the
			// test classes must all be built before this runs.
			Files.copy(Path.of("target/UltimateBungeeManager.jar"), run.resolve("plugins/UltimateBungeeManager.jar"), StandardCopyOption.REPLACE_EXISTING);
			String classpath = Path.of("target/test-classes").toAbsolutePath() + File.pathSeparator + Files.readString(Path.of("target/classpath.txt")).trim();
			// Uses the same Java as the test, runs in the run folder so config.yml and plugins/
			// resolve there, and inherits stderr so the stub's logs appear in the test output.
			process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classpath, "StubProxy")
					.directory(run.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			in = new PrintWriter(process.getOutputStream(), true, UTF_8);
			// A daemon thread drains stdout into the queue, so the child never stalls on a full
			// pipe and expect can wait with a timeout.
			Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8)).lines().forEach(lines::add));
			reader.setDaemon(true);
			reader.start();
			// The constructor returns only after the enable message, so the first send cannot race
			// the plug-in's enable.
			expect("Succesfully Enabled");
		}

		/** Types the line, then waits until each part has shown in some line of the output. */
		void send(String line, String... parts) throws InterruptedException {
			in.println(line);
			expect(parts);
		}

		void expect(String... parts) throws InterruptedException {
			// Each part may be found in a different line, and a line may satisfy several parts.
			// Lines read here are consumed, so a later expect sees only newer output. With parts A
			// and B, a line holding A removes A, unmatched lines are dropped, and the loop ends
			// once a line with B arrives.
			List<String> missing = new ArrayList<>(List.of(parts));
			while (!missing.isEmpty()) {
				// Ten seconds with no new output fails the test and names the parts still missing.
				String line = lines.poll(10, TimeUnit.SECONDS);
				assertNotNull(line, "no line with " + missing);
				missing.removeIf(line::contains);
			}
		}

		void end() throws InterruptedException {
			// StubProxy answers "end" by disabling the plug-ins and exiting, so anything the
			// plug-in saves on disable is written before the test reads files.
			in.println("end");
			assertTrue(process.waitFor(10, TimeUnit.SECONDS));
		}

		@Override
		public void close() {
			// After end, the process has already exited. When an assertion fails earlier, this
			// stops the process instead of leaving it running.
			process.destroyForcibly();
		}
	}

	@Test
	void enableWritesDefaultsAndKeepsEditedMessages() throws Exception {
		config();
		try (Proxy proxy = new Proxy()) {
			proxy.end();
		}
		assertTrue(Files.exists(data("lobbys.yml")));
		String messages = Files.readString(data("messages.yml"));
		assertTrue(messages.contains("nolobby: '&a&lUltimateBungeeManager &8&l> &cNo Lobby available!'"), messages);
		// The edit is made on disk between two runs. The second run must show the edited text,
		// proving that enable keeps an existing messages.yml rather than rewriting it.
		Files.writeString(data("messages.yml"), messages.replace("&cNo Lobby available!", "&cAll lobbies are closed"));
		try (Proxy proxy = new Proxy()) {
			proxy.send("Bob: /lobby", "[Bob] §f§a§lUltimateBungeeManager §8§l> §cAll lobbies are closed");
			proxy.end();
		}
	}

	@Test
	void addServerKnowsAndSavesItOrReplies() throws Exception {
		config();
		try (Proxy proxy = new Proxy()) {
			proxy.send("Admin: /addserver lobby3 127.0.0.1 25570 false A lobby", "[Admin] §f§c§lUltimateBungeeManager §8§l> §aSucessfully added Server lobby3");
			// The plug-in can add lobby3 as a lobby right away, which shows the new server is
			// registered with the running proxy and not only written to config.yml.
			proxy.send("lobby add lobby3", "Successfully added Server §6 lobby3");
			proxy.send("addserver lobby5 localhost 25572 false A lobby", "[CONSOLE] §f§c§lUltimateBungeeManager §8§l> §aSucessfully added Server lobby5");
			proxy.send("addserver lobby4 127.0.0.1 port false A lobby", "[CONSOLE] §f§a§lUltimateBungeeManager §8§l> §cInvalid port! The Port must be a Number!");
			// Four arguments without a motd get the usage line, so lobby4 is never saved (checked
			// below).
			proxy.send("addserver lobby4 127.0.0.1 25571 false", "[CONSOLE] §f§cUsage: /addserver <name> <ip> <port> <restricted(true/false)> [motd]");
			proxy.end();
		}
		// Read after the process has exited, so the plug-in's writes are complete.
		Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(run.resolve("config.yml").toFile());
		assertEquals("127.0.0.1:25570", cfg.getString("servers.lobby3.address"));
		assertEquals("A lobby", cfg.getString("servers.lobby3.motd"));
		assertEquals("localhost:25572", cfg.getString("servers.lobby5.address"));
		assertFalse(cfg.contains("servers.lobby4"));
	}

	@Test
	void connectServerMovesSelfOrOthersOrReplies() throws Exception {
		config();
		try (Proxy proxy = new Proxy()) {
			proxy.send("Admin: /connectserver game 127.0.0.1 25570", "Admin connected to game (/127.0.0.1:25570)",
					"[Admin] §f§a§lUltimateBungeeManager §8§l> §6Succesfully connected to §egame§6!");
			// A player exists in StubProxy only after his first line, so Bob chats here before
			// Admin can move him by name.
			proxy.send("Bob: hello", "<Bob> hello");
			proxy.send("Admin: /connectserver game 127.0.0.1 25570 Bob", "Bob connected to game",
					"[Admin] §f§a§lUltimateBungeeManager §8§l> §6Succesfully connected Player §bBob §6to §egame§6!",
					"[Bob] §f§a§lUltimateBungeeManager §8§l> §6You were connected to §bgame §6by §bAdmin");
			proxy.send("connectserver game 127.0.0.1 25570 Nobody", "[CONSOLE] §f§a§lUltimateBungeeManager §8§l> §cNo Player with the Name §bNobody §cfound");
			proxy.send("connectserver game 127.0.0.1 25570", "[CONSOLE] §f§cYou cant connect to Servers as Console!",
					"[CONSOLE] §f§cPlease run as Player or specify a Player!");
			proxy.end();
		}
	}

	@Test
	void lobbySendsPlayersToFreeLobbiesOnly() throws Exception {
		// The free lobby has 3 of 20 players and the full one 20 of 20; lobby3 gets a port with no
		// listener.
		try (StubGameServer free = new StubGameServer(0, 3, 20); StubGameServer full = new StubGameServer(0, 20, 20)) {
			config(free.getPort(), full.getPort(), closedPort());
			Files.createDirectories(data(""));
			Files.writeString(data("lobbys.yml"), "lobbys:\n- lobby1\n- lobby2\n- lobby3\n");
			try (Proxy proxy = new Proxy()) {
				// Gives the ping started at enable time to finish before any lobby choice is made.
				Thread.sleep(1000); // the first ping, at enable
				for (int i = 0; i < 5; i++) {
					// All five requests land on lobby1, the only lobby that is both reachable and
					// not full.
					proxy.send("Bob: /lobby", "[Bob] §f§c§lUltimateBungeeManager §8§l> §aConnecting to Lobby...", "Bob connected to lobby1");
				}
				proxy.send("lobby del lobby1", "Successfully removed Server §6 lobby1");
				// Only the full lobby2 and the unreachable lobby3 remain, so no lobby qualifies.
				proxy.send("Bob: /lobby", "[Bob] §f§a§lUltimateBungeeManager §8§l> §cNo Lobby available!");
				proxy.end();
			}
		}
	}

	@Test
	void lobbyAddDelListAndTheListSurvivesARestart() throws Exception {
		try (StubGameServer free = new StubGameServer(0, 3, 20)) {
			// lobby1 and lobby3 both point at the free stub, and lobby2 at a port nothing listens
			// on.
			config(free.getPort(), closedPort(), free.getPort());
			try (Proxy proxy = new Proxy()) {
				proxy.send("lobby add lobby1", "[CONSOLE] §f§c§lUltimateBungeeManager §8§l> §aSuccessfully added Server §6 lobby1 §ato Lobbys");
				proxy.send("lobby add lobby2", "Successfully added Server §6 lobby2");
				proxy.send("lobby add lobby3", "Successfully added Server §6 lobby3");
				proxy.send("lobby add nowhere", "[CONSOLE] §f§a§lUltimateBungeeManager §8§l> §cCould not find a Server with Name: §6nowhere");
				Thread.sleep(3500); // the next ping
				// The stub reports 3 players online, yet the list shows 0. The count comes from
				// the proxy's own ServerInfo.getPlayers, which StubProxy fills only with players
				// it has connected.
				proxy.send("lobby list", "§6lobby1 §b| §a0 Player §b| §aOnline", "§6lobby2 §b| §a0 Player §b| §4Offline");
				proxy.send("Bob: /lobby", "Bob connected to lobby");
				// After Bob's connect, the proxy counts one player on the lobby he was sent to.
				proxy.send("lobby list", "§a1 Player §b| §aOnline");
				proxy.end();
			}
			try (Proxy proxy = new Proxy()) {
				// A fresh process lists all three lobbies, so the list must have been loaded from
				// lobbys.yml.
				proxy.send("lobby list", "§6lobby1 §b|", "§6lobby2 §b|", "§6lobby3 §b|");
				proxy.send("lobby del lobby2", "[CONSOLE] §f§c§lUltimateBungeeManager §8§l> §aSuccessfully removed Server §6 lobby2 §afrom Lobbys");
				proxy.end();
			}
			String lobbys = Files.readString(data("lobbys.yml"));
			// The file is read after the second process has exited, so the deletion has been
			// saved.
			assertTrue(lobbys.contains("lobby1") && lobbys.contains("lobby3") && !lobbys.contains("lobby2"), lobbys);
		}
	}

	@Test
	void aLobbyStaysListedWhileItsPingWaitsAndStaysDeleted() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) { // takes connections and never answers: each ping waits 2 s
			config(silent.getLocalPort());
			try (Proxy proxy = new Proxy()) {
				proxy.send("lobby add lobby1", "Successfully added Server §6 lobby1");
				// Six lists spread over about three seconds span a ping that is still waiting. The
				// lobby must stay listed as offline throughout.
				for (int i = 0; i < 6; i++) {
					Thread.sleep(500);
					proxy.send("lobby list", "§6lobby1 §b| §a0 Player §b| §4Offline");
				}
				proxy.send("lobby del lobby1", "Successfully removed Server §6 lobby1");
				// Waits out a ping that may still be running, so the file check shows that a
				// late-finishing ping does not bring lobby1 back.
				Thread.sleep(3000);
				proxy.end();
			}
			assertFalse(Files.readString(data("lobbys.yml")).contains("lobby1"));
		}
	}
}
