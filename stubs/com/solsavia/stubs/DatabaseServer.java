package com.solsavia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.solsavia.util.OB_EncodingUtilities;

/**
 * Stand-in for the database server, which cannot be had here: one database, reached on its own
 * port, speaking the protocol of ProtocolStream. Its SQL runs on an in-memory H2 database, one H2
 * session a client connection; the client's SQL forms (backslash-escaped literals, 'M-D-YYYY'
 * dates, a trailing TAIL n, START [PASSIVE] TRANSACTION, COMMIT, ROLLBACK) are turned into H2's.
 */
public class DatabaseServer {
    /** major_version and minor_version of call_register's reply. */
    public static final String MAJOR_VERSION = "2.1", MINOR_VERSION = ".0";
    /** Rows of a result go out in chunks of about this many bytes. */
    public static final int CHUNK_SIZE = 1024;
    private static final AtomicInteger H2_NAMES = new AtomicInteger();
    private static final Pattern DATE = Pattern.compile("(\\d{1,2})-(\\d{1,2})-(\\d{4})");
    private static final Pattern TAIL = Pattern.compile("(?is)(.*)\\s+TAIL\\s+(\\d+)\\s*");
    /** A non-lossy escape of one character, or a doubled backslash. */
    private static final Pattern NON_LOSSY_ESCAPE = Pattern.compile("\\\\(\\\\|u[0-9a-fA-F]{4}|[0-3][0-7]{2})");

    public String name;
    /** The master password that openexec asks for. */
    public String password;
    /** login → password */
    public final Map<String, String> logins = new HashMap<>();
    /** The port start() takes when openexec starts the database (0: any free one). */
    public int port;
    /** Openexec's other settings, under the keys its requests carry them (description, ...). */
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /** The database's encoding, by the server's numbers (4 UTF-8, 5 ISO Latin 1, 7 non-lossy ASCII). */
    public int encoding = 4;
    /** A busy database takes no more users: checkcanconnect answers NO. */
    public volatile boolean busy;
    /** The database on this host that clients move to while this one is busy, or null. */
    public volatile String secondaryDatabase;
    /** The files of call_insertFile and of text and object values, by key. */
    protected final Map<String, byte[]> files = new ConcurrentHashMap<>();
    protected final AtomicInteger fileKeys = new AtomicInteger();
    protected final String h2Url = "jdbc:h2:mem:standin" + H2_NAMES.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
    protected StandInServer listener;

    /** What the server keeps for one client connection. */
    protected static class Client {
        Connection h2;
        List<byte[]> chunks = new ArrayList<>();
        int nextChunk, columns;
    }

    /** The key that newDatabase answers with. */
    public final String key = UUID.randomUUID().toString();

    public DatabaseServer(String name, String login, String password) {
        this.name = name;
        this.password = password;
        logins.put(login, password);
        settings.put("description", "");
        settings.put("encryption", "NO");
        settings.put("notify", "0");
    }

    /** A stopped copy of this database under another name: settings, logins and data. */
    public DatabaseServer duplicate(String newName) throws SQLException {
        DatabaseServer copy = new DatabaseServer(newName, StandIns.LOGIN, password);
        copy.logins.putAll(logins);
        copy.encoding = encoding;
        copy.settings.putAll(settings);
        try (Connection from = DriverManager.getConnection(h2Url); Connection to = DriverManager.getConnection(copy.h2Url);
                ResultSet script = from.createStatement().executeQuery("SCRIPT")) {
            while (script.next()) {
                to.createStatement().execute(script.getString(1));
            }
        }
        return copy;
    }

    /** Starts taking connections on port (0: any free one). */
    public synchronized void start(int port) throws IOException {
        if (listener == null) {
            listener = new StandInServer(port) {
                @Override
                protected void handle(Session session, Request request) throws IOException {
                    DatabaseServer.this.handle(session, request);
                }

                @Override
                protected void ended(Session session) {
                    Client client = (Client) session.state;
                    if (client != null && client.h2 != null) {
                        try {
                            client.h2.close();
                        } catch (SQLException e) {
                        }
                    }
                }
            };
        }
    }

    public synchronized boolean isRunning() {
        return listener != null;
    }

    public synchronized int getPort() {
        return listener == null ? -1 : listener.getPort();
    }

    /** Closes every client connection, as a server that goes away does. */
    public synchronized void dropConnections() {
        if (listener != null) {
            listener.dropConnections();
        }
    }

    public synchronized void stop() throws IOException {
        if (listener != null) {
            listener.close();
            listener = null;
        }
    }

    protected Charset charset() {
        return Charset.forName(OB_EncodingUtilities.getJavaEncoding(String.valueOf(encoding)));
    }

    protected void handle(StandInServer.Session session, StandInServer.Request request) throws IOException {
        if (session.state == null) {
            session.state = new Client();
        }
        Client client = (Client) session.state;
        String action = request.get("action");
        if (action == null) {
            session.reply("error", "No action");
        } else if (action.equals("privateConnection")) {
            List<Byte> codes = new ArrayList<>();
            for (int code = 1; code <= 255; code++) {
                codes.add((byte) code);
            }
            Collections.shuffle(codes, new SecureRandom());
            byte[] key = new byte[255];
            for (int i = 0; i < key.length; i++) {
                key[i] = codes.get(i);
            }
            session.reply("result", new String(key, StandardCharsets.ISO_8859_1));
            session.setKey(key);
        } else if (action.equals("call_checkcanconnect")) {
            if (secondaryDatabase == null) {
                session.reply("result", busy ? "NO" : "YES");
            } else {
                session.reply("result", busy ? "NO" : "YES", "secondaryHost", StandIns.HOST, "secondaryDatabase", secondaryDatabase);
            }
        } else if (action.equals("call_register")) {
            register(session, client, request);
        } else if (action.equals("call_alternateConnection")) {
            session.reply("result", "succeed");
        } else if (action.equals("call_getencoding")) {
            session.reply("encoding", String.valueOf(encoding));
        } else if (action.equals("call_executeSQL")) {
            execute(session, client, decode(request.bytes("SQLCommand")));
        } else if (action.equals("call_insertFile")) {
            session.reply("result", storeFile(request.bytes("data")));
        } else if (action.equals("call_getFile")) {
            String key = request.get("fileKey");
            session.replyData(action, key, files.get(key));
        } else if (action.equals("ready")) {
            sendChunk(session, client);
        } else if (action.equals("abort")) {
            client.chunks.clear();
            session.reply("result", "succeed");
        } else {
            session.reply("error", "Unknown action " + action);
        }
    }

    protected void register(StandInServer.Session session, Client client, StandInServer.Request request) throws IOException {
        String password = logins.get(request.get("dblogin"));
        if (password == null || !password.equals(request.get("dbpassword"))) {
            session.reply("result", "failed", "error", "6");
            return;
        }
        try {
            client.h2 = DriverManager.getConnection(h2Url);
        } catch (SQLException e) {
            session.reply("result", "failed", "error", "22");
            return;
        }
        session.reply("result", "succeed", "major_version", MAJOR_VERSION, "minor_version", MINOR_VERSION);
    }

    protected void execute(StandInServer.Session session, Client client, String sql) throws IOException {
        if (client.h2 == null) {
            session.reply("error", "Not logged in");
            return;
        }
        String command = sql.trim().toUpperCase().replaceAll("\\s+", " ");
        try {
            if (command.equals("START TRANSACTION") || command.equals("START PASSIVE TRANSACTION")) {
                client.h2.setTransactionIsolation(command.contains("PASSIVE")
                        ? Connection.TRANSACTION_READ_UNCOMMITTED : Connection.TRANSACTION_READ_COMMITTED);
                client.h2.setAutoCommit(false);
                session.reply("parameter", "0");
            } else if (command.equals("COMMIT") || command.equals("ROLLBACK")) {
                if (command.equals("COMMIT")) {
                    client.h2.commit();
                } else {
                    client.h2.rollback();
                }
                client.h2.setAutoCommit(true);
                client.h2.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                session.reply("parameter", "0");
            } else {
                try (Statement statement = client.h2.createStatement()) {
                    if (statement.execute(sql)) {
                        sendResult(session, client, statement.getResultSet());
                    } else {
                        session.reply("parameter", String.valueOf(statement.getUpdateCount()));
                    }
                }
            }
        } catch (SQLException | IllegalArgumentException e) {
            // IllegalArgumentException: a text or object value that is not hex.
            session.reply("error", e.getMessage());
        }
    }

    /**
     * In non-lossy mode a command that sendCommand sent comes in single quotes, the whole of it
     * in non-lossy ASCII; a prepared statement's comes as it is, the characters beyond ASCII of
     * its SQL text in non-lossy escapes and its string values in non-lossy ASCII, their quotes
     * escaped by a backslash. Its escapes of one character are decoded here, its doubled
     * backslashes left to toH2 as SQL escapes.
     */
    protected String decode(byte[] command) {
        if (encoding != OB_EncodingUtilities.NON_LOSSY_ASCII) {
            return toH2(new String(command, charset()));
        }
        String text = new String(command, StandardCharsets.ISO_8859_1);
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            byte[] inner = text.substring(1, text.length() - 1).getBytes(StandardCharsets.ISO_8859_1);
            return toH2(OB_EncodingUtilities.getStringNonLossyEncoding(inner, 0, inner.length));
        }
        return toH2(NON_LOSSY_ESCAPE.matcher(text).replaceAll(escape -> {
            byte[] bytes = escape.group().getBytes(StandardCharsets.ISO_8859_1);
            return Matcher.quoteReplacement(escape.group(1).equals("\\") ? escape.group()
                    : OB_EncodingUtilities.getStringNonLossyEncoding(bytes, 0, bytes.length));
        }));
    }

    /**
     * Rewrites the client's SQL forms into H2's: string literals with backslash escapes become
     * standard ones ('M-D-YYYY' ones ISO dates), and a trailing TAIL n becomes LIMIT n.
     */
    protected String toH2(String sql) {
        StringBuilder result = new StringBuilder(sql.length());
        int length = sql.length();
        for (int i = 0; i < length; i++) {
            char c = sql.charAt(i);
            if (c != '\'') {
                result.append(c);
                continue;
            }
            StringBuilder literal = new StringBuilder();
            for (i++; i < length; i++) {
                c = sql.charAt(i);
                if (c == '\\' && i + 1 < length) {
                    literal.append(sql.charAt(++i));
                } else if (c == '\'' && i + 1 < length && sql.charAt(i + 1) == '\'') {
                    literal.append(sql.charAt(++i));
                } else if (c == '\'') {
                    break;
                } else {
                    literal.append(c);
                }
            }
            String text = literal.toString();
            Matcher date = DATE.matcher(text);
            if (date.matches()) {
                text = String.format("%s-%02d-%02d", date.group(3), Integer.parseInt(date.group(1)), Integer.parseInt(date.group(2)));
            }
            result.append('\'').append(text.replace("'", "''")).append('\'');
        }
        Matcher tail = TAIL.matcher(result);
        return tail.matches() ? tail.group(1) + " LIMIT " + tail.group(2) : result.toString();
    }

    protected void sendResult(StandInServer.Session session, Client client, ResultSet rows) throws SQLException, IOException {
        ResultSetMetaData meta = rows.getMetaData();
        int columns = meta.getColumnCount();
        StringBuilder tables = new StringBuilder(), titles = new StringBuilder(), precision = new StringBuilder(), types = new StringBuilder();
        for (int i = 1; i <= columns; i++) {
            String separator = i < columns ? "|" : "";
            tables.append(meta.getTableName(i)).append(separator);
            titles.append(meta.getColumnLabel(i)).append(separator);
            precision.append(meta.getPrecision(i)).append(separator);
            types.append(typeCode(meta.getColumnType(i)));
        }
        client.chunks.clear();
        client.nextChunk = 0;
        client.columns = columns;
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        int count = 0;
        while (rows.next()) {
            for (int i = 1; i <= columns; i++) {
                String value = text(rows, i, types.charAt(i - 1));
                if (value == null) {
                    chunk.write(0xB6);
                } else {
                    chunk.writeBytes(encode(value));
                }
                chunk.write(0);
            }
            count++;
            if (chunk.size() >= CHUNK_SIZE) {
                client.chunks.add(chunk.toByteArray());
                chunk.reset();
            }
        }
        if (chunk.size() > 0) {
            client.chunks.add(chunk.toByteArray());
        }
        session.reply("tables", tables.toString(), "titles", titles.toString(), "precision", precision.toString(),
                "columnTypes", types.toString(), "count", String.valueOf(count));
    }

    protected byte[] encode(String value) {
        if (encoding == OB_EncodingUtilities.NON_LOSSY_ASCII) {
            return OB_EncodingUtilities.toNonLossyASCII(value).getBytes(StandardCharsets.ISO_8859_1);
        }
        return value.getBytes(charset());
    }

    protected String storeFile(byte[] content) {
        String key = name + "-file-" + fileKeys.incrementAndGet();
        files.put(key, content);
        return key;
    }

    /** The server's column codes, as OBResultSetMetaData reads them. */
    protected static char typeCode(int sqlType) {
        switch (sqlType) {
        case Types.CLOB:
            return 'X';
        case Types.BLOB:
            return 'O';
        case Types.DATE:
            return 'D';
        case Types.TIME:
            return 'T';
        case Types.TIMESTAMP:
        case Types.TIMESTAMP_WITH_TIMEZONE:
            return 'S';
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
            return 'F';
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
            return 'I';
        case Types.BIGINT:
            return 'Q';
        case Types.DECIMAL:
        case Types.NUMERIC:
            return 'M';
        case Types.BOOLEAN:
        case Types.BIT:
            return 'b';
        case Types.BINARY:
        case Types.VARBINARY:
            return 'B';
        default:
            return 'C';
        }
    }

    /** A value as the server sends it; null for NULL. */
    protected String text(ResultSet rows, int column, char type) throws SQLException {
        String value = rows.getString(column);
        if (value == null) {
            return null;
        }
        switch (type) {
        case 'b':
            return rows.getBoolean(column) ? "1" : "0";
        case 'S':
            return BigDecimal.valueOf(rows.getTimestamp(column).getTime() - 978307200000L, 3).stripTrailingZeros().toPlainString();
        case 'F':
            return new BigDecimal(value).toPlainString();
        case 'X':
            // The client sends a text value as the hex of the text in the database's encoding
            // (T?, setCharacterStream, setAsciiStream), and an object value as the hex of its
            // bytes (@?); the server serves what the hex stands for.
            return storeFile(HexFormat.of().parseHex(value));
        case 'O':
            return storeFile(HexFormat.of().parseHex(new String(rows.getBytes(column), StandardCharsets.ISO_8859_1)));
        case 'B':
            // The client sends binary values as hex text, which H2 keeps as that text's bytes.
            return new String(rows.getBytes(column), StandardCharsets.ISO_8859_1);
        default:
            return value;
        }
    }

    protected void sendChunk(StandInServer.Session session, Client client) throws IOException {
        if (client.nextChunk >= client.chunks.size()) {
            session.replyData("done", "0", null);
            return;
        }
        byte[] chunk = client.chunks.get(client.nextChunk++);
        int values = 0;
        for (byte b : chunk) {
            values += (b == 0) ? 1 : 0;
        }
        session.replyData(client.nextChunk < client.chunks.size() ? "more" : "done", String.valueOf(values / client.columns), chunk);
    }
}
