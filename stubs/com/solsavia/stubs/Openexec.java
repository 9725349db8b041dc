package com.solsavia.stubs;

import java.io.IOException;
import java.net.BindException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for openexec, the process on port 20221 that administers a host's databases, which
 * cannot be had here. Plain: every answer comes from and goes into the stand-ins' list of databases
 * (StandIns) and their settings; it starts and stops the database stand-ins.
 */
public class Openexec extends StandInServer {
    public static final int PORT = 20221;
    /** The settings that a "set..." request changes and its "get..." twin answers, by request key. */
    private static final Map<String, String> SETTINGS = Map.of("Description", "description", "Encryption", "encryption",
            "Notification", "notify");
    protected final StandIns standIns;
    /** The host's own password (checkPassword, setPasswordTo). */
    protected String password = StandIns.PASSWORD;

    public Openexec(StandIns standIns, String host, int port) throws IOException {
        super(host, port);
        this.standIns = standIns;
    }

    @Override
    protected void handle(Session session, Request request) throws IOException {
        String action = String.valueOf(request.get("action"));
        String name = request.get("databaseName") != null ? request.get("databaseName") : request.get("database");
        DatabaseServer database = name == null ? null : standIns.databases.get(name);
        boolean allowed = database != null && database.password.equals(request.get(action.equals("moveDatabase") ? "sourcePassword" : "password"));
        try {
            if (action.equals("locateNameServer")) {
                session.reply("nameServerIPAddress", StandIns.HOST);
            } else if (action.equals("databaseList")) {
                String group = request.get("groupcode");
                session.reply("result", standIns.databases.values().stream()
                        .filter(d -> group == null || Arrays.asList(d.settings.getOrDefault("hostCodes", "").split("\\|")).contains(group))
                        .map(d -> d.name).sorted().collect(Collectors.joining("|")));
            } else if (action.equals("autostartArray")) {
                session.reply("autostartArray", standIns.databases.values().stream()
                        .filter(d -> "1".equals(d.settings.get("yn"))).map(d -> d.name).sorted().collect(Collectors.joining("|")));
            } else if (action.equals("checkPassword")) {
                session.reply("result", password.equals(request.get("password")) ? "succeed" : "failed");
            } else if (action.equals("setPasswordTo")) {
                boolean matches = password.equals(request.get("oldPassword"));
                if (matches) {
                    password = request.get("newPassword");
                }
                session.reply("result", matches ? "succeed" : "failed");
            } else if (action.equals("newDatabase")) {
                if (name == null || database != null) {
                    session.reply("result", "failed");
                } else {
                    DatabaseServer created = new DatabaseServer(name, StandIns.LOGIN, request.get("password"));
                    standIns.put(created);
                    session.reply("result", "succeed", "key", created.key);
                }
            } else if (database == null) {
                session.reply("result", "failed", "error", "No database " + name);
            } else if (action.startsWith("get")) {
                session.reply(get(database, action.substring(3)));
            } else if (!allowed) {
                session.reply("result", "failed", "error", "Wrong password");
            } else {
                boolean changed = change(database, action, request);
                if (changed) {
                    standIns.changed();
                }
                session.reply("result", changed ? "succeed" : "failed");
            }
        } catch (SQLException e) {
            session.reply("result", "failed", "error", e.getMessage());
        }
    }

    private String[] get(DatabaseServer database, String setting) {
        switch (setting) {
        case "Encoding":
            return new String[] {"result", String.valueOf(database.encoding)};
        case "PortNumber":
            return new String[] {"result", String.valueOf(database.isRunning() ? database.getPort() : database.port)};
        case "DistributedKey":
            return new String[] {"result", database.settings.getOrDefault("hostkey", "0"), "multiplier", database.settings.getOrDefault("multiplier", "1")};
        default:
            return new String[] {"result", SETTINGS.containsKey(setting) ? database.settings.get(SETTINGS.get(setting)) : null};
        }
    }

    /** Carries out a request that changes a database; false when it cannot be done. */
    private boolean change(DatabaseServer database, String action, Request request) throws IOException, SQLException {
        switch (action) {
        case "startDatabase":
            try {
                database.start(database.port);
            } catch (BindException e) {
                // Another started database holds the port.
                return false;
            }
            break;
        case "duplicateDatabase":
            if (standIns.databases.containsKey(request.get("duplicatedName"))) {
                return false;
            }
            standIns.put(database.duplicate(request.get("duplicatedName")));
            break;
        case "renameDatabase":
            if (standIns.databases.containsKey(request.get("newName"))) {
                return false;
            }
            standIns.remove(database);
            database.name = request.get("newName");
            standIns.put(database);
            break;
        case "moveDatabase":
            // The stand-ins run one host: a database can only be moved onto it.
            return standIns.isThisHost(request.get("hostName")) && password.equals(request.get("destPassword"));
        case "deleteDatabase":
            database.stop();
            standIns.remove(database);
            break;
        case "setEncoding":
            database.encoding = Integer.parseInt(request.get("encoding"));
            break;
        case "setPortNumber":
            database.port = Integer.parseInt(request.get("portNumber"));
            break;
        case "setDistributedKey":
            database.settings.put("hostkey", request.get("hostkey"));
            database.settings.put("multiplier", request.get("multiplier"));
            break;
        case "setAutoStart":
            database.settings.put("yn", request.get("yn"));
            break;
        case "addDatabaseToHostCode":
            database.settings.merge("hostCodes", request.get("hostCode"), (codes, code) -> codes + "|" + code);
            break;
        default:
            String key = action.startsWith("set") ? SETTINGS.get(action.substring(3)) : null;
            if (key == null) {
                return false;
            }
            database.settings.put(key, request.get(key));
        }
        return true;
    }
}
