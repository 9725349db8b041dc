package com.solsavia.stubs;

import java.io.IOException;

/**
 * Stand-in for openinfo, the database system's name server on port 20222, which cannot be had
 * here. It answers from the stand-ins' list of databases (StandIns).
 */
public class Openinfo extends StandInServer {
    public static final int PORT = 20222;
    protected final StandIns standIns;

    public Openinfo(StandIns standIns, int port) throws IOException {
        super(port);
        this.standIns = standIns;
    }

    @Override
    protected void handle(Session session, Request request) throws IOException {
        String database = request.get("findPort");
        if (database != null) {
            DatabaseServer server = standIns.databases.get(database);
            if (server != null && server.isRunning()) {
                session.reply("portNumber", String.valueOf(server.getPort()), "portHostAddress", StandIns.HOST);
            } else {
                session.reply("portHostAddress", StandIns.HOST);
            }
        } else {
            session.reply("error", "Unknown request");
        }
    }
}
