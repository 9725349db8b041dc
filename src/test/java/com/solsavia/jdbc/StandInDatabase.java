package com.solsavia.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import com.solsavia.stubs.StandIns;

import org.junit.jupiter.api.BeforeAll;

/** Tests that connect through DriverManager to the stand-ins started in this process. */
abstract class StandInDatabase {
    static final String URL = "jdbc:openbase://127.0.0.1/demo";
    private static final AtomicInteger TABLES = new AtomicInteger();

    @BeforeAll
    static void startStandIns() throws Exception {
        StandIns.shared();
        Class.forName("com.solsavia.jdbc.ObDriver");
    }

    static Connection connect() throws SQLException {
        return DriverManager.getConnection(URL, StandIns.LOGIN, StandIns.PASSWORD);
    }

    /** A table name no other test uses. */
    static String table(String prefix) {
        return prefix + TABLES.incrementAndGet();
    }
}
