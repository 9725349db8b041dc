package com.solsavia.jdbc;

import com.solsavia.net.DatabaseConnection;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The connection object for a JDBC connection.
 */
public class OpenBaseConnection implements Connection {

    /** The low-level server connection. */
    protected DatabaseConnection netConnection;

    /** Warnings as a result of this connection. */
    protected SQLWarning warnings = null;

    /** True if this connection is open; false otherwise. */
    protected boolean open = false;

    /** True if this connection is auto-commit. */
    protected boolean autoCommit = true;

    /** Connected catalog name, which is always null. */
    protected String catalog = null;

    /** The URL for this connection. */
    protected String url;

    /** The transaction isolation level.  The default is repeatable read. */
    protected int transactionIsolation = TRANSACTION_REPEATABLE_READ;

    /** List of statements retrieved from this connection.  Used for clean-up. */
    public ArrayList statements;

    /** The type map for this connection. */
    protected Map typeMap = null;

    /**
     * Create a connection to the indicated host and database.
     *
     * @param url the URL of this connection, or null to build it from the
     *            host, database and application name
     * @param host the host to which the connection will be established
     * @param database the name of the database to use
     * @param user the user name
     * @param password the user's password
     * @param applicationName the name of the application for logging
     * @throws SQLException if an error occurs
     */
    OpenBaseConnection(String url, String host, String database,
						     String user, String password, String applicationName) throws SQLException {
			// A caller-supplied URL is kept as given. Only a null one is built from the host,
			// database and application name.
			if (url == null) {
				url = ObDriver.buildUrl(host, database,
				    applicationName);
			}
			// The stored URL is never null afterwards, unless ObDriver.buildUrl itself returns
			// null.
			this.url = url;

			// DriverManager.println writes only when a log writer has been set on DriverManager.
			DriverManager.println("Connecting to the OpenBase database: " + database + " on host: " + host);
			// A null or empty application name is not logged.
			if (applicationName != null && !applicationName.equals("")) {
				DriverManager.println("Application Name: " + applicationName);
			}

			/* Create the connection. */
			netConnection = DatabaseConnection.openConnection(host, database, user, password,
			    applicationName, null);

			/* The connection is open. */
			open = true;

			/* The list that will hold the statements. */
			statements = new ArrayList();
    }


    /**
     * Create a connection to the indicated host and database, taking the
     * user name and password from a Properties object.
     *
     * @param url the URL of this connection, or null to build it from the
     *            host, database and application name
     * @param host the host to which the connection will be established
     * @param database the name of the database to use
     * @param properties a Property object containing the user name and password
     * @param applicationName the name of the application for logging
     * @throws SQLException if an error occurs
     */
    OpenBaseConnection(String url, String host, String database,
						     Properties properties, String applicationName) throws SQLException {

			/* Redirect. */
			this(url, host, database, (String) properties.get("user"),
			    (String) properties.get("password"), applicationName);
    }


    /**
     * Determine if this connection is closed.
     *
     * @return the boolean value true if the connection has been closed;
     *         false otherwise
     */
    public boolean isClosed() throws SQLException {
			/* Return the reversed boolean flag. */
			return (!open);
    }


    /**
     * Determine if this connection is read only.
     *
     * @return the boolean value true if the connection is read only;
     *         false otherwise
     */
    public boolean isReadOnly() throws SQLException {
			// This always reports false, in line with setReadOnly rejecting true.
			return (false);
    }


    /**
     * Get the auto-commit state.
     *
     * @return the boolean value of the auto-commit flag
     */
    public boolean getAutoCommit() throws SQLException {
			// This reflects only the local flag. The network connection is told of a change in
			// setAutoCommit.
			return (autoCommit);
    }


    /**
     * Set the auto-commit state.
     *
     * @param autoCommit the new state of the auto-commit flag
     * @throws SQLException when the transaction isolation is TRANSACTION_NONE
     */
    synchronized public void setAutoCommit(boolean autoCommit)
			throws SQLException {
			/*
			 * If transactions are disabled this is meaningless, so throw an
			 * exception.
			 */
			if (transactionIsolation == TRANSACTION_NONE) {
				// SQLState class 25 is the standard "invalid transaction state". The check runs
				// before any state change, so a rejected call leaves auto-commit as it was.
				throw new SQLException(
				    "Transactions are not allowed because " +
				    "the isolation is TRANSACTION_NONE.", "25000");
			}

			/* If auto-commit is being turned off. */
			if (!autoCommit) {
				/* If the previous state of auto-commit was enabled. */
				if (this.autoCommit) {
					/*
					 * Tell the transaction context that we need a transaction to
					 * be started.
					 */
					netConnection.setNeedsTransactionStart(true);

					/* Turn auto-commit off. */
					this.autoCommit = autoCommit;
				}
			} else {
				/*
				 * Auto-commit is being turned on.  If it is already on, then
				 * there is nothing to do.
				 */
				if (!this.autoCommit) {
					/*
					 * Tell the transaction context that we do not need a
					 * transaction to be started.
					 */
					netConnection.setNeedsTransactionStart(false);
					// The flag changes only after the network connection has been told. If
					// setNeedsTransactionStart throws, the previous auto-commit state is kept.
					// Calls that do not change the state never reach the network connection.
					this.autoCommit = autoCommit;

				}
			}
    }


    /**
     * Get the catalog name for this connection.
     *
     * @return the catalog name
     */
    public String getCatalog() throws SQLException {
			// This always returns null, whatever was passed to setCatalog.
			return (null);
    }


    /**
     * Set the catalog name.  This is ignored.
     *
     * @param catalog the catalog name
     */
    public void setCatalog(String catalog) throws SQLException {
			// The catalog argument is ignored, including null.
			return;
    }


    /**
     * Get the DatabaseMetaData object for this connection.
     *
     * @return the DatabaseMetaData object
     */
    public DatabaseMetaData getMetaData() throws SQLException {
			/* Create the DatabaseMetaData object. */
			return (new MetaData(this));
    }


    /**
     * Set the read-only state.
     *
     * @param readOnly the new state of the read-only flag
     * @throws SQLException when read-only mode is requested
     */
    public void setReadOnly(boolean readOnly) throws SQLException {
			if (readOnly) {
				// SQLState 0A000 is the standard "feature not supported". Passing false is
				// accepted and has no effect.
				throw new SQLException("OpenBase does not support " +
				    "read-only mode.", "0A000");
			}
    }


    /**
     * Get the transaction isolation level.
     *
     * @return the transaction isolation level
     */
    synchronized public int getTransactionIsolation() throws SQLException {
			// This is repeatable read until setTransactionIsolation stores another level.
			return (transactionIsolation);
    }


    /**
     * Set the transaction isolation level.
     *
     * @param level the transaction isolation level
     */
    synchronized public void setTransactionIsolation(int level) throws SQLException {
			/* Determine which level is being set. */
			switch (level) {
				/* Each of these modes is accepted. */
				case TRANSACTION_READ_UNCOMMITTED:
				// Only read uncommitted and read committed are stored. Once either is set, this
				// method cannot return the level to the repeatable read default.
				case TRANSACTION_READ_COMMITTED:
					// The new level is kept locally, and the network connection is not informed
					// here.
					this.transactionIsolation = level;
					break;

				// The request is ignored, so setAutoCommit's TRANSACTION_NONE check sees the
				// earlier level.
				case TRANSACTION_NONE:
					/* Mode not supported. */
					break;

				// The request is ignored even though this is the default level. The current level
				// stays as it is.
				case TRANSACTION_REPEATABLE_READ:
					/* Mode not supported. */
					break;

				// The request is ignored, and the current level stays as it is.
				case TRANSACTION_SERIALIZABLE:
					/* Mode not supported. */
					break;

				// Unknown level values are dropped without an exception, and the current level is
				// kept.
				default:
					/*
					 * This is an invalid mode, ignore this.
					 */
					return;
			}
    }


    /**
     * Get the first warning reported by calls on this object.
     *
     * @return the first SQLWarning or null
     */
    public SQLWarning getWarnings() throws SQLException {
			// This is null when no warning is held.
			return (this.warnings);
    }


    /**
     * Clear all warnings reported for this object.
     */
    public void clearWarnings() throws SQLException {
			// After this call, getWarnings returns null.
			this.warnings = null;
    }


    /**
     * Release this connection's JDBC and low level resources immediately
     * instead of waiting for them to be automatically released.
     */
    synchronized public void close() throws SQLException {
			/* If there is a network connection. */
			if (netConnection != null) {
				/* Close the network connection. */
				netConnection.close();

				/* There is no network connection. */
				netConnection = null;
			}

			/* If the connection is open. */
			if (open) {
				// Each statement is taken out of the list through the iterator before it is
				// closed. A removeStatement call made while that statement closes then finds
				// nothing to remove and does not change the list behind the iterator. If a
				// statement's close throws, open stays true and the statements not yet reached
				// stay listed, so a later close call retries them. The network connection is
				// already null by then and is not closed twice.
				Statement statement;

				/* Get a list iterator to the list of statements. */
				Iterator iterator = statements.iterator();

				/* While there are statements. */
				while (iterator.hasNext()) {
					/* Get the next statement from the list. */
					statement = (Statement) iterator.next();

					/* Remove the statement from the list before closing it. */
					iterator.remove();

					/* Close the statement. */
					statement.close();
				}

				/* Clear the list of statements. */
				statements.clear();

				/* Mark this connection as closed. */
				open = false;
			}
    }


    /**
     * Commit the current transaction and release any database locks.
     * Does nothing when auto-commit is on.
     *
     * @throws SQLException when the commit fails
     */
    synchronized public void commit() throws SQLException {
			/* If auto-commit is off. */
			if (autoCommit == false) {
				/* Commit this transaction. */
				netConnection.commitTransaction();
			}
    }


    /**
     * Get a string that is the equivalent of the input string in a native
     * call. The driver returns the input string.
     *
     * @param sql the string containing the SQL code
     * @return the native equivalent of the SQL code (just the input)
     */
    public String nativeSQL(String sql) throws SQLException {
			// No escape processing is done, so the SQL text comes back unchanged.
			return (sql);
    }


    /**
     * Rollback the current transaction and restore the previous state.
     * Does nothing when auto-commit is on.
     *
     * @throws SQLException when the rollback fails
     */
    synchronized public void rollback() throws SQLException {
			/* If auto-commit is turned off. */
			if (autoCommit == false) {
				/* Rollback this transaction. */
				netConnection.rollbackTransaction();
			}
    }


    /**
     * Creates a Statement object for sending SQL statements to the database.
     * This has a non-scrollable, non-updateable result set.
     *
     * @return the new Statement object
     */
    public Statement createStatement() throws SQLException {
			/* Redirect. */
			return (createStatement(ResultSet.TYPE_FORWARD_ONLY,
			    ResultSet.CONCUR_READ_ONLY));
    }


    /**
     * Creates a CallableStatement object for calling database stored procedures.
     * The CallableStatement object returns a non-scrollable, non-updateable
     * set of results.
     *
     * @param sql the string containing the SQL code
     * @return the new CallableStatement object
     */
    public CallableStatement prepareCall(String sql) throws SQLException {
			/* Redirect. */
			return (prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY,
			    ResultSet.CONCUR_READ_ONLY));
    }


    /**
     * Creates a PreparedStatement object for sending parameterized SQL
     * statements to the database.
     *
     * @param sql the string containing the SQL code
     * @return the new PreparedStatement object
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {
			/* Redirect. */
			return (prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
			    ResultSet.CONCUR_READ_ONLY));
    }


    /**
     * Creates a Statement object for sending SQL statements to the database
     * that will return result sets with the specified type and concurrency.
     *
     * @param resultSetType the result set type
     * @param resultSetConcurrency the result set concurrency
     * @return the new Statement object
     */
    synchronized public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
			// The type and concurrency are passed to ObStatement unchecked.
			return (new ObStatement(this, resultSetType, resultSetConcurrency));
    }


    /**
     * Creates a PreparedStatement object for sending parameterized SQL
     * statements to the database that will return result sets with the
     * specified type and concurrency.
     *
     * @param sql the string containing the SQL code
     * @param resultSetType the result set type
     * @param resultSetConcurrency the result set concurrency
     * @return the new PreparedStatement object
     */
    synchronized public PreparedStatement prepareStatement(String sql, int resultSetType,
	    int resultSetConcurrency) throws SQLException {
			/* Create the prepared statement and return it . */
			return (new OpenBasePreparedStatement(this, sql,
			    resultSetType, resultSetConcurrency));
    }


    /**
     * Creates a CallableStatement object for calling database stored procedures
     * that will return result sets with the specified type and concurrency.
     *
     * @param sql the string containing the SQL code
     * @param resultSetType the result set type
     * @param resultSetConcurrency the result set concurrency
     * @return the new CallableStatement object
     */
    synchronized public CallableStatement prepareCall(String sql, int resultSetType,
	    int resultSetConcurrency) throws SQLException {
			// The type and concurrency are passed to CallableStatementImpl unchecked.
			return (new CallableStatementImpl(this, sql,
			    resultSetType, resultSetConcurrency));
    }


    /**
     * Get the mapping of custom data types for this connection.
     *
     * @return a Map object with the custom data types
     */
    synchronized public Map getTypeMap() throws SQLException {
			// The map is created on first request. The stored instance itself is returned, so
			// changes a caller makes to it are seen by later calls.
			if (typeMap == null) {
				// A HashMap is used so the lazily created map accepts entries straight away.
				typeMap = new HashMap();
			}
			// The same instance is returned on every call until setTypeMap replaces it.
			return (typeMap);
    }


    /**
     * Set custom data type mapping for this connection.
     *
     * @param map a Map object with the custom data types
     */
    synchronized public void setTypeMap(Map map) throws SQLException {
			// The map is stored as given. A null here makes the next getTypeMap call create a
			// fresh empty map.
			typeMap = map;
    }


    /* JDBC 3.0 methods. */

    /**
     * Set the holdability of this connection's ResultSet objects.  This is
     * ignored.
     *
     * @param holdability a ResultSet holdability constant
     */
    public void setHoldability(int holdability) throws SQLException {
    }


    /**
     * Get the holdability of ResultSet objects created for this connection.
     *
     * @return always 0
     */
    public int getHoldability() throws SQLException {
			// Zero matches neither ResultSet.HOLD_CURSORS_OVER_COMMIT nor
			// ResultSet.CLOSE_CURSORS_AT_COMMIT.
			return (0);
    }


    /**
     * Set a Savepoint on this connection.  Not supported.
     *
     * @return always null
     */
    public Savepoint setSavepoint() throws SQLException {
			// No savepoint is created. Callers receive null and must not pass it on expecting a
			// rollback target.
			return (null);
    }


    /**
     * Set a Savepoint with a name on this connection.  Not supported.
     *
     * @param name the name of the Savepoint
     * @return always null
     */
    public Savepoint setSavepoint(String name) throws SQLException {
	// The name is ignored and no savepoint is created, so callers get null.
	return null;
    }


    /**
     * Revert this connection to the named Savepoint.  This is ignored.
     *
     * @param savepoint a Savepoint object
     */
    public void rollback(Savepoint savepoint) throws SQLException {
    }


    /**
     * Remove the named Savepoint from this connection.  This is ignored.
     *
     * @param savepoint a Savepoint object
     */
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    }


    /**
     * Construct a SQL Statement object with holdability.  Not supported.
     *
     * @return always null
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
     throws SQLException {
	// Callers get null rather than a Statement, and must check for it before use.
	return null;
    }

    /**
     * Construct a SQL PreparedStatement object with holdability.  Not
     * supported.
     *
     * @return always null
     */
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
	    int resultSetHoldability) throws SQLException {
	// Holdability is not handled here, and callers get null instead of a PreparedStatement.
	return null;
    }

    /**
     * Construct a SQL CallableStatement object with holdability.  Not
     * supported.
     *
     * @return always null
     */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
	    int resultSetHoldability) throws SQLException {
	// Holdability is not handled here, and callers get null instead of a CallableStatement.
	return null;
    }

    /**
     * The generated-keys variant returns null rather than a statement.
     */
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
	return null;
    }

    /**
     * The column-index variant returns null rather than a statement.
     */
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
	return null;
    }

    /**
     * The column-name variant returns null rather than a statement.
     */
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
	return null;
    }

    /**
     * Remove a statement that was closed.
     *
     * @param statement the statement to remove.
     */
    public void removeStatement(Statement statement) {
			/* Remove the statement from the list. */
			statements.remove(statement);
    }


    /**
     * Add a statement to the list of statements which are open.
     *
     * @param statement the statement to add to the list.
     */
    protected void addStatement(Statement statement) {
			/* Add the statement into the list of statements. */
			statements.add(statement);
    }


    /**
     * Determine if the transaction isolation mode is read uncommitted.
     *
     * @return the boolean value true if the transaction isolation mode is
     *         read uncommitted; false otherwise
     */
    public boolean isReadUncommitted() {
			// This is false at the default repeatable read level. It becomes true only after
			// setTransactionIsolation(TRANSACTION_READ_UNCOMMITTED).
			return (transactionIsolation == TRANSACTION_READ_UNCOMMITTED);
    }


    // -------------------------- Internal use methods --------------------------

    /**
     * Get the URL of this connection.
     *
     * @return the URL of this connection
     */
    public String getUrl() {
			// This is either the URL given to the constructor or the one built from host, database
			// and application name.
			return (url);
    }


    /**
     * Get the DatabaseConnection for this connection.
     *
     * @return the connection
     */
    public DatabaseConnection getNetConnection() {
			// This is null once close has run.
			return (netConnection);
    }

		
}
