/*
 * Implements JDBC's Connection over one DatabaseConnection that the constructor opens, building
 * the URL from host, database and application name when none is given. Transaction calls go
 * straight to that network connection: leaving auto-commit marks a transaction pending there, and
 * commit and rollback reach the server only while auto-commit is off. The factories that take a
 * result set type and concurrency build ObStatement, ParameterizedStatement and
 * ObCallableStatement, and the SQL-only ones delegate to them. An ObStatement registers itself in
 * statements when built and unregisters on its own close, and close shuts the network link before
 * closing each statement still listed. Most remaining optional JDBC features return null, do
 * nothing, or throw the driver's not-supported exception.
 */
package com.solsavia.jdbc;

import com.solsavia.net.DatabaseConnection;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Owns one DatabaseConnection, which every statement it creates uses. Statements add themselves to
 * statements so close can close them.
 */
public class ObConnection implements java.sql.Connection {

    /**
     * Null once close has run, so getNetConnection then returns null, while statements built
     * earlier keep the reference they read in their constructors.
     */
    protected DatabaseConnection netConnection;
    protected SQLWarning warnings = null;
    /**
     * Read by isClosed and isValid; close sets it back to false, so a second close skips the
     * statement loop.
     */
    protected boolean open = false;
    protected boolean autoCommit = true;
    protected String catalog = null;
    protected String url;
    /**
     * Starts as REPEATABLE_READ; setTransactionIsolation can only change it to READ_COMMITTED or
     * READ_UNCOMMITTED, and isUncommitted reports the latter.
     */
    protected int isolation = Connection.TRANSACTION_REPEATABLE_READ;
    /**
     * Raw list of registered statements: registerStatement adds to it, while unregisterStatement
     * and close remove from it.
     */
    public ArrayList statements;
    /**
     * Created empty on the first getTypeMap call, so that getter never returns null.
     */
    protected java.util.Map typeMap = null;

    /**
     * A failure in DatabaseConnection.open propagates out of the constructor, so the caller never
     * receives a connection whose link did not open.
     */
    ObConnection(String dbURL, String host, String database, String user,
            String password, String appName) throws SQLException {
        if (dbURL == null) {
            // Only host, database and appName go into a built URL; user and password do not.
            dbURL = ObDriver.buildUrl(host, database, appName);
        }
        url = dbURL;
        // These trace lines go to DriverManager's log writer, if one is set.
        java.sql.DriverManager.println("Connecting to the OpenBase database: " + database + " on host: " + host);
        if (appName != null && !appName.equals("")) {
            java.sql.DriverManager.println("Application Name: " + appName);
        }
        netConnection = DatabaseConnection.open(host, database, user, password, appName, null);
        // open becomes true only after DatabaseConnection.open returns without throwing.
        open = true;
        statements = new ArrayList();
    }

    ObConnection(String dbURL, String host, String database,
            Properties userProps, String appName) throws SQLException {
        // Reads the "user" and "password" keys with get, so an absent key passes null, and a
        // non-String value fails the cast with ClassCastException.
        this(dbURL, host, database, (String) userProps.get("user"),
                (String) userProps.get("password"), appName);
    }

    public boolean isClosed() throws SQLException {
        return !open;
    }

    public boolean isReadOnly() throws SQLException {
        return false;
    }

    public boolean getAutoCommit() throws SQLException {
        return autoCommit;
    }

    /**
     * Only a real change of mode reaches the network connection: turning auto-commit off from on
     * marks a transaction pending, turning it on from off clears that mark, and setting the
     * current value again does nothing. The TRANSACTION_NONE check runs first, so it throws with
     * SQLState 25000 even when nothing would change.
     */
    public synchronized void setAutoCommit(boolean autoCommit) throws SQLException {
        if (isolation == TRANSACTION_NONE) {
            throw new SQLException("Transactions are not allowed because the isolation is TRANSACTION_NONE.", "25000");
        }
        if (!autoCommit) {
            if (this.autoCommit) {
                netConnection.setTransactionPending(true);
                this.autoCommit = false;
            }
        } else if (!this.autoCommit) {
            netConnection.setTransactionPending(false);
            this.autoCommit = true;
        }
    }

    public String getCatalog() throws SQLException {
        return null;
    }

    public void setCatalog(String catalog) throws SQLException {
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return new ObDatabaseMetaData(this);
    }

    /**
     * setReadOnly(false) is accepted silently, since the connection is never read-only; true
     * throws with SQLState 0A000.
     */
    public void setReadOnly(boolean readOnly) throws SQLException {
        if (readOnly) {
            throw new SQLException("OpenBase does not support read-only mode.", "0A000");
        }
    }

    public synchronized int getTransactionIsolation() throws SQLException {
        return isolation;
    }

    // Only READ_COMMITTED and READ_UNCOMMITTED are accepted; other levels are ignored.
    public synchronized void setTransactionIsolation(int level) throws SQLException {
        // Example: on a fresh connection, setTransactionIsolation(TRANSACTION_SERIALIZABLE)
        // changes nothing, and getTransactionIsolation still answers TRANSACTION_REPEATABLE_READ.
        switch (level) {
            case ObConnection.TRANSACTION_READ_COMMITTED:
                isolation = level;
                break;
            case ObConnection.TRANSACTION_READ_UNCOMMITTED:
                isolation = level;
                break;
            default:
                break;
        }
    }

    public SQLWarning getWarnings() throws SQLException {
        return warnings;
    }

    public void clearWarnings() throws SQLException {
        warnings = null;
    }

    /**
     * The network connection is closed before the statements. Each statement is taken out through
     * the iterator before its close runs, so the unregisterStatement call that ObStatement.close
     * makes finds nothing to remove and the iteration stays valid. A repeated close finds
     * netConnection null and open false, and does nothing.
     */
    public synchronized void close() throws SQLException {
        if (netConnection != null) {
            netConnection.close();
            netConnection = null;
        }
        if (open) {
            for (Iterator i = statements.iterator(); i.hasNext();) {
                Statement stmt = (Statement) i.next();
                i.remove();
                stmt.close();
            }
            statements.clear();
            open = false;
        }
    }

    /**
     * commit and rollback do nothing while auto-commit is on.
     */
    public synchronized void commit() throws SQLException {
        if (!autoCommit) {
            netConnection.commit();
        }
    }

    public String nativeSQL(String sql) throws SQLException {
        return sql;
    }

    public synchronized void rollback() throws SQLException {
        if (!autoCommit) {
            netConnection.rollback();
        }
    }

    /**
     * Defaults to a forward-only, read-only result set, as do prepareCall and prepareStatement
     * when given only SQL.
     */
    public java.sql.Statement createStatement() throws SQLException {
        return createStatement(
                ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
    }

    public java.sql.CallableStatement prepareCall(String sql) throws SQLException {
        return prepareCall(sql,
                ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
    }

    public java.sql.PreparedStatement prepareStatement(String sql) throws SQLException {
        return prepareStatement(sql,
                ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
    }

    public synchronized java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return new ObStatement(this, resultSetType, resultSetConcurrency);
    }

    public synchronized PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return new ParameterizedStatement(this, sql, resultSetType, resultSetConcurrency);
    }

    public synchronized CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return new ObCallableStatement(this, sql, resultSetType, resultSetConcurrency);
    }

    /**
     * Hands out the map held in typeMap itself; setTypeMap(null) followed by getTypeMap yields a
     * fresh empty map.
     */
    public synchronized java.util.Map getTypeMap() throws SQLException {
        if (typeMap == null) {
            typeMap = new HashMap();
        }
        return typeMap;
    }

    public synchronized void setTypeMap(java.util.Map map) throws SQLException {
        typeMap = map;
    }

    public void setHoldability(int holdability) throws SQLException {
    }

    public int getHoldability() throws SQLException {
        return 0;
    }

    public Savepoint setSavepoint() throws SQLException {
        return null;
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        return null;
    }

    public void rollback(Savepoint savepoint) throws SQLException {
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    }

    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return null;
    }

    public PreparedStatement prepareStatement(java.lang.String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        return null;
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        return null;
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return null;
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return null;
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return null;
    }

    /**
     * Called by ObStatement.close; removing a statement that is not in the list leaves the list
     * unchanged.
     */
    public void unregisterStatement(Statement statement) {
        statements.remove(statement);
    }

    protected void registerStatement(Statement statement) {
        statements.add(statement);
    }

    /**
     * True only for READ_UNCOMMITTED.
     */
    public boolean isUncommitted() {
        return isolation == Connection.TRANSACTION_READ_UNCOMMITTED;
    }

    public String getUrl() {
        return url;
    }

    public DatabaseConnection getNetConnection() {
        return netConnection;
    }

    // JDBC 4 members

    public Clob createClob() throws SQLException {
        throw ObDriver.notSupported();
    }

    public Blob createBlob() throws SQLException {
        throw ObDriver.notSupported();
    }

    public NClob createNClob() throws SQLException {
        throw ObDriver.notSupported();
    }

    public SQLXML createSQLXML() throws SQLException {
        throw ObDriver.notSupported();
    }

    /**
     * Answers from the open flag; nothing is sent to the server.
     */
    public boolean isValid(int timeout) throws SQLException {
        return !isClosed();
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        throw new SQLClientInfoException();
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        throw new SQLClientInfoException();
    }

    public String getClientInfo(String name) throws SQLException {
        throw ObDriver.notSupported();
    }

    public Properties getClientInfo() throws SQLException {
        throw ObDriver.notSupported();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw ObDriver.notSupported();
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw ObDriver.notSupported();
    }

    /**
     * Like setCatalog, this does nothing.
     */
    public void setSchema(String schema) throws SQLException {
    }

    /**
     * Like getCatalog, always null.
     */
    public String getSchema() throws SQLException {
        return null;
    }

    /**
     * The executor is ignored, and the connection is closed on the calling thread.
     */
    public void abort(Executor executor) throws SQLException {
        close();
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        throw ObDriver.notSupported();
    }

    public int getNetworkTimeout() throws SQLException {
        throw ObDriver.notSupported();
    }

    /**
     * Unwrapping is left to ObDriver.unwrap, while isWrapperFor answers with a plain instance
     * test.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return ObDriver.unwrap(this, iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
