package com.solsavia.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for openinfo, the database system's name server on port 20222, which cannot be had
 * here. It answers from the stand-ins' list of databases (StandIns) and from this machine.
 */
public class Openinfo extends StandInServer {
    public static final int PORT = 20222;
    /** The name findPort knows the report server by. */
    public static final String REPORT_SERVER = "RADreportserver";
    protected final StandIns standIns;

    public Openinfo(StandIns standIns, int port) throws IOException {
        super(port);
        this.standIns = standIns;
    }

    @Override
    protected void handle(Session session, Request request) throws IOException {
        String database = request.get("findPort");
        String action = String.valueOf(request.get("action"));
        if (database != null) {
            int port = database.equals(REPORT_SERVER) ? standIns.reportServer.getPort() : -1;
            DatabaseServer server = standIns.databases.get(database);
            if (server != null && server.isRunning()) {
                port = server.getPort();
            }
            if (port > 0) {
                session.reply("portNumber", String.valueOf(port), "portHostAddress", StandIns.HOST);
            } else {
                session.reply("portHostAddress", StandIns.HOST);
            }
        } else if (action.equals("hostInfo")) {
            session.reply("result", hostName() + "|" + hardwareAddress() + "|" + InetAddress.getLocalHost().getHostAddress());
        } else if (action.equals("changeTimestamp")) {
            session.reply("result", String.valueOf(standIns.lastChange));
        } else if (action.equals("databaseStates")) {
            session.reply("result", standIns.databases.values().stream().sorted((a, b) -> a.name.compareTo(b.name))
                    .map(d -> d.name + ":" + (d.isRunning() ? "running" : "stopped")).collect(Collectors.joining("|")));
        } else if (action.equals("hostList")) {
            session.reply("result", hostName() + "@" + StandIns.HOST);
        } else if (action.equals("register_RADapp")) {
            boolean known = standIns.databases.containsKey(request.get("database"));
            if (known) {
                standIns.applications.put(request.get("name"), request.get("database"));
            }
            session.reply("result", known ? "succeed" : "failed");
        } else if (action.equals("get_userpreferences")) {
            session.replyDictionary(standIns.userPreferences);
        } else {
            session.reply("error", "Unknown request " + action);
        }
    }

    private static String hostName() throws IOException {
        return InetAddress.getLocalHost().getHostName();
    }

    /** The first hardware address among this machine's interfaces, as hex pairs. */
    private static String hardwareAddress() throws IOException {
        for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] address = face.getHardwareAddress();
            if (address != null && address.length > 0) {
                StringBuilder text = new StringBuilder();
                for (byte b : address) {
                    text.append(text.length() > 0 ? ":" : "").append(String.format("%02x", b));
                }
                return text.toString();
            }
        }
        return "";
    }
}
