/*
 * Presents an ObStatement's current reply as a read-only JDBC result set. The statement holds the
 * cursor position, row count, column names, type codes and the current row's text, and cursor
 * moves go straight to it; this object keeps only its closed flag and the null flag of the last
 * read. Each getter reads through value, which checks the open state and column range, then
 * converts the text: numbers through BigDecimal, dates and times through millis, binary columns as
 * hex, and text or object columns as keys whose content comes over the connection. By-name getters
 * resolve the label with findColumn and then use the index forms. Closing clears the statement's
 * reference and wakes its waiters; updates and the other unsupported features throw.
 */
package com.solsavia.jdbc;

import com.solsavia.net.DatabaseConnection;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.Map;

/**
 * The rows of an ObStatement's reply. The cursor and the current row's values live in the
 * statement; values come as text and the typed getters parse it.
 */
public class ObResultSet implements ResultSet {
    /**
     * Owns the reply: position, row count, column names, type codes and row text are all read
     * through it, and its monitor guards close.
     */
    private final ObStatement statement;
    /**
     * closed is set by close and never cleared; wasNull holds the outcome of the most recent value
     * call, whichever getter made it.
     */
    private boolean closed, wasNull;

    /**
     * Package-private, so only driver code creates a result set over its statement.
     */
    ObResultSet(ObStatement statement) {
        this.statement = statement;
    }

    /**
     * Wakes a thread waiting in ObStatement.executeInternal for this result set to go.
     */
    public void close() throws SQLException {
        // Locking the statement lets notifyAll run while holding the monitor a waiter uses, as
        // notifyAll requires.
        synchronized (statement) {
            closed = true;
            // Cleared only if the statement still points here, so closing a result set it no
            // longer refers to leaves its current one in place.
            if (statement.resultSet == this) {
                statement.resultSet = null;
            }
            // Runs on every close, a repeated one included, so each thread waiting on the
            // statement is woken.
            statement.notifyAll();
        }
    }

    /**
     * Reflects only this object's own close calls.
     */
    public boolean isClosed() throws SQLException {
        return closed;
    }

    private void checkOpen() throws SQLException {
        // SQLState 24000 (invalid cursor state) is reported for any read after close.
        if (closed) {
            throw new SQLException("The result set is closed.", "24000");
        }
    }

    /**
     * The current row's text for a 1-based column, null for NULL. Sets wasNull.
     */
    private String value(int column) throws SQLException {
        // The open check comes first, so a closed set reports 24000 before any column error.
        checkOpen();
        // Indexes are 1-based: with three columns, 0 and 4 both throw 07009, while 3 reads
        // getStringAt(2).
        if (column < 1 || column > statement.getColumnCount()) {
            throw new SQLException("Column index out of range: " + column, "07009");
        }
        String s = statement.getStringAt(column - 1);
        // Recorded before any parsing, so even a getter that then fails to convert the text leaves
        // wasNull describing this column.
        wasNull = (s == null);
        return s;
    }

    /**
     * Accepts any text BigDecimal accepts, such as '12.50' or '1E+3'; NULL gives null and other
     * text throws SQLState 22018.
     */
    private BigDecimal number(int column) throws SQLException {
        String s = value(column);
        try {
            return (s == null) ? null : new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new SQLException("Not a number: " + s, "22018");
        }
    }

    /**
     * Millis of a date (YYYY-MM-DD) or a time (HH:MM:SS, or H:M as setTime sends it), read in the
     * calendar's time zone (the default one for null), or of a datetime (seconds since 2001-01-01
     * 00:00:00 UTC, maybe with a fraction). Null for NULL.
     */
    private Long millis(int column, Calendar cal) throws SQLException {
        String s = value(column);
        // The zone only matters for date and time text; the seconds form names an instant and
        // ignores it.
        ZoneId zone = (cal == null) ? ZoneId.systemDefault() : cal.getTimeZone().toZoneId();
        try {
            if (s == null) {
                return null;
            } else if (s.indexOf('-') > 0) {
                return Date.valueOf(s).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli();
            } else if (s.indexOf(':') > 0) {
                // With exactly one colon the text is H:M, so ':00' is appended: '9:30' becomes
                // '9:30:00' before Time.valueOf parses it; text with two colons is passed as is.
                LocalTime time = Time.valueOf(s.indexOf(':') == s.lastIndexOf(':') ? s + ":00" : s).toLocalTime();
                // A time alone is placed on the epoch day in the zone, so in zones ahead of UTC an
                // early time gives negative millis.
                return LocalDate.EPOCH.atTime(time).atZone(zone).toInstant().toEpochMilli();
            }
            // Any other text is read as seconds: '12.5' gives Math.round(12500.0) = 12500 millis,
            // which is then handed to DatabaseConnection.toEpochMillis.
            return DatabaseConnection.toEpochMillis(Math.round(Double.parseDouble(s) * 1000));
        } catch (IllegalArgumentException e) {
            throw new SQLException("Not a date or time: " + s, "22007");
        }
    }

    // Cursor

    /**
     * Once the rows run out the cursor stands after the last row.
     */
    public boolean next() throws SQLException {
        checkOpen();
        // Only the boolean from moveNext is passed on; a false result also moves the position
        // through moveAfterLast.
        if (statement.moveNext()) {
            return true;
        }
        statement.moveAfterLast();
        return false;
    }

    /**
     * Once the rows run out the cursor stands before the first row.
     */
    public boolean previous() throws SQLException {
        checkOpen();
        // Mirrors next: a false result from movePrevious resets the position through
        // rewindToStart.
        if (statement.movePrevious()) {
            return true;
        }
        statement.rewindToStart();
        return false;
    }

    public boolean first() throws SQLException {
        checkOpen();
        return statement.moveFirst();
    }

    public boolean last() throws SQLException {
        checkOpen();
        return statement.moveLast();
    }

    public boolean absolute(int row) throws SQLException {
        checkOpen();
        // Row 0 is the JDBC position before the first row, so it rewinds and reports false without
        // asking moveAbsolute; positive and negative rows go to moveAbsolute.
        if (row == 0) {
            statement.rewindToStart();
            return false;
        }
        return statement.moveAbsolute(row);
    }

    public boolean relative(int rows) throws SQLException {
        checkOpen();
        // Zero, negative and positive offsets all go straight to moveBy.
        return statement.moveBy(rows);
    }

    public void beforeFirst() throws SQLException {
        checkOpen();
        statement.rewindToStart();
    }

    public void afterLast() throws SQLException {
        checkOpen();
        statement.moveAfterLast();
    }

    public int getRow() throws SQLException {
        int position = statement.getRowPosition();
        // getUpdateCountValue serves as the row count here: with 5 rows, positions 1 to 5 are
        // returned as is, while 0 and 6 both give 0.
        return (position >= 1 && position <= statement.getUpdateCountValue()) ? position : 0;
    }

    public boolean isBeforeFirst() throws SQLException {
        // An empty reply has count 0, so it is never reported before first, after last or last,
        // whatever the position.
        return statement.getUpdateCountValue() > 0 && statement.getRowPosition() == 0;
    }

    public boolean isAfterLast() throws SQLException {
        // With 5 rows, position 6 counts as after last.
        return statement.getUpdateCountValue() > 0 && statement.getRowPosition() > statement.getUpdateCountValue();
    }

    public boolean isFirst() throws SQLException {
        // Unlike the checks around it, this one tests the position alone, without the row count.
        return statement.getRowPosition() == 1;
    }

    public boolean isLast() throws SQLException {
        return statement.getUpdateCountValue() > 0 && statement.getRowPosition() == statement.getUpdateCountValue();
    }

    // Getters by index

    public boolean wasNull() throws SQLException {
        // Meaningful only after a getter; it describes the last column read through value.
        return wasNull;
    }

    /**
     * A text ('X') column gives its text, a datetime ('S') column its value as Timestamp.toString
     * writes it.
     */
    public String getString(int columnIndex) throws SQLException {
        // value runs first, so the open and range checks apply and wasNull is set before the
        // type-specific paths.
        String s = value(columnIndex);
        // For 'X' the stored text is a key, so the whole content is fetched through the Clob, read
        // from position 1 (Clob positions are 1-based) for its full length cast to int.
        if (s != null && statement.columnTypeAt(columnIndex - 1) == 'X') {
            Clob text = getClob(columnIndex);
            return text.getSubString(1, (int) text.length());
        } else if (s != null && statement.columnTypeAt(columnIndex - 1) == 'S') {
            // For 'S' the stored text goes through getTimestamp and millis, so the default time
            // zone applies to the string produced.
            return getTimestamp(columnIndex).toString();
        }
        return s;
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        String s = value(columnIndex);
        // Only '1' or 'true' in any case give true; '0', 'yes', 'T' and NULL all give false.
        return s != null && (s.equals("1") || s.equalsIgnoreCase("true"));
    }

    public byte getByte(int columnIndex) throws SQLException {
        // NULL maps to 0 here and in the other numeric getters; wasNull tells it apart from a
        // stored zero.
        BigDecimal n = number(columnIndex);
        return (n == null) ? 0 : n.byteValue();
    }

    public short getShort(int columnIndex) throws SQLException {
        BigDecimal n = number(columnIndex);
        return (n == null) ? 0 : n.shortValue();
    }

    public int getInt(int columnIndex) throws SQLException {
        // intValue drops any fraction, so '12.7' gives 12.
        BigDecimal n = number(columnIndex);
        return (n == null) ? 0 : n.intValue();
    }

    public long getLong(int columnIndex) throws SQLException {
        BigDecimal n = number(columnIndex);
        return (n == null) ? 0 : n.longValue();
    }

    public float getFloat(int columnIndex) throws SQLException {
        BigDecimal n = number(columnIndex);
        // floatValue rounds to the nearest float, so '0.1' is held only approximately.
        return (n == null) ? 0 : n.floatValue();
    }

    public double getDouble(int columnIndex) throws SQLException {
        BigDecimal n = number(columnIndex);
        return (n == null) ? 0 : n.doubleValue();
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return number(columnIndex);
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        BigDecimal n = number(columnIndex);
        // HALF_UP rounds a dropped 5 away from zero: '2.345' with scale 2 gives 2.35 and '-2.345'
        // gives -2.35; a larger scale pads with zeros.
        return (n == null) ? null : n.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * Binary ('B') columns come as hex; any other column gives its text in the statement's encoding.
     */
    public byte[] getBytes(int columnIndex) throws SQLException {
        String s = value(columnIndex);
        if (s == null) {
            return null;
        } else if (statement.columnTypeAt(columnIndex - 1) == 'B') {
            return HexFormat.of().parseHex(s);
        }
        try {
            // statement.encoding is a charset name; an unknown name surfaces as SQLState 22000
            // carrying the library's message.
            return s.getBytes(statement.encoding);
        } catch (UnsupportedEncodingException e) {
            throw new SQLException(e.getMessage(), "22000");
        }
    }

    public Date getDate(int columnIndex) throws SQLException {
        // Any of the three forms gives a Date; the seconds form keeps its full instant and is not
        // cut to midnight.
        Long m = millis(columnIndex, null);
        return (m == null) ? null : new Date(m);
    }

    public Time getTime(int columnIndex) throws SQLException {
        Long m = millis(columnIndex, null);
        // A date column gives midnight of that day in the default zone, and a datetime its full
        // instant.
        return (m == null) ? null : new Time(m);
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        Long m = millis(columnIndex, null);
        return (m == null) ? null : new Timestamp(m);
    }

    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        // cal supplies only its time zone; its other fields are not read.
        Long m = millis(columnIndex, cal);
        return (m == null) ? null : new Date(m);
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        Long m = millis(columnIndex, cal);
        return (m == null) ? null : new Time(m);
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        return getTimestamp(columnIndex);
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        String s = value(columnIndex);
        // String.getBytes writes one byte per character and replaces characters outside ASCII with
        // '?'.
        return (s == null) ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        String s = value(columnIndex);
        // UTF-16BE gives two bytes per char value, high byte first: 'A' becomes 0x00 0x41.
        return (s == null) ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_16BE));
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        // Built on getBytes, so binary columns are decoded from hex and other columns use the
        // statement's encoding.
        byte[] bytes = getBytes(columnIndex);
        return (bytes == null) ? null : new ByteArrayInputStream(bytes);
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        String s = value(columnIndex);
        // Streams the text straight from value, without the column-type handling getString
        // applies.
        return (s == null) ? null : new StringReader(s);
    }

    public String getNString(int columnIndex) throws SQLException {
        // The N variants use the same rules as the plain getters.
        return getString(columnIndex);
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return getCharacterStream(columnIndex);
    }

    /**
     * A text ('X') column holds a file key; the content comes over the statement's connection.
     */
    public Clob getClob(int columnIndex) throws SQLException {
        String key = value(columnIndex);
        // Each call makes a new Clob bound to the connection and key; NULL gives null.
        return (key == null) ? null : new TextColumnValue(statement.getNetConnection(), key);
    }

    /**
     * An object ('O') column holds a file key, as for getClob.
     */
    public Blob getBlob(int columnIndex) throws SQLException {
        String key = value(columnIndex);
        // As with getClob, each call makes a new value object, and NULL gives null.
        return (key == null) ? null : new ObjectColumnValue(statement.getNetConnection(), key);
    }

    /**
     * Gives the class OBResultSetMetaData.getColumnClassName names for the column.
     */
    public Object getObject(int columnIndex) throws SQLException {
        // Checked first so that NULL gives null instead of a primitive default such as 0 or false
        // from the typed getters.
        if (value(columnIndex) == null) {
            return null;
        }
        // A metadata object is built anew on each call and asked for the column's java.sql.Types
        // code.
        switch (new OBResultSetMetaData(statement).getColumnType(columnIndex)) {
        case Types.CLOB:
            return getClob(columnIndex);
        case Types.DATE:
            return getDate(columnIndex);
        case Types.TIME:
            return getTime(columnIndex);
        case Types.TIMESTAMP:
            return getTimestamp(columnIndex);
        case Types.REAL:
            // Primitives are boxed: REAL gives a Float, INTEGER an Integer, BIT a Boolean, BIGINT
            // a Long.
            return getFloat(columnIndex);
        case Types.INTEGER:
            return getInt(columnIndex);
        case Types.DECIMAL:
            return getBigDecimal(columnIndex);
        case Types.BIT:
            return getBoolean(columnIndex);
        case Types.BINARY:
            return getBytes(columnIndex);
        case Types.BIGINT:
            return getLong(columnIndex);
        case Types.BLOB:
            return getBlob(columnIndex);
        default:
            // Any other type code falls back to getString, so its own 'X' and 'S' handling still
            // applies.
            return getString(columnIndex);
        }
    }

    // Getters by name

    /**
     * Matches the column titles, ignoring case.
     */
    public int findColumn(String columnLabel) throws SQLException {
        checkOpen();
        // Scans in column order and returns the first match as a 1-based index, so of two columns
        // with the same title only the first can be reached by name.
        for (int i = 0; i < statement.getColumnCount(); i++) {
            if (columnLabel.equalsIgnoreCase(statement.getColumnName(i))) {
                return i + 1;
            }
        }
        // SQLState 42S22 reports an unknown column.
        throw new SQLException("No column named " + columnLabel, "42S22");
    }

    public String getString(String columnLabel) throws SQLException {
        // Each by-name getter resolves the label first, so an unknown name throws before any value
        // is read and leaves wasNull unchanged.
        return getString(findColumn(columnLabel));
    }

    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        return getDate(findColumn(columnLabel), cal);
    }

    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return getTime(findColumn(columnLabel), cal);
    }

    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return getAsciiStream(findColumn(columnLabel));
    }

    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        return getUnicodeStream(findColumn(columnLabel));
    }

    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return getBinaryStream(findColumn(columnLabel));
    }

    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    public String getNString(String columnLabel) throws SQLException {
        // Like the index forms, the by-name N variants reuse the plain getters.
        return getString(findColumn(columnLabel));
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    public Clob getClob(String columnLabel) throws SQLException {
        return getClob(findColumn(columnLabel));
    }

    public Blob getBlob(String columnLabel) throws SQLException {
        return getBlob(findColumn(columnLabel));
    }

    public Object getObject(String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    // Result set properties

    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        // Each call returns a new metadata object reading through the same statement.
        return new OBResultSetMetaData(statement);
    }

    public Statement getStatement() throws SQLException {
        return statement;
    }

    public SQLWarning getWarnings() throws SQLException {
        // No warnings are ever collected, so this always returns null.
        return null;
    }

    /**
     * No warnings are kept, so there is nothing to clear.
     */
    public void clearWarnings() throws SQLException {
    }

    public int getType() throws SQLException {
        // Type, concurrency, fetch direction and fetch size all belong to the statement and are
        // read from it.
        return statement.getResultSetType();
    }

    public int getConcurrency() throws SQLException {
        return statement.getResultSetConcurrency();
    }

    /**
     * The rows are held by the statement, so a commit does not close them.
     */
    public int getHoldability() throws SQLException {
        return HOLD_CURSORS_OVER_COMMIT;
    }

    public void setFetchDirection(int direction) throws SQLException {
        // Setting fetch direction or size here sets it on the statement.
        statement.setFetchDirection(direction);
    }

    public int getFetchDirection() throws SQLException {
        return statement.getFetchDirection();
    }

    public void setFetchSize(int rows) throws SQLException {
        statement.setFetchSize(rows);
    }

    public int getFetchSize() throws SQLException {
        return statement.getFetchSize();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return ObDriver.unwrap(this, iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Checks only this object's own class and interfaces.
        return iface.isInstance(this);
    }

    // Not supported

    public String getCursorName() throws SQLException {
        // Every method from here to the end throws the exception ObDriver.notSupported builds, so
        // cursor names, type maps, typed getObject, Ref, Array, URL, RowId, NClob and SQLXML are
        // not offered.
        throw ObDriver.notSupported();
    }

    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        throw ObDriver.notSupported();
    }

    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        throw ObDriver.notSupported();
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        throw ObDriver.notSupported();
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        throw ObDriver.notSupported();
    }

    public Ref getRef(int columnIndex) throws SQLException {
        throw ObDriver.notSupported();
    }

    public Ref getRef(String columnLabel) throws SQLException {
        throw ObDriver.notSupported();
    }

    public Array getArray(int columnIndex) throws SQLException {
        throw ObDriver.notSupported();
    }

    public Array getArray(String columnLabel) throws SQLException {
        throw ObDriver.notSupported();
    }

    public URL getURL(int columnIndex) throws SQLException {
        throw ObDriver.notSupported();
    }

    public URL getURL(String columnLabel) throws SQLException {
        throw ObDriver.notSupported();
    }

    public RowId getRowId(int columnIndex) throws SQLException {
        throw ObDriver.notSupported();
    }

    public RowId getRowId(String columnLabel) throws SQLException {
        throw ObDriver.notSupported();
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        throw ObDriver.notSupported();
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        throw ObDriver.notSupported();
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw ObDriver.notSupported();
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw ObDriver.notSupported();
    }

    public boolean rowUpdated() throws SQLException {
        // Change detection is not offered either, as no row here can be changed.
        throw ObDriver.notSupported();
    }

    public boolean rowInserted() throws SQLException {
        throw ObDriver.notSupported();
    }

    public boolean rowDeleted() throws SQLException {
        throw ObDriver.notSupported();
    }

    public void insertRow() throws SQLException {
        // Rows cannot be inserted, deleted, refreshed or edited; the result set is read-only.
        throw ObDriver.notSupported();
    }

    public void deleteRow() throws SQLException {
        throw ObDriver.notSupported();
    }

    public void refreshRow() throws SQLException {
        throw ObDriver.notSupported();
    }

    public void cancelRowUpdates() throws SQLException {
        throw ObDriver.notSupported();
    }

    public void moveToInsertRow() throws SQLException {
        throw ObDriver.notSupported();
    }

    public void moveToCurrentRow() throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateNull(int columnIndex) throws SQLException {
        // Each update method, by index or by label and in every length form, throws before looking
        // at its arguments.
        throw ObDriver.notSupported();
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateNull(String columnLabel) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateByte(String columnLabel, byte x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateShort(String columnLabel, short x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateInt(String columnLabel, int x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateLong(String columnLabel, long x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateFloat(String columnLabel, float x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateDouble(String columnLabel, double x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateString(String columnLabel, String x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateDate(String columnLabel, Date x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateTime(String columnLabel, Time x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateObject(String columnLabel, Object x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateRow() throws SQLException {
        // updateRow throws like the rest, so there is never a pending change to apply.
        throw ObDriver.notSupported();
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateRef(String columnLabel, Ref x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateClob(String columnLabel, Clob x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateArray(String columnLabel, Array x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateNString(int columnIndex, String x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateNString(String columnLabel, String x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateNClob(String columnLabel, NClob x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        // The long-length and no-length stream forms that follow throw the same way.
        throw ObDriver.notSupported();
    }

    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        // Blob, Clob and NClob updates from streams or readers throw as well, down to the last
        // method.
        throw ObDriver.notSupported();
    }

    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateClob(int columnIndex, Reader x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateClob(String columnLabel, Reader x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateNClob(int columnIndex, Reader x) throws SQLException {
        throw ObDriver.notSupported();
    }

    public void updateNClob(String columnLabel, Reader x) throws SQLException {
        throw ObDriver.notSupported();
    }
}
