/*
 * Runs MySQLHandler against a live database server named by the settings below. One test drops and
 * recreates a scratch table, inserts two rows and reads them back in lobby order through a
 * ResultSet. It then checks that closing the resources closes the row set's statement, and that
 * closing the connection leaves none. The other test checks that a wrong password leaves the
 * handler without a connection.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import me.elveTix.UltimateBungeeManager.util.MySQLHandler;
import org.junit.jupiter.api.Test;

/** Needs a MariaDB or MySQL server: db.host, db.port, db.user, db.password, db.database (or DB_HOST, ...) name it. */
class MySQLHandlerTest {
	static String setting(String name, String fallback) {
		// A system property wins over the environment variable, which wins over the fallback: for
		// "host", db.host is read first, then DB_HOST, then "localhost".
		String value = System.getProperty("db." + name, System.getenv("DB_" + name.toUpperCase()));
		return value != null ? value : fallback;
	}

	static final String HOST = setting("host", "localhost"), USER = setting("user", "ubm"), PASSWORD = setting("password", "ubm-test"),
			DATABASE = setting("database", "ubm");
	static final int PORT = Integer.parseInt(setting("port", "3306"));

	@Test
	void writesRowsReadsThemBackAndCloses() throws SQLException {
		MySQLHandler db = new MySQLHandler(HOST, USER, PASSWORD, DATABASE, PORT);
		assertTrue(db.hasConnection());
		// Dropping first lets a table left by an earlier failed run not break the CREATE that
		// follows.
		db.updatez("DROP TABLE IF EXISTS ubm_test");
		db.updatez("CREATE TABLE ubm_test (name VARCHAR(16), lobby INT)");
		db.updatez("INSERT INTO ubm_test VALUES ('Steve', 1), ('Alex', 2)");
		ResultSet rs = db.update("SELECT name, lobby FROM ubm_test ORDER BY lobby");
		assertTrue(rs.next());
		assertEquals("Steve", rs.getString("name"));
		assertTrue(rs.next());
		assertEquals(2, rs.getInt("lobby"));
		assertFalse(rs.next());
		// The statement is fetched before closing, because a closed result set can no longer hand
		// it out.
		Statement st = rs.getStatement();
		db.closeRessources(rs, null);
		assertTrue(st.isClosed());
		db.closeConnection();
		assertFalse(db.hasConnection());
	}

	@Test
	void wrongPasswordLeavesNoConnection() {
		// Appending "-wrong" guarantees the password differs from the working one.
		assertFalse(new MySQLHandler(HOST, USER, PASSWORD + "-wrong", DATABASE, PORT).hasConnection());
	}
}
