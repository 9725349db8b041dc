package com.solsavia.stubs;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts the stand-ins for the servers that cannot be had here, on 127.0.0.1: openinfo (20222)
 * and the database "demo" (login admin, password secret), and holds their list of databases.
 */
public class StandIns {
    public static final String HOST = "127.0.0.1";
    public static final String DEMO = "demo", LOGIN = "admin", PASSWORD = "secret";
    private static StandIns shared;

    public final Map<String, DatabaseServer> databases = new ConcurrentHashMap<>();
    public final Openinfo openinfo;

    public StandIns() throws IOException {
        openinfo = new Openinfo(this, Openinfo.PORT);
        DatabaseServer demo = new DatabaseServer(DEMO, LOGIN, PASSWORD);
        databases.put(DEMO, demo);
        demo.start(0);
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
        System.out.println("Stand-ins on " + HOST + ": openinfo " + Openinfo.PORT + ", database " + DEMO
                + " on port " + standIns.databases.get(DEMO).getPort() + " (login " + LOGIN + ", password " + PASSWORD + ")");
        Thread.currentThread().join();
    }
}
