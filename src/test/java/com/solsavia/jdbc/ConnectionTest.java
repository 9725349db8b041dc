package com.solsavia.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import com.solsavia.stubs.StandIns;

import org.junit.jupiter.api.Test;

/** Connecting, transactions, the database's description. */
class ConnectionTest extends StandInDatabase {

    /**
     * Counts the rows of a table or of a parenthesized subquery. Every test that checks data goes
     * through it, reading the single row that COUNT(*) returns.
     */
    private static int count(Connection connection, String table) throws SQLException {
        ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
        rows.next();
        return rows.getInt(1);
    }

    @Test
    void connectsByNameWithApplicationAndByPort() throws Exception {
        int port = StandIns.shared().databases.get(StandIns.DEMO).getPort();
        Properties login = new Properties();
        login.put("user", StandIns.LOGIN);
        login.put("password", StandIns.PASSWORD);
        // The base URL, the same URL with the ":reports" suffix, and host plus "#" and the
        // server's port must each connect and answer a query.
        for (String url : new String[] {URL, URL + ":reports", "jdbc:openbase://127.0.0.1/#" + port}) {
            try (Connection connection = DriverManager.getConnection(url, login)) {
                assertEquals(1, count(connection, "(SELECT 1 FROM DUAL)"));
            }
        }
        // A wrong password must fail with a SQLException whose error code is 6.
        SQLException refused = assertThrows(SQLException.class, () -> DriverManager.getConnection(URL, StandIns.LOGIN, "wrong"));
        assertEquals(6, refused.getErrorCode());
    }

    @Test
    void connectsThroughTheDataSource() throws Exception {
        ObBasicDataSource source = new ObBasicDataSource();
        source.setServerName(StandIns.HOST);
        source.setDatabaseName(StandIns.DEMO);
        source.setUser(StandIns.LOGIN);
        source.setPassword(StandIns.PASSWORD);
        try (Connection connection = source.getConnection()) {
            // A data source built from host, database, user and password must report the same URL
            // that connect() uses.
            assertEquals(URL, connection.getMetaData().getURL());
            assertEquals(1, count(connection, "(SELECT 1 FROM DUAL)"));
        }
    }

    @Test
    void commitKeepsAndRollbackUndoes() throws Exception {
        String table = table("orders");
        // A second connection shows whether rows are visible outside the transaction that wrote
        // them.
        try (Connection connection = connect(); Connection other = connect()) {
            connection.createStatement().executeUpdate("CREATE TABLE " + table + " (id INT)");
            connection.setAutoCommit(false);
            Statement statement = connection.createStatement();
            statement.executeUpdate("INSERT INTO " + table + " VALUES (1)");
            // Row 1 is not yet committed, so the other connection still counts 0.
            assertEquals(0, count(other, table));
            connection.rollback();
            // The rollback undid row 1, so even the writing connection sees 0.
            assertEquals(0, count(connection, table));
            statement.executeUpdate("INSERT INTO " + table + " VALUES (2)");
            connection.commit();
            // Only row 2 was committed, so the other connection now counts exactly 1.
            assertEquals(1, count(other, table));
        }
    }

    @Test
    void readUncommittedOpensAPassiveTransaction() throws Exception {
        String table = table("stock"), log = table("log");
        try (Connection writer = connect(); Connection reader = connect()) {
            writer.createStatement().executeUpdate("CREATE TABLE " + table + " (id INT)");
            writer.createStatement().executeUpdate("CREATE TABLE " + log + " (id INT)");
            writer.setAutoCommit(false);
            writer.createStatement().executeUpdate("INSERT INTO " + table + " VALUES (1)");

            // The isolation level is set before auto-commit is turned off, and the reader first
            // inserts into a second table. The reader must then see the writer's uncommitted row,
            // which makes the count 1.
            reader.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            reader.setAutoCommit(false);
            reader.createStatement().executeUpdate("INSERT INTO " + log + " VALUES (1)");
            assertEquals(1, count(reader, table));
            // Both transactions are rolled back before the connections close.
            reader.rollback();
            writer.rollback();
        }
    }

    @Test
    void describesDatabaseAndDriver() throws Exception {
        try (Connection connection = connect()) {
            DatabaseMetaData meta = connection.getMetaData();
            // The product name must equal the banner up to its first space.
            assertEquals(ObDriver.banner.substring(0, ObDriver.banner.indexOf(' ')), meta.getDatabaseProductName());
            assertEquals("2.1.0", meta.getDatabaseProductVersion());
            assertEquals(2, meta.getDatabaseMajorVersion());
            assertEquals(1, meta.getDatabaseMinorVersion());
            assertEquals("0.12", meta.getDriverVersion());
            assertEquals(URL, meta.getURL());
            assertEquals(StandIns.LOGIN, meta.getUserName());
            assertTrue(meta.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED));
            assertFalse(meta.supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE));
            // getTables must fail with SQLState 0A000, the standard class for a feature that is
            // not supported.
            assertEquals("0A000", assertThrows(SQLException.class, () -> meta.getTables(null, null, "%", null)).getSQLState());
        }
    }
}
