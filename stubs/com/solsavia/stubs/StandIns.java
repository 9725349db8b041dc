package com.solsavia.stubs;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts the stand-ins for the servers that cannot be had here, on 127.0.0.1: openinfo (20222)
 * and the databases "demo" (UTF-8) and "nonlossy" (non-lossy ASCII), both with login admin and
 * password secret, and holds their list of databases. From standard input main takes
 * "busy DATABASE SECONDARY", "free DATABASE" and "drop DATABASE" (close its connections).
 */
public class StandIns {
    public static final String HOST = "127.0.0.1";
    public static final String DEMO = "demo", NON_LOSSY = "nonlossy", LOGIN = "admin", PASSWORD = "secret";
    private static StandIns shared;

    public final Map<String, DatabaseServer> databases = new ConcurrentHashMap<>();
    public final Openinfo openinfo;

    public StandIns() throws IOException {
        openinfo = new Openinfo(this, Openinfo.PORT);
        addDatabase(DEMO);
        addDatabase(NON_LOSSY).encoding = 7;
    }

    /** A new running database with the stand-ins' login. */
    public DatabaseServer addDatabase(String name) throws IOException {
        DatabaseServer database = new DatabaseServer(name, LOGIN, PASSWORD);
        databases.put(name, database);
        database.start(0);
        return database;
    }

    /** The stand-ins of this process, started on first use. */
    public static synchronized StandIns shared() throws IOException {
        if (shared == null) {
            shared = new StandIns();
        }
        return shared;
    }

    public static void main(String[] args) throws Exception {
        StandIns standIns = shared();
        System.out.println("Stand-ins on " + HOST + ": openinfo " + Openinfo.PORT + ", databases " + DEMO + " and "
                + NON_LOSSY + " (login " + LOGIN + ", password " + PASSWORD + ")");
        java.io.BufferedReader input = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            DatabaseServer database = words.length > 1 ? standIns.databases.get(words[1]) : null;
            if (database == null) {
                System.out.println("busy DATABASE SECONDARY | free DATABASE | drop DATABASE");
            } else if (words[0].equals("busy") && words.length > 2) {
                database.busy = true;
                database.secondaryDatabase = words[2];
            } else if (words[0].equals("free")) {
                database.busy = false;
                database.secondaryDatabase = null;
            } else if (words[0].equals("drop")) {
                database.dropConnections();
            }
        }
        Thread.currentThread().join();
    }
}
