package com.solsavia.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** Statements and their results. */
class StatementTest extends StandInDatabase {

    private static InputStream bytes(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A table of n rows: n, and a label long enough that a few hundred rows take several chunks. */
    private static String numbers(Connection connection, int n) throws SQLException {
        String table = table("numbers");
        Statement statement = connection.createStatement();
        statement.executeUpdate("CREATE TABLE " + table + " (n INT, label VARCHAR(40))");
        statement.executeUpdate("INSERT INTO " + table + " SELECT X, 'row number ' || X FROM SYSTEM_RANGE(1, " + n + ")");
        return table;
    }

    @Test
    void readsTypedValues() throws Exception {
        String table = table("typed");
        try (Connection connection = connect()) {
            Statement statement = connection.createStatement();
            statement.executeUpdate("CREATE TABLE " + table + " (name VARCHAR(20), qty INT, big BIGINT, price DECIMAL(8,2),"
                    + " ratio DOUBLE, ok BOOLEAN, born DATE, starts TIME, stamp TIMESTAMP, note VARCHAR(10))");
            statement.executeUpdate("INSERT INTO " + table + " VALUES ('it\\'s \\\\ here', 7, 5000000000, 12.50, 0.25, 1,"
                    + " '3-5-2024', '10:20:30', '2024-03-05 10:20:30', NULL)");
            ResultSet rows = statement.executeQuery("SELECT * FROM " + table);
            assertTrue(rows.next());
            assertEquals("it's \\ here", rows.getString(1));
            assertEquals(7, rows.getInt("QTY"));
            assertEquals(5000000000L, rows.getLong(3));
            assertEquals(new BigDecimal("12.50"), rows.getBigDecimal(4));
            assertEquals(0.25, rows.getDouble(5));
            assertTrue(rows.getBoolean(6));
            assertEquals(Date.valueOf("2024-03-05"), rows.getDate(7));
            assertEquals(Time.valueOf("10:20:30"), rows.getTime(8));
            assertEquals(Timestamp.valueOf("2024-03-05 10:20:30"), rows.getTimestamp(9));
            assertEquals("2024-03-05 10:20:30.0", rows.getString(9));
            Calendar plus14 = Calendar.getInstance(TimeZone.getTimeZone("GMT+14:00"));
            assertEquals(Instant.parse("2024-03-04T10:00:00Z").toEpochMilli(), rows.getDate(7, plus14).getTime());
            assertEquals(Instant.parse("1969-12-31T20:20:30Z").toEpochMilli(), rows.getTime("starts", plus14).getTime());
            assertEquals(Integer.valueOf(7), rows.getObject(2));
            assertNull(rows.getString("note"));
            assertTrue(rows.wasNull());
            assertEquals(0, rows.getInt(10));
            assertEquals(6, rows.findColumn("ok"));
            assertFalse(rows.next());
        }
    }

    @Test
    void readsAResultOfSeveralChunksAndLimitsRows() throws Exception {
        try (Connection connection = connect()) {
            String table = numbers(connection, 300);
            Statement statement = connection.createStatement();
            ResultSet rows = statement.executeQuery("SELECT n, label FROM " + table + " ORDER BY n");
            int count = 0;
            while (rows.next()) {
                count++;
                assertEquals(count, rows.getInt(1));
                assertEquals("row number " + count, rows.getString(2));
            }
            assertEquals(300, count);
            assertTrue(((ObStatement) statement).chunks.size() > 3);

            statement.setMaxRows(5);
            rows = statement.executeQuery("SELECT n FROM " + table + " ORDER BY n");
            for (count = 0; rows.next(); count++) {
            }
            assertEquals(5, count);

            statement.setMaxFieldSize(3);
            rows = statement.executeQuery("SELECT label, '\u00e9\u00e9' FROM " + table + " WHERE n <= 2 ORDER BY n");
            assertTrue(rows.next());
            assertTrue(rows.next());
            assertEquals("row", rows.getString(1));
            assertEquals("\u00e9\u00e9", rows.getString(2));
            assertTrue(rows.previous());
            assertEquals("\u00e9\u00e9", rows.getString(2));
        }
    }

    @Test
    void scrollsAResult() throws Exception {
        try (Connection connection = connect()) {
            String table = numbers(connection, 200);
            Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ResultSet rows = statement.executeQuery("SELECT n FROM " + table + " ORDER BY n");
            assertTrue(rows.isBeforeFirst());
            assertTrue(rows.last());
            assertEquals(200, rows.getInt(1));
            assertTrue(rows.isLast());
            assertEquals(200, rows.getRow());
            assertTrue(rows.previous());
            assertEquals(199, rows.getInt(1));
            assertTrue(rows.first());
            assertTrue(rows.isFirst());
            assertEquals(1, rows.getInt(1));
            assertTrue(rows.absolute(150));
            assertEquals(150, rows.getInt(1));
            assertTrue(rows.absolute(150));
            assertEquals(150, rows.getInt(1));
            assertTrue(rows.relative(-140));
            assertEquals(10, rows.getInt(1));
            assertTrue(rows.relative(5));
            assertEquals(15, rows.getRow());
            assertTrue(rows.absolute(-2));
            assertEquals(199, rows.getInt(1));
            rows.afterLast();
            assertTrue(rows.isAfterLast());
            assertTrue(rows.previous());
            assertEquals(200, rows.getInt(1));
            rows.beforeFirst();
            assertTrue(rows.next());
            assertEquals(1, rows.getInt(1));
            assertFalse(rows.relative(500));
            assertTrue(rows.isAfterLast());
        }
    }

    @Test
    void changesDataAndRunsBatches() throws Exception {
        try (Connection connection = connect()) {
            String table = numbers(connection, 10);
            Statement statement = connection.createStatement();
            assertEquals(3, statement.executeUpdate("UPDATE " + table + " SET label = 'low' WHERE n <= 3"));
            assertFalse(statement.execute("DELETE FROM " + table + " WHERE n = 10"));
            assertEquals(1, statement.getUpdateCount());
            assertNull(statement.getResultSet());
            assertTrue(statement.execute("SELECT n FROM " + table + " WHERE label = 'low'"));
            assertEquals(-1, statement.getUpdateCount());
            ResultSet rows = statement.getResultSet();
            assertTrue(rows.next());
            statement.addBatch("INSERT INTO " + table + " VALUES (11, 'b')");
            statement.addBatch("UPDATE " + table + " SET label = 'c' WHERE n > 8");
            assertArrayEquals(new int[] {1, 2}, statement.executeBatch());
            assertArrayEquals(new int[0], statement.executeBatch());
            rows = statement.executeQuery("SELECT COUNT(*) FROM " + table + " WHERE label = 'c'");
            rows.next();
            assertEquals(2, rows.getInt(1));
        }
    }

    @Test
    void preparedStatementsSendEverySetter() throws Exception {
        String table = table("prepared");
        try (Connection connection = connect()) {
            connection.createStatement().executeUpdate("CREATE TABLE " + table + " (id INT, name VARCHAR(40), big BIGINT,"
                    + " price DECIMAL(8,2), ok BOOLEAN, born DATE, starts TIME, stamp DOUBLE, data VARBINARY(40), note VARCHAR(10))");
            PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            Timestamp stamp = Timestamp.valueOf("2024-03-05 10:20:30");
            insert.setInt(1, 1);
            insert.setString(2, "O'Brien \\ co");
            insert.setLong(3, 5000000000L);
            insert.setBigDecimal(4, new BigDecimal("3.75"));
            insert.setBoolean(5, true);
            insert.setDate(6, Date.valueOf("2024-03-05"));
            insert.setTime(7, Time.valueOf("10:20:30"));
            insert.setTimestamp(8, stamp);
            insert.setBytes(9, new byte[] {0, 1, (byte) 0xFF});
            insert.setNull(10, Types.VARCHAR);
            assertEquals(1, insert.executeUpdate());
            insert.clearParameters();
            insert.setObject(1, 2);
            insert.setObject(2, "it's");
            insert.setObject(3, 7L);
            insert.setObject(4, new BigDecimal("1.50"));
            insert.setObject(5, Boolean.FALSE);
            insert.setObject(6, Date.valueOf("2023-12-31"));
            insert.setObject(7, Time.valueOf("23:59:00"));
            insert.setDouble(8, 1.5);
            // Readers and streams that hand out their content in parts.
            insert.setCharacterStream(9, new InputStreamReader(new SequenceInputStream(bytes("no"), bytes("ted")), StandardCharsets.UTF_8), 5);
            insert.setObject(10, null);
            insert.addBatch();
            insert.setInt(1, 3);
            insert.setBinaryStream(9, new SequenceInputStream(bytes("\t"), bytes("\b")), 2);
            insert.addBatch();
            insert.setInt(1, 4);
            insert.setObject(9, new SequenceInputStream(bytes("\u0007"), bytes("\u0006")));
            insert.addBatch();
            assertArrayEquals(new int[] {1, 1, 1}, insert.executeBatch());
            assertArrayEquals(new int[0], insert.executeBatch());

            PreparedStatement select = connection.prepareStatement("SELECT * FROM " + table + " WHERE id = ? OR name = ? ORDER BY id");
            select.setInt(1, 1);
            select.setString(2, "it's");
            ResultSet rows = select.executeQuery();
            assertTrue(rows.next());
            assertEquals("O'Brien \\ co", rows.getString(2));
            assertEquals(5000000000L, rows.getLong(3));
            assertEquals(new BigDecimal("3.75"), rows.getBigDecimal(4));
            assertTrue(rows.getBoolean(5));
            assertEquals(Date.valueOf("2024-03-05"), rows.getDate(6));
            assertEquals(Time.valueOf("10:20:30"), rows.getTime(7));
            assertEquals(stamp, rows.getTimestamp(8));
            assertArrayEquals(new byte[] {0, 1, (byte) 0xFF}, rows.getBytes(9));
            assertNull(rows.getString(10));
            assertTrue(rows.next());
            assertEquals(2, rows.getInt(1));
            assertFalse(rows.getBoolean(5));
            assertEquals(Date.valueOf("2023-12-31"), rows.getDate(6));
            assertEquals("noted", new String(rows.getBytes(9), StandardCharsets.UTF_8));
            assertTrue(rows.next());
            assertEquals(3, rows.getInt(1));
            assertArrayEquals(new byte[] {9, 8}, rows.getBytes(9));
            assertTrue(rows.next());
            assertArrayEquals(new byte[] {7, 6}, rows.getBytes(9));
            assertFalse(rows.next());
            assertArrayEquals(new int[0], connection.prepareStatement("SELECT 1").executeBatch());
        }
    }

    @Test
    void callableStatementsRunTheirSqlWithParameters() throws Exception {
        String table = table("called");
        try (Connection connection = connect()) {
            connection.createStatement().executeUpdate("CREATE TABLE " + table + " (id INT, name VARCHAR(20))");
            CallableStatement call = connection.prepareCall("INSERT INTO " + table + " VALUES (?, ?)");
            call.setInt(1, 4);
            call.setString(2, "four");
            assertEquals(1, call.executeUpdate());
            call = connection.prepareCall("SELECT name FROM " + table + " WHERE id = ?");
            call.setInt(1, 4);
            ResultSet rows = call.executeQuery();
            assertTrue(rows.next());
            assertEquals("four", rows.getString(1));
            CallableStatement out = call;
            assertEquals("0A000", assertThrows(SQLException.class, () -> out.registerOutParameter(1, Types.INTEGER)).getSQLState());
        }
    }

    @Test
    void describesAResultsColumns() throws Exception {
        String table = table("described");
        try (Connection connection = connect()) {
            connection.createStatement().executeUpdate("CREATE TABLE " + table + " (name VARCHAR(40), qty INT, price DECIMAL(8,2), born DATE)");
            ResultSetMetaData meta = connection.createStatement().executeQuery("SELECT name, qty, price, born FROM " + table).getMetaData();
            assertEquals(4, meta.getColumnCount());
            assertEquals("QTY", meta.getColumnName(2));
            assertEquals(table.toUpperCase(), meta.getTableName(1));
            assertEquals(Types.CHAR, meta.getColumnType(1));
            assertEquals(Types.DECIMAL, meta.getColumnType(3));
            assertEquals("date", meta.getColumnTypeName(4));
            assertEquals(Integer.class.getName(), meta.getColumnClassName(2));
            assertEquals(40, meta.getPrecision(1));
            assertEquals(8, meta.getPrecision(3));
            assertEquals(2, meta.getScale(3));
        }
    }

    @Test
    void controlsStatements() throws Exception {
        try (Connection connection = connect()) {
            String table = numbers(connection, 300);
            Statement statement = connection.createStatement();
            ResultSet rows = statement.executeQuery("SELECT n FROM " + table);
            assertTrue(rows.next());
            statement.cancel();
            assertTrue(statement.isClosed());
            assertTrue(rows.isClosed());

            statement = connection.createStatement();
            statement.setQueryTimeout(5);
            assertEquals(5, statement.getQueryTimeout());
            rows = statement.executeQuery("SELECT COUNT(*) FROM " + table);
            assertFalse(statement.getMoreResults());
            assertTrue(rows.isClosed());

            Statement open = connection.createStatement();
            open.setMaxRows(10);
            assertEquals("23000", assertThrows(SQLException.class, () -> open.setFetchSize(20)).getSQLState());
            assertEquals("23000", assertThrows(SQLException.class, () -> open.setFetchDirection(7)).getSQLState());
            assertEquals("23000", assertThrows(SQLException.class, () -> open.setQueryTimeout(-1)).getSQLState());
            assertEquals("0A000", assertThrows(SQLException.class, () -> open.setCursorName("c")).getSQLState());
            connection.close();
            assertTrue(open.isClosed());
        }
    }
}
