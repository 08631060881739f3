/*
 * Checks UUIDHandler through StubNameService, with the JVM's HTTP and HTTPS proxy properties
 * pointing at the stub. It covers name-to-UUID and UUID-to-name lookups, and the null answers for
 * an unknown name or UUID.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import me.elveTix.UltimateBungeeManager.util.UUIDHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UUIDHandlerTest {
	@Test
	void looksUpNamesAndUuidsThroughTheFallbackService(@TempDir Path dir) throws IOException {
		// Both names share one UUID. Under the stub's rule the last line is the current name, so
		// lookups by UUID must give Steve, not OldSteve.
		Path players = Files.writeString(dir.resolve("players.txt"), "OldSteve 0123456789abcdef0123456789abcdef\nSteve 0123456789abcdef0123456789abcdef\n");
		try (StubNameService service = new StubNameService(0, players)) {
			for (String scheme : new String[]{"http", "https"}) {
				// These properties apply to the whole JVM and are not reset after the test.
				System.setProperty(scheme + ".proxyHost", "127.0.0.1");
				System.setProperty(scheme + ".proxyPort", String.valueOf(service.getPort()));
			}
			UUID uuid = UUIDHandler.getUUID("Steve");
			// The service answers with 32 plain hex digits; UUIDHandler must turn them into the
			// dashed form.
			assertEquals(UUID.fromString("01234567-89ab-cdef-0123-456789abcdef"), uuid);
			assertEquals("Steve", UUIDHandler.getPlayerName(uuid));
			assertEquals("Steve", UUIDHandler.getPlayer(uuid));
			// a name or UUID with no account gets an empty answer
			assertNull(UUIDHandler.getUUID("Nobody"));
			assertNull(UUIDHandler.getPlayer("fedcba9876543210fedcba9876543210"));
			assertNull(UUIDHandler.getPlayerName("fedcba9876543210fedcba9876543210"));
		}
	}
}
