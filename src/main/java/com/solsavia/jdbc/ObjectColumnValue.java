/*
 * Presents an object column's bytes as a read-only JDBC Blob. At first only the file key is held.
 * getData asks the connection for the bytes on the first read and caches them, so length,
 * getBytes, the streams and position all work on one array. free drops the cache, and the next
 * read fetches the bytes again. Each writing method throws the driver's not-supported exception.
 */
package com.solsavia.jdbc;

import com.solsavia.net.DatabaseConnection;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * The value of an object column: the column holds a file key, and the bytes come from the server
 * through DatabaseConnection.fetchBlob the first time they are read.
 */
public class ObjectColumnValue implements Blob {
    protected DatabaseConnection connection;
    protected String fileKey;
    /**
     * Null until the first read, and null again after free. A null answer from the server is
     * stored as an empty array, so it is not fetched again.
     */
    protected byte[] data;

    public ObjectColumnValue(DatabaseConnection connection, String fileKey) {
        this.connection = connection;
        this.fileKey = fileKey;
    }

    protected byte[] getData() throws SQLException {
        if (data == null) {
            data = connection.fetchBlob(fileKey);
            if (data == null) {
                data = new byte[0];
            }
        }
        return data;
    }

    public long length() throws SQLException {
        return getData().length;
    }

    /**
     * pos counts from 1, as JDBC asks.
     */
    public byte[] getBytes(long pos, int length) throws SQLException {
        byte[] bytes = getData();
        // Turns the 1-based pos into an array index. With pos 3 and length 4 on 5 bytes, start is
        // 2 and the end is min(5, 6) = 5, so three bytes come back. A length past the end is cut
        // short, not padded.
        int start = (int) pos - 1;
        return Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + length));
    }

    public InputStream getBinaryStream() throws SQLException {
        return new ByteArrayInputStream(getData());
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        return new ByteArrayInputStream(getBytes(pos, (int) length));
    }

    /**
     * Searches the bytes as ISO-8859-1 text, one character a byte.
     */
    public long position(byte[] pattern, long start) throws SQLException {
        String text = new String(getData(), StandardCharsets.ISO_8859_1);
        // The start is 1-based too. The 0-based index found is raised by one, so a match at the
        // first byte gives 1, while -1 is left as the no-match result.
        int index = text.indexOf(new String(pattern, StandardCharsets.ISO_8859_1), (int) start - 1);
        return index == -1 ? -1 : index + 1;
    }

    public long position(Blob pattern, long start) throws SQLException {
        // Reads the whole pattern Blob, from its first byte, before searching.
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        throw ObDriver.notSupported();
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw ObDriver.notSupported();
    }

    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void truncate(long len) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void free() throws SQLException {
        data = null;
    }
}
