package com.solsavia.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts the stand-ins for the servers that cannot be had here, on 127.0.0.1: openinfo (20222),
 * openexec (20221), the report server, and the databases "demo" (UTF-8) and "nonlossy" (non-lossy
 * ASCII), both with login admin and password secret (also their master password and openexec's).
 * It holds their list of databases. From standard input main takes "busy DATABASE SECONDARY",
 * "free DATABASE" and "drop DATABASE" (close its connections).
 */
public class StandIns {
    public static final String HOST = "127.0.0.1";
    public static final String DEMO = "demo", NON_LOSSY = "nonlossy", LOGIN = "admin", PASSWORD = "secret";
    private static StandIns shared;

    public final Map<String, DatabaseServer> databases = new ConcurrentHashMap<>();
    /** When the list of databases last changed, in milliseconds. */
    public volatile long lastChange = System.currentTimeMillis();
    /** Applications registered with openinfo: name → database. */
    public final Map<String, String> applications = new ConcurrentHashMap<>();
    /** The user preferences that openinfo hands out. */
    public final Map<String, String> userPreferences = new LinkedHashMap<>();
    public final Openinfo openinfo;
    public final Openexec openexec;
    public final ReportServer reportServer;

    public StandIns() throws IOException {
        openinfo = new Openinfo(this, Openinfo.PORT);
        openexec = new Openexec(this, HOST, Openexec.PORT);
        reportServer = new ReportServer();
        addDatabase(DEMO);
        addDatabase(NON_LOSSY).encoding = 7;
        userPreferences.put("changePreferences", "NO");
        userPreferences.put("startDatabases", "NO");
        userPreferences.put("loginDisplay", "advanced");
        userPreferences.put("databases", DEMO + ":" + HOST + ":" + LOGIN + ":|" + NON_LOSSY + ":" + HOST + ":" + LOGIN + ":");
    }

    /** A new running database with the stand-ins' login. */
    public DatabaseServer addDatabase(String name) throws IOException {
        DatabaseServer database = new DatabaseServer(name, LOGIN, PASSWORD);
        put(database);
        database.start(0);
        return database;
    }

    public void put(DatabaseServer database) {
        databases.put(database.name, database);
        changed();
    }

    public void remove(DatabaseServer database) {
        databases.remove(database.name);
        changed();
    }

    public void changed() {
        lastChange = System.currentTimeMillis();
    }

    /** Whether host names the machine the stand-ins run on. */
    public boolean isThisHost(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || address.equals(InetAddress.getLocalHost());
        } catch (IOException e) {
            return false;
        }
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
        System.out.println("Stand-ins on " + HOST + ": openinfo " + Openinfo.PORT + ", openexec " + Openexec.PORT + ", report server "
                + standIns.reportServer.getPort() + ", databases " + DEMO + " and " + NON_LOSSY + " (login " + LOGIN + ", password " + PASSWORD + ")");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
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
