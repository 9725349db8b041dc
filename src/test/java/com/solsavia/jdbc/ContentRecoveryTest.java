package com.solsavia.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import com.solsavia.net.DatabaseConnection;
import com.solsavia.stubs.DatabaseServer;
import com.solsavia.stubs.StandInServer;
import com.solsavia.stubs.StandIns;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Text and object content, busy and lost servers, non-lossy mode. */
class ContentRecoveryTest extends StandInDatabase {

    @Test
    void storesAndReadsTextAndObjectContent() throws Exception {
        String table = table("documents");
        String text = "Chapter one.\nIt's long; really. caf\u00e9 5\u20ac";
        String raw = "\u0000\u0001\u00ff\u0080 bytes";
        try (Connection connection = connect()) {
            DatabaseConnection server = ((ObConnection) connection).getNetConnection();
            byte[] bytes = {0, 1, 2, (byte) 0xFE, (byte) 0xFF};
            String key = server.insertFile(bytes);
            assertArrayEquals(bytes, server.fetchBlob(key));
            assertEquals(text, server.getFileAsString(server.insertFile(text.getBytes(StandardCharsets.UTF_8))));

            Statement statement = connection.createStatement();
            statement.executeUpdate("CREATE TABLE " + table + " (id INT, doc CLOB, obj BLOB)");
            PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " VALUES (?, T?, @?)");
            insert.setInt(1, 1);
            insert.setString(2, text);
            insert.setString(3, raw);
            insert.executeUpdate();
            ResultSet rows = statement.executeQuery("SELECT doc, obj FROM " + table);
            assertTrue(rows.next());
            assertEquals(text, rows.getClob(1).getSubString(1, text.length()));
            assertEquals(text, rows.getString(1));
            assertArrayEquals(raw.getBytes(StandardCharsets.ISO_8859_1), rows.getBlob(2).getBytes(1, raw.length()));
        }
    }

    /** In a thread of its own, so that a rollback that never returns fails the test. */
    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void movesToTheSecondaryAndReconnectsOutsideATransaction() throws Exception {
        StandIns standIns = StandIns.shared();
        String primary = table("primary"), backup = table("backup"), table = table("kept");
        DatabaseServer busy = standIns.addDatabase(primary);
        standIns.addDatabase(backup);
        busy.busy = true;
        busy.secondaryDatabase = backup;
        try (Connection connection = DriverManager.getConnection("jdbc:openbase://127.0.0.1/" + primary, StandIns.LOGIN, StandIns.PASSWORD)) {
            connection.createStatement().executeUpdate("CREATE TABLE " + table + " (id INT)");
        }
        try (Connection connection = DriverManager.getConnection("jdbc:openbase://127.0.0.1/" + backup, StandIns.LOGIN, StandIns.PASSWORD)) {
            assertEquals(1, connection.createStatement().executeUpdate("INSERT INTO " + table + " VALUES (1)"));
        }

        try (Connection connection = connect()) {
            Statement statement = connection.createStatement();
            statement.executeUpdate("CREATE TABLE " + table + " (id INT)");
            standIns.databases.get(StandIns.DEMO).dropConnections();
            assertEquals(1, statement.executeUpdate("INSERT INTO " + table + " VALUES (1)"));

            connection.setAutoCommit(false);
            statement.executeUpdate("INSERT INTO " + table + " VALUES (2)");
            standIns.databases.get(StandIns.DEMO).dropConnections();
            SQLException lost = assertThrows(SQLException.class, () -> statement.executeUpdate("INSERT INTO " + table + " VALUES (3)"));
            assertEquals("08006", lost.getSQLState());
            connection.rollback();
            assertEquals(1, statement.executeUpdate("INSERT INTO " + table + " VALUES (4)"));
            connection.commit();
            ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM " + table);
            assertTrue(rows.next());
            assertEquals(2, rows.getInt(1));
        }
    }

    /** The server goes away while the worker fetches a result's later chunks, then before a first chunk. */
    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aConnectionLostWhileFetchingRowsFailsTheReader() throws Exception {
        String name = table("dropping"), table = table("rows");
        AtomicInteger chunks = new AtomicInteger();
        DatabaseServer dropping = new DatabaseServer(name, StandIns.LOGIN, StandIns.PASSWORD) {
            @Override
            protected void sendChunk(StandInServer.Session session, Client client) throws IOException {
                int sent = chunks.incrementAndGet();
                if (sent == 2 || sent == 3) {
                    dropConnections();
                } else {
                    super.sendChunk(session, client);
                }
            }
        };
        StandIns.shared().put(dropping);
        dropping.start(0);
        try (Connection connection = DriverManager.getConnection("jdbc:openbase://127.0.0.1/" + name, StandIns.LOGIN, StandIns.PASSWORD)) {
            Statement statement = connection.createStatement();
            statement.executeUpdate("CREATE TABLE " + table + " AS SELECT X AS n, 'row number ' || X AS label FROM SYSTEM_RANGE(1, 300)");
            ResultSet rows = statement.executeQuery("SELECT n, label FROM " + table);
            assertTrue(rows.next());
            assertEquals("08006", assertThrows(SQLException.class, () -> {
                while (rows.next()) {
                }
            }).getSQLState());

            connection.setAutoCommit(false);
            assertEquals(1, statement.executeUpdate("INSERT INTO " + table + " VALUES (0, 'zero')"));
            assertEquals("08006", assertThrows(SQLException.class, () -> statement.executeQuery("SELECT n FROM " + table)).getSQLState());
            connection.rollback();
        }
    }

    /** The SQL text of a prepared statement carries a literal beyond ASCII too. */
    @ParameterizedTest
    @ValueSource(strings = {StandIns.NON_LOSSY, StandIns.DEMO})
    void keepsNonAsciiText(String database) throws Exception {
        String table = table("words");
        String word = "caf\u00e9 Stra\u00dfe 5\u20ac \u4e2d \\ it's", literal = "\u03a9mega \u00e9";
        String quoted = "'" + word.replace("\\", "\\\\").replace("'", "\\'") + "'";
        try (Connection connection = DriverManager.getConnection("jdbc:openbase://127.0.0.1/" + database, StandIns.LOGIN, StandIns.PASSWORD)) {
            Statement statement = connection.createStatement();
            statement.executeUpdate("CREATE TABLE " + table + " (id INT, word VARCHAR(40), note VARCHAR(20))");
            statement.executeUpdate("INSERT INTO " + table + " VALUES (1, " + quoted + ", '" + literal + "')");
            PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " VALUES (?, ?, '" + literal + "')");
            insert.setInt(1, 2);
            insert.setString(2, word);
            insert.executeUpdate();
            ResultSet rows = statement.executeQuery("SELECT word, note FROM " + table + " WHERE word = " + quoted + " ORDER BY id");
            for (int id = 1; id <= 2; id++) {
                assertTrue(rows.next());
                assertEquals(word, rows.getString(1));
                assertEquals(literal, rows.getString(2));
            }
        }
    }
}
