package com.solsavia.net;

import com.solsavia.util.OB_EncodingUtilities;
import com.solsavia.util.OB_Vector;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The socket to a server process. Every value is a field: a 4-byte big-endian length, then that
 * many bytes; length -1 is a null field. Once setKey has run, every byte written is XORed with
 * the key, cycling through it.
 */
public class ProtocolStream {
    protected Socket socket;
    protected DataInputStream input;
    protected BufferedOutput output;
    protected byte[] key;
    protected int keyIndex;

    public ProtocolStream(int port, String host, int readBufferSize, int writeBufferSize) throws IOException {
        socket = new Socket(host, port);
        socket.setTcpNoDelay(true);
        input = new DataInputStream(new BufferedInputStream(socket.getInputStream(), readBufferSize));
        output = new BufferedOutput(new KeyedOutput(socket.getOutputStream()), writeBufferSize);
    }

    public void setKey(byte[] key) throws IOException {
        output.flush();
        this.key = key;
        keyIndex = 0;
    }

    public void writeByte(byte value) throws IOException {
        output.write(value);
    }

    public void writeBytes(byte[] bytes) throws IOException {
        writeData(bytes, bytes == null ? 0 : bytes.length);
    }

    public void writeString(String text) throws IOException {
        writeBytes(text == null ? null : text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void writeData(byte[] bytes, int length) throws IOException {
        if (bytes == null) {
            writeLength(-1);
        } else {
            writeLength(length);
            output.write(bytes, 0, length);
        }
    }

    /**
     * One field holding the elements from index 1 on; element 0 is a placeholder. A String element
     * is SQL text, sent in javaEncoding, or for encoding type 7 in non-lossy ASCII with its
     * backslashes as they are; a byte[] element goes as it is.
     */
    public void writeVector(OB_Vector vector, int encodingType, String javaEncoding) throws IOException {
        int size = vector.size(), length = 0;
        byte[][] parts = new byte[size][];
        for (int i = 1; i < size; i++) {
            parts[i] = toBytes(vector.elementAt(i), encodingType, javaEncoding);
            length += parts[i].length;
        }
        writeLength(length);
        for (int i = 1; i < size; i++) {
            output.write(parts[i]);
        }
    }

    private static byte[] toBytes(Object element, int encodingType, String javaEncoding) throws IOException {
        if (element == null) {
            return new byte[0];
        }
        if (element instanceof byte[]) {
            return (byte[]) element;
        }
        if (encodingType == OB_EncodingUtilities.NON_LOSSY_ASCII) {
            return OB_EncodingUtilities.toNonLossyASCII(element.toString(), false).getBytes(StandardCharsets.ISO_8859_1);
        }
        return element.toString().getBytes(javaEncoding);
    }

    private void writeLength(int length) throws IOException {
        output.write(length >>> 24);
        output.write(length >>> 16);
        output.write(length >>> 8);
        output.write(length);
    }

    public void flush() throws IOException {
        output.flush();
    }

    /** Ends a request with a null field and sends it. */
    public void endRequest() throws IOException {
        writeLength(-1);
        flush();
    }

    public Object readObject() throws IOException {
        byte[] bytes = readData();
        return bytes == null ? null : new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /** The end of the stream is an EOFException, never a null. */
    public byte[] readData() throws IOException {
        int length = input.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return bytes;
    }

    public int readInt() throws IOException {
        return input.readInt();
    }

    public void close() throws IOException {
        socket.close();
    }

    /** Applies the key, if one is set, to what BufferedOutput hands on. */
    private class KeyedOutput extends OutputStream {
        private final OutputStream out;

        KeyedOutput(OutputStream out) {
            this.out = out;
        }

        @Override
        public void write(int value) throws IOException {
            write(new byte[] {(byte) value}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            if (key != null) {
                byte[] coded = new byte[length];
                for (int i = 0; i < length; i++) {
                    coded[i] = (byte) (bytes[offset + i] ^ key[keyIndex]);
                    keyIndex = (keyIndex + 1) % key.length;
                }
                bytes = coded;
                offset = 0;
            }
            out.write(bytes, offset, length);
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }
    }
}
