/*
 * Gives the driver a CallableStatement by taking all execution and index-based parameter setting
 * from ParameterizedStatement, and adding only the CallableStatement members that
 * ParameterizedStatement lacks. Every member added here, apart from the constructor, throws the
 * exception that ObDriver.notSupported builds. None of them reads its arguments or changes any
 * state, so a caller can go on using the inherited setters and execute methods after one of these
 * calls has failed. The class holds no fields of its own, and no value can be read back through it
 * by index or by name.
 */
package com.solsavia.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Runs its SQL with its IN parameters exactly as a ParameterizedStatement does. OUT parameters and
 * parameters set by name are not supported.
 */
public class ObCallableStatement extends ParameterizedStatement implements CallableStatement {

    /**
     * Package-private, so only code in com.solsavia.jdbc can create an instance. All four
     * arguments go unchanged to the ParameterizedStatement constructor, and this class keeps none
     * of them itself.
     */
    ObCallableStatement(ObConnection connection, String sql, int resultSetType, int resultSetConcurrency) {
        // Any check or storage of the result set type and concurrency happens in the parent;
        // nothing here narrows them.
        super(connection, sql, resultSetType, resultSetConcurrency);
    }

    // ------------------------------------------------------------------
    // OUT parameters

    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException { throw ObDriver.notSupported(); }
    /**
     * Registering an OUT parameter by index fails for every type code, scale and type name,
     * ordinary ones such as Types.INTEGER included. The return slot of a call such as {? = call
     * f(?)} therefore cannot be bound, and the statement is left exactly as it was before the
     * call.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException { throw ObDriver.notSupported(); }
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException { throw ObDriver.notSupported(); }
    /**
     * The name is never looked up, so a null, unknown or valid name gets the same exception as the
     * index overloads give.
     */
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException { throw ObDriver.notSupported(); }
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException { throw ObDriver.notSupported(); }
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException { throw ObDriver.notSupported(); }
    /**
     * No getter here can succeed, so there is never a last read value to test. A caller that
     * catches a getter's exception and then asks wasNull gets a second exception rather than a
     * false answer.
     */
    public boolean wasNull() throws SQLException { throw ObDriver.notSupported(); }

    /**
     * Index getters check neither the index nor whether the statement is open. getString(0),
     * getString(1) and getString(99) all end in the same not-supported exception, so the exception
     * says nothing about whether an index was valid.
     */
    public String getString(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    public boolean getBoolean(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    public byte getByte(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    public short getShort(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    public int getInt(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    public long getLong(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    public float getFloat(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    public double getDouble(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    /**
     * The scale argument is never applied; any scale, negative or not, gives the same exception as
     * the one-argument form below.
     */
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException { throw ObDriver.notSupported(); }
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    public byte[] getBytes(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    public Date getDate(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    /**
     * The Calendar overloads of getDate, getTime and getTimestamp never touch cal, so a null
     * Calendar raises no NullPointerException, only the same not-supported exception.
     */
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException { throw ObDriver.notSupported(); }
    public Time getTime(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException { throw ObDriver.notSupported(); }
    public Timestamp getTimestamp(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException { throw ObDriver.notSupported(); }
    public Object getObject(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    /**
     * The type map is never consulted, so its entries have no effect on the outcome.
     */
    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException { throw ObDriver.notSupported(); }
    /**
     * The generic form never returns, so no conversion to type is attempted and a null Class
     * argument is not dereferenced.
     */
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException { throw ObDriver.notSupported(); }
    public Ref getRef(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    public Blob getBlob(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    public Clob getClob(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    /**
     * The LOB and stream getters open no Blob, Clob, NClob or Reader, so the caller has nothing to
     * close after the exception.
     */
    public NClob getNClob(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    public Array getArray(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    public URL getURL(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    public RowId getRowId(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    public SQLXML getSQLXML(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    public String getNString(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    public Reader getNCharacterStream(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }
    public Reader getCharacterStream(int parameterIndex) throws SQLException { throw ObDriver.notSupported(); }

    /**
     * Name getters mirror the index getters one for one. parameterName is never parsed or matched
     * against the SQL, so spelling, case and null make no difference to the result.
     */
    public String getString(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public boolean getBoolean(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public byte getByte(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public short getShort(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public int getInt(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public long getLong(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public float getFloat(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public double getDouble(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public BigDecimal getBigDecimal(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public byte[] getBytes(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public Date getDate(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public Date getDate(String parameterName, Calendar cal) throws SQLException { throw ObDriver.notSupported(); }
    public Time getTime(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public Time getTime(String parameterName, Calendar cal) throws SQLException { throw ObDriver.notSupported(); }
    public Timestamp getTimestamp(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException { throw ObDriver.notSupported(); }
    public Object getObject(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException { throw ObDriver.notSupported(); }
    /**
     * As with the index form, the Class argument is unused.
     */
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException { throw ObDriver.notSupported(); }
    public Ref getRef(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public Blob getBlob(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public Clob getClob(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public NClob getNClob(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public Array getArray(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public URL getURL(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public RowId getRowId(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public SQLXML getSQLXML(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public String getNString(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public Reader getNCharacterStream(String parameterName) throws SQLException { throw ObDriver.notSupported(); }
    public Reader getCharacterStream(String parameterName) throws SQLException { throw ObDriver.notSupported(); }

    // ------------------------------------------------------------------
    // Parameters set by name

    public void setNull(String parameterName, int sqlType) throws SQLException { throw ObDriver.notSupported(); }
    /**
     * Setting by name throws for every type, but the index-based setters are not overridden here.
     * Because this class is not abstract and defines no index setter, those come from the parent
     * chain: setInt(1, 42) runs the parent's code, while setInt("id", 42) throws. To bind a value,
     * callers must use the position of the ? marker.
     */
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException { throw ObDriver.notSupported(); }
    public void setBoolean(String parameterName, boolean x) throws SQLException { throw ObDriver.notSupported(); }
    public void setByte(String parameterName, byte x) throws SQLException { throw ObDriver.notSupported(); }
    public void setShort(String parameterName, short x) throws SQLException { throw ObDriver.notSupported(); }
    public void setInt(String parameterName, int x) throws SQLException { throw ObDriver.notSupported(); }
    public void setLong(String parameterName, long x) throws SQLException { throw ObDriver.notSupported(); }
    public void setFloat(String parameterName, float x) throws SQLException { throw ObDriver.notSupported(); }
    public void setDouble(String parameterName, double x) throws SQLException { throw ObDriver.notSupported(); }
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException { throw ObDriver.notSupported(); }
    /**
     * The value is not passed on, so no marker's value changes because of this call.
     */
    public void setString(String parameterName, String x) throws SQLException { throw ObDriver.notSupported(); }
    public void setNString(String parameterName, String value) throws SQLException { throw ObDriver.notSupported(); }
    public void setBytes(String parameterName, byte[] x) throws SQLException { throw ObDriver.notSupported(); }
    public void setDate(String parameterName, Date x) throws SQLException { throw ObDriver.notSupported(); }
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException { throw ObDriver.notSupported(); }
    public void setTime(String parameterName, Time x) throws SQLException { throw ObDriver.notSupported(); }
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException { throw ObDriver.notSupported(); }
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException { throw ObDriver.notSupported(); }
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException { throw ObDriver.notSupported(); }
    /**
     * No setObject overload inspects x, targetSqlType or scale, so an unusual type code fails no
     * differently from a common one.
     */
    public void setObject(String parameterName, Object x) throws SQLException { throw ObDriver.notSupported(); }
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException { throw ObDriver.notSupported(); }
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException { throw ObDriver.notSupported(); }
    public void setURL(String parameterName, URL val) throws SQLException { throw ObDriver.notSupported(); }
    public void setRowId(String parameterName, RowId x) throws SQLException { throw ObDriver.notSupported(); }
    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException { throw ObDriver.notSupported(); }
    public void setBlob(String parameterName, Blob x) throws SQLException { throw ObDriver.notSupported(); }
    /**
     * Stream and LOB setters never read from or close the InputStream or Reader passed in. The
     * caller still owns it and must close it after the exception.
     */
    public void setBlob(String parameterName, InputStream inputStream) throws SQLException { throw ObDriver.notSupported(); }
    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException { throw ObDriver.notSupported(); }
    public void setClob(String parameterName, Clob x) throws SQLException { throw ObDriver.notSupported(); }
    public void setClob(String parameterName, Reader reader) throws SQLException { throw ObDriver.notSupported(); }
    public void setClob(String parameterName, Reader reader, long length) throws SQLException { throw ObDriver.notSupported(); }
    public void setNClob(String parameterName, NClob value) throws SQLException { throw ObDriver.notSupported(); }
    public void setNClob(String parameterName, Reader reader) throws SQLException { throw ObDriver.notSupported(); }
    public void setNClob(String parameterName, Reader reader, long length) throws SQLException { throw ObDriver.notSupported(); }
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException { throw ObDriver.notSupported(); }
    /**
     * The int and long length overloads behave alike. The length is never checked, so a zero or
     * negative length fails with the same exception.
     */
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException { throw ObDriver.notSupported(); }
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException { throw ObDriver.notSupported(); }
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException { throw ObDriver.notSupported(); }
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException { throw ObDriver.notSupported(); }
    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException { throw ObDriver.notSupported(); }
    public void setCharacterStream(String parameterName, Reader reader) throws SQLException { throw ObDriver.notSupported(); }
    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException { throw ObDriver.notSupported(); }
    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException { throw ObDriver.notSupported(); }
    /**
     * Like every by-name setter above, the NCharacterStream forms leave the value stream
     * untouched.
     */
    public void setNCharacterStream(String parameterName, Reader value) throws SQLException { throw ObDriver.notSupported(); }
    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException { throw ObDriver.notSupported(); }
}
