/*
 * Wraps the openexec protocol on top of the base connection, which holds the socket stream and a
 * results table. The constructor opens port 20221 on the host and runs the version handshake.
 * Every request method follows the same sequence: start a dictionary request, send an "action"
 * pair plus its parameter pairs, flush, read the reply into the results table, then look up one or
 * two keys from it. Each reply replaces the previous one in that shared table, so requests must
 * run one at a time. An IOException anywhere in the exchange becomes an SQLException with SQLState
 * 08006 and the communication error code.
 */
package com.solsavia.net;

import com.solsavia.util.OB_Tools;

import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

/**
 * No method is synchronized and all of them share one stream and one results table, so two threads
 * issuing requests at once would interleave their key/value pairs and read each other's replies.
 */
public class OB_Openexec extends OB_Connection {

  /* Exception type */
  protected static final int nameServerErrorCode = 30;

  /**
   * The superclass stores the host and names the protocol "openexec" for error messages, using
   * 1024-byte read and 512-byte write buffers. connectPort opens the stream and performs the
   * handshake. If the socket cannot be opened it throws SQLException code 21; if the handshake
   * fails it closes the stream and rethrows code 20 or 22. Because of this, the log line is
   * reached only after a successful handshake.
   */
  public OB_Openexec(String host) throws SQLException {
    super(host, "openexec");
    connectPort(20221);
    DriverManager.println("[OB_Openexec] Connected successfully to host: " 
                          + host);
  }
  
  /**
   * The base connect and handshake call getErrorMessage through this override, so their messages
   * also pass through here. Code 30 gets its own text. Every other code falls through to the base
   * messages; for example, 21 yields "Can not connect to the openexec at '<host>'".
   */
  protected String getErrorMessage(int errorCode) {
    String message;
    switch (errorCode) {
    case nameServerErrorCode : 
      message = "The openexec can not find the IP address of the name server.";
      break;
    default : message = super.getErrorMessage(errorCode);
    }
    return message;
  }
  
  /**
   * Asks the openexec to locate the name server for this connection's own host, sent under the key
   * "hostAddress". The answer is read from "nameServerIPAddress", not from "result" as most other
   * commands do.
   */
  public String getOpenInfoIPAddress() throws SQLException {
    String command = "locateNameServer", key = "hostAddress";
    String value = this.getHost(), IPAddress = null;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue(key, value);
      flush();
      readResponse();
      IPAddress = (String)getValue("nameServerIPAddress");
      // This SQLException is not an IOException, so it passes through the catch below unchanged
      // and keeps SQLState 08001 and code 30 instead of being turned into a communication error.
      if (IPAddress == null) throw new SQLException(getErrorMessage(nameServerErrorCode), 
                                                    "08001", nameServerErrorCode);
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), 
                             "08006", communicationErrorCode);
    }
    return IPAddress;
  }
    
  /**
   * Gets the list of databases that can be accessed on databaseHost.
   *
   * @param hostCode The entry in openinfo from which the
   *                 databases must be taken. If null or empty,
   *                 it is not sent.
   * @param clientIPString The IP address of the client that will
   *                       access the databases. If null or empty,
   *                       it is not sent.
   * @return A vector of strings, each containing the name of a
   *         database accessible from the databaseHost.
   */ 
  public Vector getDatabasesForHost(String hostCode, String clientIPString) 
    throws SQLException {
    String command = "databaseList";
    Vector databaseList = null;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      // Both optional filters are skipped when they are null or empty, so the server then receives
      // only the action pair; the key names "groupcode" and "ipaddress" are lower case.
      if (hostCode != null && !hostCode.equals("")) sendKeyValue("groupcode", hostCode);
      if (clientIPString != null && !clientIPString.equals(""))
        sendKeyValue("ipaddress", clientIPString);
      flush();
      readResponse();
      // The reply carries all names in a single "result" string; it is split on the "|" delimiter.
      // When the key is absent the method returns null rather than an empty Vector, so callers
      // must check for null.
      String list = (String)getValue("result");
      if (list != null) {
        databaseList = OB_Tools.getTokens(list, "|");
      }
    } catch (IOException e1) {
      throw new SQLException(getErrorMessage(communicationErrorCode), 
                             "08006", communicationErrorCode);
    }
    return databaseList;
  }
	
  /**
   * Sends neither filter, because null arguments suppress both optional pairs in the full method.
   */
  public Vector getDatabasesForHost() 
    throws SQLException {
    return getDatabasesForHost(null, null);
  }

  /**
   * All four parameter pairs are sent unconditionally, in this order. Note that the host key is
   * spelled "callbackHost". The call returns false rather than throwing whenever the reply lacks a
   * "result" key or holds anything other than the exact, case-sensitive string "succeed".
   */
  public boolean startDatabase(String databaseName, String password, 
                               String callBack, String callBackHost) 
    throws SQLException {
    String command = "startDatabase";
    boolean status = false;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("databaseName", databaseName);
      sendKeyValue("password", password);
      sendKeyValue("callBack", callBack);
      sendKeyValue("callbackHost", callBackHost);
      flush();
      readResponse();
      String value = (String)getValue("result");
      if (value != null && value.equals("succeed"))
        status = true;
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return status;
  }
    
  /**
   * The new name goes after the password under "duplicatedName"; success uses the same exact
   * "succeed" test as the other commands.
   */
  public boolean duplicateDatabase(String database, String duplicatedName, 
                                   String password) 
    throws SQLException {
    String command = "duplicateDatabase";
    boolean status = false;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("databaseName", database);
      sendKeyValue("password", password);
      sendKeyValue("duplicatedName", duplicatedName);
      flush();
      readResponse();
      String value = (String)getValue("result");
      if (value != null && value.equals("succeed"))
        status = true;
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return status;
  }
    
  /**
   * Same pattern as duplicateDatabase, with the target name sent under "newName".
   */
  public boolean renameDatabase(String database, String newName, 
                                String password) 
    throws SQLException {
    String command = "renameDatabase";
    boolean status = false;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("databaseName", database);
      sendKeyValue("password", password);
      sendKeyValue("newName", newName);
      flush();
      readResponse();
      String value = (String)getValue("result");
      if (value != null && value.equals("succeed"))
        status = true;
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return status;
  }
    
  /**
   * The source and destination passwords travel under separate keys ("sourcePassword" and
   * "destPassword"), and the destination host goes under "hostName".
   */
  public boolean moveDatabase(String database, String passwordSource, 
                              String hostDestination, String passwordDest) 
    throws SQLException {
    String command = "moveDatabase";
    boolean status = false;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("databaseName", database);
      sendKeyValue("sourcePassword", passwordSource);
      sendKeyValue("hostName", hostDestination);
      sendKeyValue("destPassword", passwordDest);
      flush();
      readResponse();
      String value = (String)getValue("result");
      if (value != null && value.equals("succeed"))
        status = true;
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return status;
  }
    
  /**
   * Only the name and password are sent; a false return can mean either a refused deletion or a
   * reply with no "result" key.
   */
  public boolean deleteDatabase(String database, String password) 
    throws SQLException {
    String command = "deleteDatabase";
    boolean status = false;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("databaseName", database);
      sendKeyValue("password", password);
      flush();
      readResponse();
      String value = (String)getValue("result");
      if (value != null && value.equals("succeed"))
        status = true;
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return status;
  }
    
  /**
   * The return value is overloaded. On "succeed" the method returns the reply's "key" entry, which
   * is null if that entry is missing. On any other answer it returns the "result" text itself; for
   * example, a result of "failed" comes back as "failed". So callers cannot tell success from
   * failure by checking for null alone.
   */
  public String newDatabase(String database, String password) 
    throws SQLException {
    String command = "newDatabase";
    String key = null;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("databaseName", database);
      sendKeyValue("password", password);
      flush();
      readResponse();
      key = (String)getValue("result");
      if (key != null && key.equals("succeed"))
        key = (String)getValue("key");
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return key;
  }
    
  /**
   * Sends only the password, with no database name, and reports the server's verdict as a boolean.
   */
  public boolean checkPassword(String password) 
    throws SQLException{
    String command = "checkPassword";
    boolean status = false;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("password", password);
      flush();
      readResponse();
      String value = (String)getValue("result");
      if (value != null && value.equals("succeed"))
        status = true;
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return status;
  }
    
  /**
   * The new password is sent before the old one; the pair order matches the argument order.
   */
  public boolean setPasswordTo(String newPassword, String oldPassword) 
    throws SQLException {
    String command = "setPasswordTo";
    boolean status = false;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("newPassword", newPassword);
      sendKeyValue("oldPassword", oldPassword);
      flush();
      readResponse();
      String value = (String)getValue("result");
      if (value != null && value.equals("succeed"))
        status = true;
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return status;
  }
    
  /**
   * The per-database property commands from here on name the database under "database", whereas
   * the lifecycle commands above use "databaseName". The raw "result" string is returned, or null
   * if the reply has none.
   */
  public String getEncodingForDatabase(String database) 
    throws SQLException {
    String command = "getEncoding";
    String encoding = null;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("database", database);
      flush();
      readResponse();
      encoding = (String)getValue("result");
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return encoding;
  }
    
  public boolean setEncodingForDatabase(String encoding, String database, 
                                        String password) 
    throws SQLException {
    String command = "setEncoding";
    boolean status = false;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("database", database);
      sendKeyValue("password", password);
      sendKeyValue("encoding", encoding);
      flush();
      readResponse();
      String value = (String)getValue("result");
      if (value != null && value.equals("succeed"))
        status = true;
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return status;
  }
    
  /**
   * Only the exact string "YES" counts as enabled; "yes", "NO" or a missing result all give false.
   */
  public boolean getEncryptionForDatabase(String database) 
    throws SQLException {
    String command = "getEncryption";
    boolean encryption = false;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("database", database);
      flush();
      readResponse();
      String yn = (String)getValue("result");
      if (yn != null && yn.equals("YES"))
        encryption = true;
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return encryption;
  }
    
  /**
   * The flag is encoded as "YES" or "NO", the same spelling getEncryptionForDatabase tests for.
   */
  public boolean setEncryptionForDatabase(boolean encryption, String database, 
                                          String password) 
    throws SQLException {
    String command = "setEncryption";
    boolean status = false;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("database", database);
      sendKeyValue("password", password);
      sendKeyValue("encryption", (encryption ? "YES" : "NO"));
      flush();
      readResponse();
      String value = (String)getValue("result");
      if (value != null && value.equals("succeed"))
        status = true;
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return status;
  }
    
  /**
   * Returns the "result" text unchanged; null means the reply carried no description.
   */
  public String getDescriptionForDatabase(String database) 
    throws SQLException {
    String command = "getDescription";
    String description = null;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("database", database);
      flush();
      readResponse();
      description = (String)getValue("result");
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return description;
  }
    
  /**
   * The description is sent last, after the database and password pairs.
   */
  public boolean setDescriptionForDatabase(String description, String database, 
                                           String password) 
    throws SQLException {
    String command = "setDescription";
    boolean status = false;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("database", database);
      sendKeyValue("password", password);
      sendKeyValue("description", description);
      flush();
      readResponse();
      String value = (String)getValue("result");
      if (value != null && value.equals("succeed"))
        status = true;
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return status;
  }
    
  /**
   * A missing result leaves the port at 0. A non-numeric result makes Integer.parseInt throw
   * NumberFormatException, which is not caught here because only IOException is handled. For
   * example, "20222" gives 20222, but "n/a" escapes as an unchecked exception.
   */
  public int getPortNumberForDatabase(String database) 
    throws SQLException {
    String command = "getPortNumber";
    int portNumber = 0;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("database", database);
      flush();
      readResponse();
      String number = (String)getValue("result");
      if (number != null) {
        portNumber = Integer.parseInt( number );
      }
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return portNumber;
  }
    
  public boolean setPortNumberForDatabase(int portNumber, String database, 
                                          String password) 
    throws SQLException {
    String command = "setPortNumber";
    boolean status = false;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("database", database);
      sendKeyValue("password", password);
      // The port travels as decimal text; for example, 5432 is sent as "5432".
      sendKeyValue("portNumber", "" + portNumber);
      flush();
      readResponse();
      String value = (String)getValue("result");
      if (value != null && value.equals("succeed"))
        status = true;
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return status;
  }
    
  /**
   * Parsed like getPortNumberForDatabase: absent gives 0, and non-numeric text escapes as
   * NumberFormatException.
   */
  public int getNotificationForDatabase(String database) 
    throws SQLException {
    String command = "getNotification";
    int notification = 0;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("database", database);
      flush();
      readResponse();
      String value = (String)getValue("result");
      if (value != null) {
        notification = Integer.parseInt( value );
      }
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return notification;
  }
    
  public boolean setNotificationForDatabase(int notify, String database, 
                                            String password) 
    throws SQLException {
    String command = "setNotification";
    boolean status = false;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("database", database);
      sendKeyValue("password", password);
      // String.valueOf gives the same decimal text as the "" + n concatenation used elsewhere.
      sendKeyValue("notify", String.valueOf(notify));
      flush();
      readResponse();
      String value = (String)getValue("result");
      if (value != null && value.equals("succeed"))
        status = true;
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return status;
  }
    
  /**
   * The answer is written into the caller's array, which must have at least two slots. Slot 0
   * receives "result" and slot 1 receives "multiplier"; for example, "3" and "10" give {3, 10} and
   * true. If either key is missing, the array is left untouched and false is returned. If
   * "multiplier" fails to parse, slot 0 has already been overwritten before the exception.
   */
  public boolean getDistributedKeyForDatabase(String database, 
                                              int[] distributedKey)
    throws SQLException {
    String command = "getDistributedKey";
    boolean status = false;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("database", database);
      flush();
      readResponse();
      String cresult = (String)getValue("result");
      String cmultiplier = (String)getValue("multiplier");
      if (cresult != null && cmultiplier != null) {
        distributedKey[0] = Integer.parseInt(cresult);
        distributedKey[1] = Integer.parseInt(cmultiplier);
        status = true;
      }
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return status;
  }
    
  /**
   * The host count is sent under "hostkey", which is the same value getDistributedKeyForDatabase
   * later reads back from "result".
   */
  public boolean setDistributedKey(int hosts, int multiplier, String database, 
                                   String password) 
    throws SQLException {
    String command = "setDistributedKey";
    boolean status = false;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("database", database);
      sendKeyValue("password", password);
      sendKeyValue("hostkey", ""+hosts);
      sendKeyValue("multiplier", ""+multiplier);
      flush();
      readResponse();
      String value = (String)getValue("result");
      if (value != null && value.equals("succeed"))
        status = true;
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return status;
  }
    
  public boolean setAutoStartForDatabase(boolean yn, String database, 
                                         String password) 
    throws SQLException {
    String command = "setAutoStart";
    boolean status = false;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("database", database);
      sendKeyValue("password", password);
      // The flag goes as "1" or "0", unlike encryption, which uses "YES" and "NO".
      sendKeyValue("yn", (yn?"1":"0"));
      flush();
      readResponse();
      String value = (String)getValue("result");
      if (value != null && value.equals("succeed"))
        status = true;
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return status;
  }

  /**
   * Gets the list of databases for which the autstart property
   * is enabled.
   * @return A vector containing the list of autostart databases.
   * @see OB_Openexec#isAutostartEnabledForDatabase
   */
  protected Vector getAutostartDatabases() throws SQLException {
    String command = "autostartArray";
    Vector databaseList = null;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      flush();
      readResponse();
      // For this command the list is stored under the key named after the command itself,
      // "autostartArray", not under "result". A missing key yields null.
      String value = (String)getValue(command);
      if (value != null) {
        databaseList = OB_Tools.getTokens(value, "|");
      }
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return databaseList;
  }
	
  public boolean isAutostartEnabledForDatabase(String databaseName)
    throws SQLException {
    Vector databaseList = getAutostartDatabases();
    // check the names list to determine if the specified db is here
    boolean enabled = false;
    // Vector.contains compares with equals, so the match is exact and case-sensitive. A null list,
    // from a reply with no autostartArray entry, counts as not enabled rather than as an error.
    if (databaseList != null && databaseList.contains(databaseName)) enabled = true;
    return enabled;
  }

  /**
   * Adds a database to a specified host code in configuration parameter file.
   *
   * @param databaseName Name of the database to be added.
   * @param hostCode Host code in configuration parameter file.
   * @param password Master password of the database.
   * @return <code>true</code> if the operation succeeded or 
   *         <code>false</code> if it failed.
   */
  public boolean addDatabaseToHostCode(String databaseName, 
                                       String hostCode, String password)
    throws SQLException {
    String command = "addDatabaseToHostCode";
    boolean status = false;
    try {
      sendDictionaryRequest();
      sendKeyValue("action", command);
      sendKeyValue("databaseName", databaseName);
      sendKeyValue("password", password);
      sendKeyValue("hostCode", hostCode);
      flush();
      readResponse();
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    // The result is read after the try block; this gives the same outcome as in the other methods,
    // since getValue only looks up the table and cannot throw IOException.
    String value = (String)getValue("result");
    if (value != null && value.equals("succeed"))
      status = true;
    return status;
  }
}
