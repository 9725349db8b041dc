/*
 * Client side of a session with a database server. It finds the server's port, connects, asks
 * whether a new connection is accepted, logs in and reads the text encoding, then sends SQL
 * commands as key-value requests and reads their replies. When retry is allowed, connecting loops
 * until it succeeds, falling back to a secondary host named by the server and waiting five seconds
 * between rounds. Statement results arrive in chunks: executeStatement reads the first, and when
 * more follow, a worker thread keeps fetching while readers wait on dataLock. The object's monitor
 * and the statement field hold commit, rollback and blob requests back until a running statement
 * is done.
 */
package com.solsavia.net;

import com.solsavia.jdbc.ObConnection;
import com.solsavia.jdbc.ObStatement;
import com.solsavia.util.OB_EncodingUtilities;
import com.solsavia.util.OB_Vector;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DatabaseConnection extends OB_Connection implements Runnable {
	/**
	 * Added to a server date value in toEpochMillis, so a value of 0 maps to 978307200000 ms.
	 */
	public static final long EPOCH_OFFSET_MS = 978307200000L;
	public static final long MILLIS_PER_SECOND = 1000L;
	public static final long RETRY_DELAY_MS = 5000L;
	public static final long DEFAULT_TIMEOUT_MS = 60000L;
	protected static final int STATE_IDLE = 1;
	protected static final int ERROR_USER_LIMIT = 2;
	protected static final int STATE_ACTIVE = 3;
	protected static final int STATE_BUSY = 4;
	protected static final int ERROR_LOGIN_INVALID = 6;
	protected static final int ENCODING_NON_LOSSY = 7;
	protected static final int ERROR_ENCODING_MISSING = 16;
	protected static final int ERROR_ENCODING_NOT_SENT = 17;
	/**
	 * These are static, so every connection shares them, and they hold what the most recent
	 * successful register call parsed.
	 */
	public static int majorVersion;
	public static int minorVersion;
	public static String serverVersion;
	protected String javaEncoding;
	protected int databaseEncodingType;
	protected String databaseName;
	protected String loginName;
	protected String password;
	protected String softwareCode;
	/**
	 * Set by sendCommand to a byte[] when binaryCommand is true, and otherwise to the object
	 * passed in, which executeStatement casts to OB_Vector.
	 */
	private Object command;
	protected boolean binaryCommand = true;
	/**
	 * When true, the next update statement first sends a START TRANSACTION request, and
	 * executeStatement then clears this flag and sets inTransaction; commit and rollback set it
	 * again.
	 */
	protected boolean transactionPending = false;
	protected boolean inTransaction = false;
	/**
	 * Milliseconds that executeStatement keeps retrying a lost connection; 0 means it retries with
	 * no limit.
	 */
	protected long timeout = 0;
	/**
	 * Monitor shared by the chunk fetcher and whoever reads the statement's rows; executeStatement
	 * makes a new one for each result, and fetchNextChunk replaces it with each chunk array as it
	 * arrives.
	 */
	protected Object dataLock;
	protected Thread worker;
	protected BlobConnection blobConnection;
	/**
	 * Non-null while a statement runs or its rows are still being fetched; commit and rollback
	 * wait until it is null.
	 */
	protected ObStatement statement;
	/**
	 * Set only by checkCanConnect, from whether the server named a secondary host and database;
	 * when false, connection failures are thrown instead of retried.
	 */
	protected boolean retryable = false;
	protected boolean secondaryConnected = false;
	protected boolean usePrimaryHost = true;
	protected String secondaryHost;
	protected String secondaryDatabase;

	protected DatabaseConnection(String host, String databaseName, String loginName, String password, String softwareCode, OB_Openinfo openinfo) throws SQLException {
		super(host, "database server", 4096, 4096);

		// Null credentials become empty strings, so register always sends a value for them.
		if (loginName == null) {
			loginName = "";
		}
		if (password == null) {
			password = "";
		}
		this.loginName = loginName;
		this.password = password;
		this.databaseName = databaseName;
		this.softwareCode = softwareCode;
		this.statement = null;
		this.timeout = DEFAULT_TIMEOUT_MS;
		connectWithRetry(openinfo);
	}

	public static DatabaseConnection open(String host, String databaseName, String loginName, String password, String softwareCode, OB_Openinfo openinfo) throws SQLException {
		return new DatabaseConnection(host, databaseName, loginName, password, softwareCode, openinfo);
	}

	/**
	 * Returns the port directly when the name is '#' followed by a number, so '#5000' gives 5000;
	 * otherwise, or when the number does not parse (as with '#abc'), it asks the openinfo service
	 * for the port of that database name.
	 */
	public static int lookupPortNumber(String host, String databaseName, OB_Openinfo openinfo) throws SQLException {
            OB_Openinfo ob_oi = openinfo;
            DriverManager.println("[OB_Database] Getting port number for database '" + databaseName + "' on host " + host);
            int portNumber = -1;

            if (databaseName != null && databaseName.startsWith("#")) {
                try {
                    // If database name starts with #, it specifies the port directly.
                    portNumber = Integer.parseInt(databaseName.substring(1));

                } catch (Exception e) {
                    DriverManager.println("[OB_Database] Can not find the database's portNumber from the JDBC URL. Trying to find a database with that name instead...");
                }
            }

            // A parsed -1, as from '#-1', counts as not given and also leads to a lookup.
            if (portNumber == -1) {
                // The port number was not given in the database name, so look it up
                if (openinfo == null) {
                    // A temporary openinfo made here is closed in the finally block, while one
                    // passed in by the caller is left open.
                    ob_oi = OB_Openinfo.createOB_Openinfo(host, null);
                }

                try {
                    portNumber = Integer.parseInt(ob_oi.getPortNumber(host, databaseName));
                } finally {
                    if (openinfo == null) {
                        ob_oi.close();
                    }
                }
                
            }
            return portNumber;
	}

	protected void connect() throws SQLException {
            connectWithRetry(null);
	}

	/**
	 * Each round tries the primary again: look up the port, connect, set up the private
	 * connection, then ask whether a new connection is accepted, and only after a yes register and
	 * fetch the encoding. A no or an SQLException moves on to the secondary when canRetry is true
	 * and is thrown otherwise; a failed secondary attempt waits RETRY_DELAY_MS, so the loop ends
	 * only on success or a thrown error.
	 */
	protected void connectWithRetry(OB_Openinfo openinfo) throws SQLException {
            boolean retry = true;
            boolean trySecondary;

            while (retry) {
                trySecondary = false;

                try {
                    this.portNumber = lookupPortNumber(getHost(), getDatabaseName(), openinfo);
                    DriverManager.println("[OB_Database] Trying to connect to database '" + getDatabaseName() + "' on host " + getHost() + " on port " + this.portNumber);
                    super.connectPort(this.portNumber);
                    // Its reply may set the stream key, so it runs before the can-connect check
                    // and login on both the primary and the secondary path.
                    openPrivateConnection();
                    // Passing true lets the first yes/no answer record the secondary host and
                    // database and set canRetry.
                    if (checkCanConnect(true)) {

                        DriverManager.println("[OB_Database] Successfully connected to " + getDatabaseName() + " on host " + getHost());
                        register();
                        fetchEncoding();
                        retry = false;
                        this.usePrimaryHost = true;
                    } else {
                        DriverManager.println("[OB_Database] Database " + getDatabaseName() + " on host " + getHost() + " is currently busy and does not accept new connections");
                        if (!canRetry()) {
                            throw new SQLException(getErrorMessage(communicationErrorCode), "08006", communicationErrorCode);
                        }
                        trySecondary = true;
                    }

                } catch (SQLException e) {
                    if (canRetry()) {
                        trySecondary = true;
                    } else {
                        throw e;
                    }
                }

                if (trySecondary) {
                    // Fall back to the secondary database, waiting before the next attempt if that fails
                    try {
                        if (!connectSecondary(openinfo)) {
                            sleepMillis(DatabaseConnection.RETRY_DELAY_MS);
                        } else {
                            retry = false;
                        }
                    } catch (SQLException e) {
                        sleepMillis(DatabaseConnection.RETRY_DELAY_MS);
                    }
                }
            }
	}

	/**
	 * An interrupt ends the sleep early; its stack trace is printed and the interrupt is not
	 * passed on.
	 */
	private void sleepMillis(long millis) {
		try {
			DriverManager.println("[OB_Database] Going to sleep for " + millis + " milliscs...");
			Thread.sleep(millis);
			DriverManager.println("[OB_Database] Woke up from sleep");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	protected boolean reconnectSecondary() throws SQLException {
		return connectSecondary(null);
	}

	/**
	 * Returns false when the secondary answers no, and true after registering there; lookup and
	 * connection failures reach the caller as SQLException. The alternate-connection request is
	 * sent after register, and the encoding is fetched last.
	 */
	protected boolean connectSecondary(OB_Openinfo openinfo) throws SQLException {
		boolean result = false;
		DriverManager.println("[OB_Database] Trying to connect to secondary database '" + getSecondaryDatabase() + "' on secondary host " + getSecondaryHost());
		this.portNumber = lookupPortNumber(getSecondaryHost(), getSecondaryDatabase(), openinfo);
		DriverManager.println("[OB_Database] Trying to connect to secondary database on port " + this.portNumber);
		super.connect(getSecondaryHost(), this.portNumber);
		openPrivateConnection();
		if (checkCanConnect(false)) {
			DriverManager.println("[OB_Database] Successfully connected to secondary database " + getSecondaryDatabase() + " on secondary host " + getSecondaryHost());
			register();
			useAlternateConnection();
			fetchEncoding();
			this.usePrimaryHost = false;
			result = true;
		} else {
			DriverManager.println("[OB_Database] Database " + getSecondaryDatabase() + " on secondary host " + getSecondaryHost() + " is currently busy and does not accept new connections");
		}
		return result;
	}

	protected void reconnectAfterFailure() throws SQLException {
		DriverManager.println("[OB_Database] *** Try to reconnect After connection failure ***");

		connect();
	}

	/**
	 * Returns false only when the server answers NO; a missing or other answer counts as
	 * permission. The secondary host and database from the first YES or NO reply are stored only
	 * once, and only when mightSwitch is true.
	 */
	private boolean checkCanConnect(boolean mightSwitch) throws SQLException {
		boolean result = true;
		try {
			sendDictionaryRequest();
			sendKeyValue("action", "call_checkcanconnect");
			flush();
			readResponse();
			String resString = (String) getValue("result");

			if ((resString != null) && ((resString.equalsIgnoreCase("NO")) || (resString.equalsIgnoreCase("YES")))) {

				if (resString.equalsIgnoreCase("NO")) {
					result = false;
				}
				if ((mightSwitch) && (!this.secondaryConnected)) {

					setRetryable(setSecondaryConnection((String) getValue("secondaryHost"), (String) getValue("secondaryDatabase")));

					this.secondaryConnected = true;
				}
			}
		} catch (IOException e) {
			throw new SQLException(getErrorMessage(communicationErrorCode), "08006", communicationErrorCode);
		}
		return result;
	}

	/**
	 * Logs in with the stored credentials and a software id. A null result is a communication
	 * error (08006), and 'failed' becomes an SQLException with state 08004 carrying the server's
	 * error code.
	 */
	protected void register() throws SQLException {
		String processID = "";
		try {
			sendDictionaryRequest();
			sendKeyValue("action", "call_register");
			sendKeyValue("usersAllowed", "1000");
			sendKeyValue("dblogin", this.loginName);
			sendKeyValue("dbpassword", this.password);
			sendKeyValue("userlogin", this.loginName);
			sendKeyValue("hostName", getHost());
			sendKeyValue("databaseName", getDatabaseName());
			String softwareId;
			// A null or empty softwareCode sends the default id; 'wo' is matched ignoring case,
			// the other two short codes exactly, and any other code is sent unchanged.
			if ((this.softwareCode != null) && (!this.softwareCode.equals(""))) {
				if (this.softwareCode.equalsIgnoreCase("wo")) {
					softwareId = "WEBAPP:WebObjects_JDBC";
				} else if (this.softwareCode.equals("rb")) {
					softwareId = "RADB1023102";
				} else if (this.softwareCode.equals("rs")) {
					softwareId = "RADS1023102";
				} else {
					softwareId = this.softwareCode;
				}
			} else {
				softwareId = "JDBC";

			}
			sendKeyValue("softwareId", softwareId);
			try {
				// The local machine's IP address is sent as processId, or an empty string when it
				// cannot be resolved.
				processID = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException ex) {
				processID = "";
			}
			sendKeyValue("processId", processID);
			flush();
			readResponse();
			String out = (String) getValue("result");
			if (out == null) {
				throw new SQLException(getErrorMessage(communicationErrorCode), "08006", communicationErrorCode);
			}
			if (out.equals("failed")) {
				int errorCode = Integer.parseInt((String) getValue("error"));
				throw new SQLException(getErrorMessage(errorCode), "08004", errorCode);
			}
			DriverManager.println("[OB_Database] Successfully logged in...");
			String major_version = (String) getValue("major_version");
			String minor_version = (String) getValue("minor_version");

			// '18.2' gives majorVersion 18 and minorVersion 2, while '18' sets only majorVersion;
			// any parse error is ignored and leaves the earlier values.
			try {
				if (major_version != null) {
					serverVersion = (major_version + minor_version);
					int dot = major_version.indexOf('.');
					if (dot != -1) {
						majorVersion = Integer.parseInt(major_version.substring(0, dot));
						minorVersion = Integer.parseInt(major_version.substring(dot + 1));
					} else {
						majorVersion = Integer.parseInt(major_version);
					}
				}
			} catch (Exception ex) {
			}
		} catch (IOException e) {
			throw new SQLException(getErrorMessage(communicationErrorCode), "08006", communicationErrorCode);
		}
	}

	private void useAlternateConnection() throws SQLException {
		try {
			sendDictionaryRequest();
			sendKeyValue("action", "call_alternateConnection");
			flush();
			readResponse();
		} catch (IOException ex) {
			throw new SQLException(getErrorMessage(communicationErrorCode), "08006", communicationErrorCode);
		}
	}

	/**
	 * Returns true only when both the host and the database name are non-empty; a non-empty host
	 * is stored even when the database name is missing.
	 */
	private boolean setSecondaryConnection(String host, String databaseName) {
		boolean result = false;

		DriverManager.println("[OB_Database] Trying to set secondary connection on host " + host + " for database '" + databaseName + "'");

		if ((host != null) && (!host.equals(""))) {
			// A loopback address from the server is replaced by the host this connection used, so
			// the secondary is reached on that same machine.
			if (host.equals("127.0.0.1")) {
				host = super.getHost();
				DriverManager.println("[OB_Database] Secondary host is mapped to " + host);
			}

			setSecondaryHost(host);

			if ((databaseName != null) && (!databaseName.equals(""))) {
				setSecondaryDatabase(databaseName);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Both values come from the server's encoding name and are used to convert commands and file
	 * contents; a reply without an encoding raises error 17.
	 */
	protected void fetchEncoding() throws SQLException {
		try {
			sendDictionaryRequest();
			sendKeyValue("action", "call_getencoding");
			flush();
			readResponse();
			String encoding = (String) getValue("encoding");
			if (encoding == null) {
				throw new SQLException(getErrorMessage(ERROR_ENCODING_NOT_SENT), "08006", ERROR_ENCODING_NOT_SENT);
			}
			this.javaEncoding = OB_EncodingUtilities.getJavaEncoding(encoding);
			this.databaseEncodingType = OB_EncodingUtilities.getDatabaseEncodingType(encoding);
			DriverManager.println("[OB_Database] Successfully got the database encoding: " + encoding);
		} catch (IOException e) {
			throw new SQLException(getErrorMessage(communicationErrorCode), "08006", communicationErrorCode);
		}
	}

	/**
	 * Only a result of exactly 255 characters is used: its ISO-8859-1 bytes, one per character,
	 * become the stream key. Any other length leaves the stream as it was, and a missing result
	 * raises error 16.
	 */
	protected void openPrivateConnection() throws SQLException {
		try {
			sendDictionaryRequest();
			sendKeyValue("action", "privateConnection");
			flush();
			readResponse();
			String retString = (String) getValue("result");
			if (retString == null) {
				throw new SQLException(getErrorMessage(ERROR_ENCODING_MISSING), "08006", ERROR_ENCODING_MISSING);
			}
			if (retString.length() == 255) {
				try {
					this.stream.setKey(retString.getBytes("ISO8859_1"));
				} catch (UnsupportedEncodingException e) {
					throw new SQLException(getErrorMessage(ERROR_ENCODING_MISSING), "22000", ERROR_ENCODING_MISSING);
				}
			}
		} catch (IOException e) {
			throw new SQLException(getErrorMessage(communicationErrorCode), "08006", communicationErrorCode);
		}
	}

	@Override
	public void close() throws SQLException {
		// Read before super.close, so the log message depends on the state before this call.
		boolean wasOpen = this.connected;
		super.close();
		if (this.blobConnection != null) {
			this.blobConnection.close();
			this.blobConnection = null;
		}
		this.statement = null;
		if (wasOpen)
			DriverManager.println("[OB_Database] Successfully disconnected after close()...");
	}

	@Override
	protected String getErrorMessage(int err) {
		String result;
		switch (err) {
		case ERROR_USER_LIMIT:
			result = "The user limit has been exceeded.";
			break;
		case ERROR_LOGIN_INVALID:
			result = "Your login and password are not valid.";
			break;
		case ERROR_ENCODING_MISSING:
		case ERROR_ENCODING_NOT_SENT:
			result = "Encoding mode requested but no sent by the database server";
			break;
		default:
			result = super.getErrorMessage(err);
		}
		return result;
	}

	/**
	 * Written with the encoding type and Java encoding from fetchEncoding, so this relies on a
	 * completed connect.
	 */
	protected void sendVector(String key, OB_Vector v) throws IOException {
		this.stream.writeString(key);
		this.stream.writeVector(v, this.databaseEncodingType, this.javaEncoding);
	}

	protected void sendBytes(String key, byte[] bytes) throws IOException {
		this.stream.writeString(key);
		this.stream.writeBytes(bytes);
	}

	/**
	 * An upload is sent as a '|data|' marker, the action name, an empty string, and then the first
	 * length bytes.
	 */
	protected void sendFileChunk(byte[] bytes, int length, String action) throws IOException {
		this.stream.writeString("|data|");
		this.stream.writeString(action);
		this.stream.writeString("");
		this.stream.writeData(bytes, length);
	}

	public String insertFile(byte[] bytes) throws SQLException {
		return insertFileWithLength(bytes, bytes.length);
	}

	/**
	 * Length may be smaller than the array, which sends only a prefix; returns the server's result
	 * value, or null when the reply has none.
	 */
	public synchronized String insertFileWithLength(byte[] bytes, int length) throws SQLException {
		String result;
		try {
			sendFileChunk(bytes, length, "call_insertFile");
			flush();
			readResponse();
			result = (String) getValue("result");
		} catch (IOException e) {
			throw new SQLException(getErrorMessage(communicationErrorCode), "08006", communicationErrorCode);
		}
		return result;
	}

	/**
	 * A String is stored as bytes with binaryCommand true, and anything else is stored as is with
	 * it false. executeStatement and formatCommand choose between byte[] and OB_Vector by this
	 * flag. Any encoding failure becomes SQLState 22000.
	 */
	public void sendCommand(Object command) throws SQLException {
		if ((command instanceof String)) {
			try {
				switch (this.databaseEncodingType) {
				case ENCODING_NON_LOSSY:
					// Non-lossy mode escapes the text to ASCII, wraps it in single quotes and
					// takes one byte per character.
					String cmdValue = OB_EncodingUtilities.toNonLossyASCII((String) command);
					cmdValue = "'" + cmdValue + "'";
					setCommand(cmdValue.getBytes("ISO8859_1"));
					break;
				default:
					setCommand(((String) command).getBytes(this.javaEncoding));
				}

				this.binaryCommand = true;
			} catch (Exception ex) {
				throw new SQLException(ex.getMessage(), "22000");
			}
		} else {
			setCommand(command);
			this.binaryCommand = false;
		}
	}

	/**
	 * Does nothing outside a transaction. Otherwise it waits on this object's monitor until the
	 * running statement is released, which executeStatement and run signal with notifyAll;
	 * interrupts are ignored and the wait resumes.
	 */
	public synchronized void commit() throws SQLException {
		if (this.inTransaction) {
			while (hasActiveStatement()) {
				try {
					DriverManager.println(Thread.currentThread().getName() + " goes to sleep in DatabaseConnection.ob_commitTransaction()");
					wait();
					DriverManager.println(Thread.currentThread().getName() + " wakes up DatabaseConnection.ob_commitTransaction()");
				} catch (InterruptedException e) {
				}
			}
			try {
				sendCommand("COMMIT ");
				executeStatement(null);
			} catch (SQLException ex) {
				throw ex;
			} finally {
				this.inTransaction = false;
				setTransactionPending(true);
			}
		}
	}

	/**
	 * Works like commit, except that an SQLException from the ROLLBACK is dropped and the caller
	 * sees no error.
	 */
	public synchronized void rollback() throws SQLException {
		if (this.inTransaction) {
			while (hasActiveStatement()) {
				try {
					DriverManager.println(Thread.currentThread().getName() + " goes to sleep in DatabaseConnection.ob_rollbackTransaction()");
					wait();
					DriverManager.println(Thread.currentThread().getName() + " wakes up DatabaseConnection.ob_rollbackTransaction()");
				} catch (InterruptedException e) {
				}
			}
			try {
				sendCommand("ROLLBACK ");
				executeStatement(null);
			} catch (SQLException ex) {
			} finally {
				this.inTransaction = false;
				setTransactionPending(true);
			}
		}
	}

	public void setTransactionPending(boolean pending) throws SQLException {
		this.transactionPending = pending;
	}

	public boolean hasActiveStatement() {
		return this.statement != null;
	}

	/**
	 * Sends the current command, first opening a transaction when one is pending and the statement
	 * is an update, then reads the reply into statement. Outside a transaction, a lost connection
	 * is reconnected and the command resent; each failed reconnect waits up to a second, so a
	 * timeout of 2500 gives waits of 1000, 1000 and 500 ms and a throw on the next failure, while
	 * a timeout of 0 never gives up.
	 */
	public void executeStatement(ObStatement statement) throws SQLException {
		long remainingMs = this.timeout;
		boolean retry = true;
		
		this.statement = statement;
		
		while (retry) {
			try {
				// The extra request asks for START PASSIVE TRANSACTION when the statement's
				// connection reports uncommitted mode.
				if ((this.transactionPending) && (statement.isUpdateQuery())) {
					sendDictionaryRequest();
					sendKeyValue("action", "call_executeSQL");
					if (((ObConnection) statement.getConnection()).isUncommitted()) {
						sendKeyValue("SQLCommand", "START PASSIVE TRANSACTION ");
					} else {
						sendKeyValue("SQLCommand", "START TRANSACTION ");
					}
					flush();
					readResponse();
					this.transactionPending = false;
					this.inTransaction = true;
				}
				sendDictionaryRequest();
				sendKeyValue("action", "call_executeSQL");
				if (this.binaryCommand) {
					sendBytes("SQLCommand", (byte[]) getCommand());
				} else {
					sendVector("SQLCommand", (OB_Vector) getCommand());
				}
				flush();
				readResponse();

				retry = false;
			} catch (IOException e) {
				// Outside a transaction, reconnect and resend; wait between failed attempts until the timeout runs out
				if (!this.inTransaction) {
					try {
						reconnectAfterFailure();
						this.statement = statement;
						this.statement.reset();
						continue;
					} catch (SQLException e2) {
					}
					if ((this.timeout != 0L) && (remainingMs < 1000L)) {
						if (remainingMs < 0L) {
							this.statement = null;
							notifyAll();
							throw new SQLException(getErrorMessage(communicationErrorCode), "08006", communicationErrorCode);
						}

						sleepMillis(remainingMs);
					} else {
						sleepMillis(1000L);
					}
					remainingMs -= 1000L;
				} else {
					// No reconnect is tried here, since work done in the open transaction would
					// not carry over to a new connection. The statement is released, as on a
					// server error, so that commit and rollback do not wait for it.
					this.statement = null;
					notifyAll();
					throw new SQLException(getErrorMessage(communicationErrorCode), "08006", communicationErrorCode);
				}
			}
		}
		
		// Null comes from commit and rollback, and the reply is then not examined.
		if (statement != null) {
			String errorCode;
			// When a command is set, a server error releases the statement and throws SQLState
			// 42000 with the error and the command text from formatCommand.
			if ((errorCode = (String) getValue("error")) != null) {
				this.statement = null;

				notifyAll();
                                if (getCommand() != null) {
                                    throw new SQLException(errorCode + "\n" + "SQL: " + formatCommand(getCommand()), "42000");
                                    
                                }
			}

			String fieldList;
			// A 'tables' field marks a result set, whose column metadata is filled from the reply
			// before the first chunk is fetched.
			if ((fieldList = (String) getValue("tables")) != null) {
				statement.reset();

				// A new monitor for this result's chunk handoff; fetchNextChunk later swaps it for
				// each chunk array.
				this.dataLock = new byte[0];

				int nFields = statement.getTableNames().addElementFromString(fieldList);
				statement.setColumnCount(nFields);
				String titles = (String) getValue("titles");
				statement.getColumnNames().addElementFromString(titles);

				statement.setColumnTypes((String) getValue("columnTypes"));

				String updateCount;
				if ((updateCount = (String) getValue("count")) != null) {
					statement.setUpdateCount(Integer.parseInt(updateCount));
				} else {
					statement.setUpdateCount(0);
				}

				statement.setPrecisions((String) getValue("precision"));

				try {
					fetchNextChunk();
				} catch (SQLException e) {
					// Released, as on the other failures, so that commit and rollback do not wait.
					this.statement = null;
					notifyAll();
					throw e;
				}

				statement.prepareResults();

				// More data follows: a worker thread keeps fetching and notifies when done
				if (statement.isLocked()) {
					this.worker = new Thread(this);
					this.worker.start();
					Thread.yield();
					return;
				}  else {
					this.statement = null;
				}

			} else {
				String updateCount;
				// Without a result set, the 'parameter' field gives the update count, and -1 is
				// used when it is absent.
				if ((updateCount = (String) getValue("parameter")) != null) {
					statement.setUpdateCount(Integer.parseInt(updateCount));
				} else {
					statement.setUpdateCount(-1);
				}

				statement.setFreshResult(false);
			
				this.statement = null;
			}
		}

		// Wakes commit or rollback waiting for the release; the worker path returns earlier and
		// notifies in run instead.
		notifyAll();
	}

	/**
	 * The monitor is held for the whole fetch, so the synchronized methods block until all chunks
	 * have arrived. An exception ends the loop: the statement is unlocked, its reader woken, and
	 * given the error after the rows that came. The statement is always released.
	 */
	public synchronized void run() {
		try {
			while (this.statement.isLocked()) {
				fetchNextChunk();
			}
		} catch (Exception e) {
			synchronized (this.dataLock) {
				this.statement.setFetchError(new SQLException(getErrorMessage(communicationErrorCode), "08006", communicationErrorCode, e));
				this.statement.setLocked(false);
				this.dataLock.notifyAll();
			}
		}

		this.statement = null;
		notifyAll();
	}

	/**
	 * Opens the blob connection once, to the host in use and the current port, and reuses it on
	 * later calls; the result is null when the reply carries no data.
	 */
	public synchronized byte[] fetchBlob(String fileKey) throws SQLException {
		if (this.blobConnection == null) {
			String host = null;
			if (this.usePrimaryHost) {
				host = getHost();
			} else {
				host = getSecondaryHost();
			}

			this.blobConnection = new BlobConnection(host, this.portNumber);
		}
		return this.blobConnection.fetchBlob(fileKey);
	}

	public synchronized void cancel() throws SQLException {
		try {
			sendDictionaryRequest();
			sendKeyValue("action", "abort");
			flush();
			readResponse();
		} catch (IOException e) {
			throw new SQLException(getErrorMessage(communicationErrorCode), "08006", communicationErrorCode);
		}
	}

	/**
	 * Asks the server for the next chunk with a 'ready' request and hands the data to the
	 * statement under dataLock.
	 */
	public void fetchNextChunk() throws SQLException {
		try {
			sendDictionaryRequest();
			sendKeyValue("action", "ready");
			flush();
			readResponse();
		} catch (IOException e) {
			throw new SQLException(getErrorMessage(communicationErrorCode), "08006", communicationErrorCode);
		}

		synchronized (this.dataLock) {
			byte[] bytes = (byte[]) getValue("data");

			if (bytes != null) {
				this.statement.addChunk(bytes);
				// Readers waiting on the old lock are woken before it is replaced by this chunk
				// array, so the next wait and notify use the new object.
				this.dataLock.notifyAll();
				this.dataLock = bytes;
				String action;
				// Only an action of 'more' keeps the statement locked, and that keeps the loop in
				// run fetching.
				if (((action = (String) getValue("action")) != null) && (action.equals("more"))) {
					this.statement.setLocked(true);
				} else {
					this.statement.setLocked(false);
				}
			} else {
				// No data ends the result: the statement is unlocked and any waiting reader is
				// woken.
				this.statement.setLocked(false);
				this.dataLock.notifyAll();
			}
		}
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public static long toEpochMillis(long dateValue) {
		return EPOCH_OFFSET_MS + dateValue;
	}

	/**
	 * Returns null when the blob reply has no data. Otherwise it decodes with the non-lossy
	 * decoder or with the Java encoding from fetchEncoding, and a decoding failure becomes
	 * SQLState 22000.
	 */
	public String getFileAsString(String fileKey) throws SQLException {
		String result = null;
		
		byte[] fileContent = fetchBlob(fileKey);
		if (fileContent != null) {
			try {
				switch (this.databaseEncodingType) {
				case ENCODING_NON_LOSSY:
					result = OB_EncodingUtilities.getStringNonLossyEncoding(fileContent, 0, fileContent.length);
					break;
				default:
					result = new String(fileContent, this.javaEncoding);
				}
			} catch (IOException e) {
				throw new SQLException(e.getMessage(), "22000");
			}
		}
		
		return result;
	}

	/**
	 * Builds the command text for error messages. A byte command is decoded with the Java
	 * encoding; a vector is joined from element 1 on, skipping element 0, and its byte arrays use
	 * the platform default charset, so [x, 'SELECT ', bytes of '*'] gives 'SELECT *'.
	 */
	private String formatCommand(Object command) {
        StringBuffer buffer = new StringBuffer(256); 

        if (this.binaryCommand) {
            buffer.append(new String((byte[]) command, java.nio.charset.Charset.forName(this.javaEncoding)));
        }
        else {
            OB_Vector commandVector = (OB_Vector)command;
            int count = commandVector.size();
            for (int i = 1; i < count; ++i) {
                Object data = commandVector.elementAt(i);
                if (data instanceof byte[])  data = new String((byte[])data);
                buffer.append(data);
            }
        }
        return buffer.toString();
    }

    /**
     * Appends the message and a newline to a fixed log file, opening and closing it on every call;
     * failures are printed, not thrown.
     */
    public static void appendToLog(String logMsg) {
        try {
            FileWriter fw = new FileWriter("/tmp/jdbclog.txt", true);
                        
            fw.write(logMsg);
            fw.write("\n");
            fw.flush();
            fw.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	////
	//// Getters and Setters
	////

	////
	//// databaseName	
	////
	
	public String getDatabaseName() {
		return (this.databaseName);
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}
	
	////
	//// loginName	
	////
	
	public String getLoginName() {
		return (this.loginName);
	}
	
	////
	//// password	
	////
	
	public String getPassword() {
		return (this.password);
	}

	////
	//// javaEncoding	
	////

	public String getJavaEncoding() {
		return (this.javaEncoding);
	}

	////
	//// databaseEncodingType	
	////
	
	public int getDatabaseEncodingType() {
		return (this.databaseEncodingType);
	}

	////
	//// command	
	////

	public Object getCommand() {
		return (this.command);
	}

	/**
	 * Does not update binaryCommand, which executeStatement uses to cast this value; sendCommand
	 * sets both.
	 */
	public void setCommand(Object command) {
		this.command = command;
	}
	
	////
	//// secondaryDatabase
	////
	
	public String getSecondaryDatabase() {
		return (this.secondaryDatabase);
	}

	public void setSecondaryDatabase(String secondaryDatabase) {
		this.secondaryDatabase = secondaryDatabase;
	}
	
	////
	//// secondaryHost
	////
	
	public String getSecondaryHost() {
		return (this.secondaryHost);
	}

	public void setSecondaryHost(String secondaryHost) {
		this.secondaryHost = secondaryHost;
	}
	
	////
	//// retryable	
	////

	public boolean canRetry() {
		return (this.retryable);
	}

	public void setRetryable(boolean retryable) {
		this.retryable = retryable;
	}
}
