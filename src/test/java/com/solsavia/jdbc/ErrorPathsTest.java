/*
 * Checks that the driver reports each kind of failure with the expected SQLState or vendor code,
 * running against the servers that StandInDatabase starts once in this process and reaches through
 * DriverManager. Each test makes its own table through table(), so the tests share no rows. The
 * cases are a refused login, statements used for the wrong kind of SQL, unknown columns, an
 * out-of-range parameter index, an unsupported connection setting, and batches that stop at a
 * failing entry.
 */
package com.solsavia.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import com.solsavia.stubs.StandIns;

import org.junit.jupiter.api.Test;

/** The error paths of connecting, queries, changes, prepared statements and transactions. */
class ErrorPathsTest extends StandInDatabase {

    @Test
    void aWrongLoginIsRefusedWithCode6() {
        // Only the user name is wrong here, since the password is the valid one, so the refusal
        // can only come from the login; no connection opens, so nothing needs closing.
        SQLException refused = assertThrows(SQLException.class, () -> DriverManager.getConnection(URL, "nobody", StandIns.PASSWORD));
        // Vendor code 6 goes with SQLState 08004, which is in the connection-exception class 08.
        assertEquals(6, refused.getErrorCode());
        assertEquals("08004", refused.getSQLState());
    }

    @Test
    void statementsOfTheWrongKindOrWrongSqlFail() throws Exception {
        String table = table("wrong");
        try (Connection connection = connect()) {
            Statement statement = connection.createStatement();
            statement.executeUpdate("CREATE TABLE " + table + " (id INT)");
            // A change sent through executeQuery and a query sent through executeUpdate must both
            // raise 2A000.
            assertEquals("2A000", assertThrows(SQLException.class, () -> statement.executeQuery("INSERT INTO " + table + " VALUES (1)")).getSQLState());
            assertEquals("2A000", assertThrows(SQLException.class, () -> statement.executeUpdate("SELECT id FROM " + table)).getSQLState());
            // An unknown column gives 42000, and the message must contain the failing SQL after
            // "SQL: ".
            SQLException failed = assertThrows(SQLException.class, () -> statement.executeQuery("SELECT nothing FROM " + table));
            assertEquals("42000", failed.getSQLState());
            // The message is also passed as the failure text, so a mismatch shows what was
            // actually reported.
            assertTrue(failed.getMessage().contains("SQL: SELECT nothing FROM " + table), failed.getMessage());

            PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " VALUES (?)");
            // The statement has a single placeholder, so index 2 is out of range and fails with
            // 07009 as soon as it is set.
            assertEquals("07009", assertThrows(SQLException.class, () -> insert.setInt(2, 1)).getSQLState());
            // Read-only mode is refused with 0A000, the feature-not-supported state.
            assertEquals("0A000", assertThrows(SQLException.class, () -> connection.setReadOnly(true)).getSQLState());
        }
    }

    @Test
    void aFailingBatchReportsTheCountsBeforeIt() throws Exception {
        String table = table("batch");
        try (Connection connection = connect()) {
            Statement statement = connection.createStatement();
            // The primary key makes the third insert, a second id 1, the failing entry of the
            // batch.
            statement.executeUpdate("CREATE TABLE " + table + " (id INT PRIMARY KEY)");
            statement.addBatch("INSERT INTO " + table + " VALUES (1)");
            statement.addBatch("INSERT INTO " + table + " VALUES (2)");
            statement.addBatch("INSERT INTO " + table + " VALUES (1)");
            statement.addBatch("INSERT INTO " + table + " VALUES (3)");
            // Trace: ids 1 and 2 each report 1, the repeated 1 fails, so getUpdateCounts holds
            // just {1, 1} and no count appears for id 3.
            assertArrayEquals(new int[] {1, 1}, assertThrows(BatchUpdateException.class, statement::executeBatch).getUpdateCounts());

            PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " VALUES (?)");
            insert.setInt(1, 4);
            insert.addBatch();
            insert.setInt(1, 4);
            insert.addBatch();
            // Both entries bind 4, so the first is inserted and the second collides with it,
            // leaving the counts {1}.
            assertArrayEquals(new int[] {1}, assertThrows(BatchUpdateException.class, insert::executeBatch).getUpdateCounts());
        }
    }
}
