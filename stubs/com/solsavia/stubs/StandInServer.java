package com.solsavia.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in: the server side of the wire protocol (the client's side is ProtocolStream) that the
 * server processes of the database system speak, which cannot be had here. It listens on 127.0.0.1
 * (or another loopback address), answers the handshake, reads "|dict|" and "|data|" requests (decoding them with the private key once one is
 * sent) and hands each to handle().
 */
public abstract class StandInServer {
    protected final ServerSocket serverSocket;
    protected final Set<Session> sessions = ConcurrentHashMap.newKeySet();

    protected StandInServer(int port) throws IOException {
        this(StandIns.HOST, port);
    }

    protected StandInServer(String host, int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
        Thread acceptor = new Thread(this::acceptLoop, getClass().getSimpleName() + ":" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Answers one request; the reply goes out through the session. */
    protected abstract void handle(Session session, Request request) throws IOException;

    /** Called when a session ends, for the server to drop what it held for it. */
    protected void ended(Session session) {
    }

    public void close() throws IOException {
        serverSocket.close();
        dropConnections();
    }

    /** Closes every open connection, as a server that goes away does. */
    public void dropConnections() {
        for (Session session : sessions) {
            session.close();
        }
    }

    private void acceptLoop() {
        try {
            while (true) {
                Session session = new Session(serverSocket.accept());
                sessions.add(session);
                Thread thread = new Thread(session, getClass().getSimpleName() + " session");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException closed) {
        }
    }

    /** One request: a dictionary, or for "|data|" the keys action, parameter and data. */
    public static class Request {
        public final boolean data;
        public final Map<String, byte[]> values = new LinkedHashMap<>();

        Request(boolean data) {
            this.data = data;
        }

        public String get(String key) {
            byte[] value = values.get(key);
            return value == null ? null : new String(value, StandardCharsets.ISO_8859_1);
        }

        public byte[] bytes(String key) {
            return values.get(key);
        }
    }

    /** One client connection. */
    public class Session implements Runnable {
        protected final Socket socket;
        protected final DataInputStream in;
        protected final DataOutputStream out;
        protected byte[] key;
        protected int keyIndex;
        /** Whatever the server keeps for this connection. */
        public Object state;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(new Decoder(new BufferedInputStream(socket.getInputStream())));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        public void run() {
            try {
                in.readUnsignedByte();
                in.readUnsignedByte();
                String version = new String(readField(), StandardCharsets.ISO_8859_1);
                out.writeInt(version.equals("2.0") ? 2 : 0);
                out.flush();
                // A request read after close() (the read may still get it) is not carried out.
                while (true) {
                    Request request = readRequest();
                    if (socket.isClosed()) {
                        break;
                    }
                    handle(this, request);
                    out.flush();
                }
            } catch (IOException ended) {
            } finally {
                close();
                sessions.remove(this);
                ended(this);
            }
        }

        private Request readRequest() throws IOException {
            String kind = new String(readField(), StandardCharsets.ISO_8859_1);
            Request request = new Request(kind.equals("|data|"));
            if (request.data) {
                request.values.put("action", readField());
                request.values.put("parameter", readField());
                request.values.put("data", readField());
                readField();
            } else {
                byte[] key;
                while ((key = readField()) != null) {
                    request.values.put(new String(key, StandardCharsets.ISO_8859_1), readField());
                }
            }
            return request;
        }

        private byte[] readField() throws IOException {
            int length = in.readInt();
            if (length < 0) {
                return null;
            }
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            return bytes;
        }

        private void writeField(byte[] bytes) throws IOException {
            if (bytes == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        }

        private void writeField(String text) throws IOException {
            writeField(text == null ? null : text.getBytes(StandardCharsets.ISO_8859_1));
        }

        /** A "|dict|" reply of the given keys and values, in their order. */
        public void replyDictionary(Map<String, String> values) throws IOException {
            writeField("|dict|");
            for (Map.Entry<String, String> entry : values.entrySet()) {
                writeField(entry.getKey());
                writeField(entry.getValue());
            }
            writeField((byte[]) null);
        }

        public void reply(String... keysAndValues) throws IOException {
            Map<String, String> values = new LinkedHashMap<>();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                values.put(keysAndValues[i], keysAndValues[i + 1]);
            }
            replyDictionary(values);
        }

        /** A "|data|" reply; a closing field follows data that is not null. */
        public void replyData(String action, String parameter, byte[] data) throws IOException {
            writeField("|data|");
            writeField(action);
            writeField(parameter);
            writeField(data);
            if (data != null) {
                writeField((byte[]) null);
            }
        }

        /** From now on the client's bytes come XORed with this key. */
        public void setKey(byte[] key) {
            this.key = key;
            keyIndex = 0;
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        private class Decoder extends FilterInputStream {
            Decoder(InputStream in) {
                super(in);
            }

            @Override
            public int read() throws IOException {
                int value = super.read();
                return (value < 0 || key == null) ? value : decode(value) & 0xFF;
            }

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                int count = super.read(bytes, offset, length);
                for (int i = 0; key != null && i < count; i++) {
                    bytes[offset + i] = (byte) decode(bytes[offset + i]);
                }
                return count;
            }

            private int decode(int value) {
                int decoded = value ^ key[keyIndex];
                keyIndex = (keyIndex + 1) % key.length;
                return decoded;
            }
        }
    }
}
