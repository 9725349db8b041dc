/*
 * Presents a text column's content as a read-only JDBC Clob. At first only the file key is held.
 * getText fetches the string from the connection on the first read and caches it for every later
 * reader: length, getSubString, the readers, the ASCII stream and position. free drops the cache
 * so that the text is fetched again. Each writing method throws the driver's not-supported
 * exception.
 */
package com.solsavia.jdbc;

import com.solsavia.net.DatabaseConnection;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * The value of a text column: the column holds a file key, and the text comes from the server
 * through DatabaseConnection.getFileAsString the first time it is read.
 */
public class TextColumnValue implements Clob {
    protected DatabaseConnection connection;
    protected String fileKey;
    /**
     * Null until the first read and after free. A null from the server becomes "", so an absent
     * file reads as empty text.
     */
    protected String text;

    public TextColumnValue(DatabaseConnection connection, String fileKey) {
        this.connection = connection;
        this.fileKey = fileKey;
    }

    protected String getText() throws SQLException {
        if (text == null) {
            text = connection.getFileAsString(fileKey);
            if (text == null) {
                text = "";
            }
        }
        return text;
    }

    public long length() throws SQLException {
        return getText().length();
    }

    /**
     * pos counts from 1, as JDBC asks.
     */
    public String getSubString(long pos, int length) throws SQLException {
        String value = getText();
        // Converts the 1-based pos to a string index. For "abcde", pos 2 and length 10 give start
        // 1 and end min(5, 11) = 5, which is "bcde".
        int start = (int) pos - 1;
        return value.substring(start, Math.min(value.length(), start + length));
    }

    public Reader getCharacterStream() throws SQLException {
        return new StringReader(getText());
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return new StringReader(getSubString(pos, (int) length));
    }

    public InputStream getAsciiStream() throws SQLException {
        // US-ASCII cannot hold a character above 127, so getBytes puts the charset's replacement
        // byte in its place. The stream can therefore differ from the text.
        return new ByteArrayInputStream(getText().getBytes(StandardCharsets.US_ASCII));
    }

    public long position(String searchString, long start) throws SQLException {
        // A 1-based start becomes a 0-based fromIndex, and a found index goes back to 1-based.
        // With "abcabc", "c" and start 4, the search begins at index 3 and finds 5, so 6 is
        // returned.
        int index = getText().indexOf(searchString, (int) start - 1);
        return index == -1 ? -1 : index + 1;
    }

    public long position(Clob searchString, long start) throws SQLException {
        return position(searchString.getSubString(1, (int) searchString.length()), start);
    }

    public int setString(long pos, String str) throws SQLException {
        throw ObDriver.notSupported();
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        throw ObDriver.notSupported();
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw ObDriver.notSupported();
    }

    public Writer setCharacterStream(long pos) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void truncate(long len) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void free() throws SQLException {
        // Only the cached copy is dropped. The file key stays, so the object can still be read
        // afterwards.
        text = null;
    }
}
