package com.solsavia.net;

import com.solsavia.util.OB_Tools;

import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
* Used to retrieve various sorts of information from a host running
* openbase.
* <P>
* This class is used to retrieve a variety of information from the openinfo
* server running on a machine.  The openinfo server is the server that
* 'listens' on port 20222.  See the OB_Openexec class for more information
* on the openexec server.
** @see java.sql.DriverManager
** @see java.sql.Connection
*/
 
public class OB_Openinfo extends OB_Connection {
protected static final int ERR_PORT_NOT_FOUND = 10;
protected static final int ERR_NOT_STARTED    = 11;

/**
* Opens a connection to the Openbase Openinfo server running on 
* the machine with hostname 'host'.
**/
public OB_Openinfo(String host) throws SQLException {
	// Sets the service name before the fixed port 20222 is connected. A failed connection surfaces
	// as SQLException, which createOB_Openinfo relies on to fall back to openexec.
	super(host, "openinfo");
	connectPort(20222);
    DriverManager.println("[OB_Openinfo] Connected " +
                          "successfully to host: "+host);
}   

/**
* Given a host name, will try to find the Openinfo server running
* on that host name, failing that, it will open an openexec connection
* and then talk to an Openinfo server determined by that
* openexec server.
**/
static public OB_Openinfo createOB_Openinfo(String host) throws SQLException {
	return(createOB_Openinfo(host, null));
}

/**
* Given a host name and an open OB_Openexec object, will either
* get OB_Openinfo from the given host name or determine an OB_Openinfo
* from the given OB_Openexec.
* 
**/
static public OB_Openinfo createOB_Openinfo(String host, OB_Openexec openexec) throws SQLException {
	OB_Openinfo info = null;
	OB_Openexec exec = null;
	String ipAddr;

	// If the direct connection fails, openexec is asked where an openinfo server runs and a second
	// connection is made there. A failure on that second attempt propagates to the caller.
	try {
		info = new OB_Openinfo(host);
	} catch (java.sql.SQLException e) {
		if (openexec == null) {
			exec = new OB_Openexec(host);
		} else {
			exec = openexec;
		}
		// The openexec is closed only when it was created here, even when the lookup fails. A
		// caller-supplied openexec stays open and remains owned by the caller.
		try {
			ipAddr = exec.getOpenInfoIPAddress();
		} finally {
			if (openexec == null) {
				exec.close();
			}
		}
		info = new OB_Openinfo(ipAddr);
	}
	return(info);
}

/**
 * Only ERR_PORT_NOT_FOUND has its own text here. Every other code, including ERR_NOT_STARTED, goes
 * to the superclass.
 */
protected String getErrorMessage(int errorCode) {
	String errorMessage = "";
	
	switch (errorCode) {
	case ERR_PORT_NOT_FOUND:
		errorMessage = "The openinfo server can not find the port number of the database";
		break;
	default:
		errorMessage = super.getErrorMessage(errorCode);
		break;
	}
	return(errorMessage);
	}

/**
* Asks the openinfo server for the hostname, ethernet address, and
* ip address of the host the database is running on.  It puts this 
* information in the hashtable and then returns it to caller.  The
* call may return null.
**/
public Hashtable getHostInfo() throws java.sql.SQLException {
	java.lang.String result, hostName, ethernetAddress, ipAddress;
	java.util.Vector hostArray;
	java.util.Hashtable hostHash = null;

	try {
		sendDictionaryRequest();
		sendKeyValue("action", "hostInfo");
		flush();
		readResponse();
		result          = (java.lang.String)getValue("result");
		// A missing or empty result yields null rather than an empty table. The reply must hold at
		// least three "|" fields in the order name, ethernet, ip; fewer makes elementAt throw
		// ArrayIndexOutOfBoundsException.
		if (result != null && !result.equals("")) {
			hostArray       = OB_Tools.getTokens(result, "|");
			hostName        = (java.lang.String)hostArray.elementAt(0);
			ethernetAddress = (java.lang.String)hostArray.elementAt(1);
			ipAddress       = (java.lang.String)hostArray.elementAt(2);
			hostHash        = new Hashtable(3);
			hostHash.put("hostName",        hostName);
			hostHash.put("ethernetAddress", ethernetAddress);
			hostHash.put("ipAddress",       ipAddress);
		}
		return(hostHash);
	} catch (IOException e) {
		throw new java.sql.SQLException(getErrorMessage(communicationErrorCode),
									    "08006", communicationErrorCode);
			 
	}
}
/**
* Asks the openinfo server for its change timestamp.
**/
public String getChangeTimestamp() throws java.sql.SQLException {
	String timestamp = null;
	
	try {
		sendDictionaryRequest();
		sendKeyValue("action", "changeTimestamp");
		flush();
		readResponse();
		// Returned as received; may be null when the reply has no result.
		timestamp = (String)getValue("result");
		return(timestamp);
	} catch (IOException e) {
		throw new java.sql.SQLException(getErrorMessage(communicationErrorCode),
									    "08006", communicationErrorCode);
			 
	}
}
/**
* Asks the openinfo server on the machine for the names of the databases
* on that machine as well as the state of each database.
**/

public Hashtable getDatabaseStates()  throws java.sql.SQLException {
	String result, dbName, dbState;
	Vector vector;
	Hashtable dbstates = null;
	int index, index2, size;
	
	try {
		sendDictionaryRequest();
		sendKeyValue("action", "databaseStates");
		flush();
		readResponse();
		result = (String)getValue("result");
		// Each entry is "name:state", split at the first colon, so "db1:running|db2:stopped" gives
		// {db1=running, db2=stopped}. "a:b:c" gives state "b:c". Entries without a colon are
		// skipped, a repeated name keeps its last state, and the result stays null if nothing
		// matched.
		if (result != null && !result.equals("")) {
			vector        = OB_Tools.getTokens(result, "|");
			size          = vector.size();
			for (index = 0; index < size; index++) {
				result = (String) vector.elementAt(index);
				if ((index2 = result.indexOf(":")) != -1) {
					dbName = result.substring(0, index2);
					dbState = result.substring(index2 + 1);
					if (dbstates == null) {
						dbstates = new Hashtable(size);
					}
					dbstates.put(dbName, dbState);
				}
			}
		}
		return(dbstates);
	} catch (IOException e) {
		throw new java.sql.SQLException(getErrorMessage(communicationErrorCode),
										"08006",
										communicationErrorCode);
	}
}

/**
* Returns the port of the database on the host named
* 'portHost' that is named 'dbName'
**/
public String getPortNumber(String portHost, String dbName)  throws java.sql.SQLException {
	String portNumber;


	try {
		sendDictionaryRequest();
		sendKeyValue("findPort", dbName);
		sendKeyValue("portHost", portHost);
		flush();
		readResponse();
		portNumber = (String)getValue("portNumber");
		// A reply without portNumber means the database is not running there. This is reported
		// with SQL state 08001 rather than returned as null.
		if (portNumber == null) {
			throw (new java.sql.SQLException("Database " + dbName + " not started on " +
											portHost + ".","08001", ERR_NOT_STARTED));
		}
		return(portNumber);
	} catch (IOException e) {
		throw new java.sql.SQLException(getErrorMessage(communicationErrorCode),
									    "08006", communicationErrorCode);
	}
}

/**
* Will return the ip address of the host that was named by the
* last call made to getPortNumber 
**/
public String getPortHostName() {
	// No request is sent here. It reads portHostAddress from the reply already received, so call
	// it straight after getPortNumber.
	return((String)getValue("portHostAddress"));
}

/**
* Returns a vector of Strings in which each string contains an ip address of a
* host reported by the openinfo server.
**/
public java.util.Vector getHosts() throws java.sql.SQLException {
	return(getHosts(null));
}
/**
* Same as getHosts() if the hashTable is null, if not null, then the
* name of each host is entered keyed by its ipNumber.
**/

public java.util.Vector getHosts(Hashtable hashTable) throws java.sql.SQLException {
	String result;
	int index, index2, size;
	Vector hostsVector, vector;
	java.lang.String hostName, ipAddress;
	
	hostsVector = null;

	try {
		sendDictionaryRequest();
		sendKeyValue("action", "hostList");
		sendKeyValue("hostAddress", getHost());
		flush();
		readResponse();
		result = (java.lang.String)getValue("result");
		
		// An empty reply returns null, but a reply whose entries all lack "@" returns an empty
		// vector. Entries are "name@ip", split at the first "@"; a repeated ip overwrites its name
		// in hashTable.
		if (result != null && !result.equals("")) {
			vector        = OB_Tools.getTokens(result, "|");
			size          = vector.size();
			hostsVector   = new Vector(10);
			for (index = 0; index < size; index++) {
				result = (String) vector.elementAt(index);
				if ((index2 = result.indexOf("@")) != -1) {
					hostName    = result.substring(0, index2);
					ipAddress   = result.substring(index2 + 1);
					if (hashTable != null) {
						hashTable.put(ipAddress, hostName);
					}
					hostsVector.addElement(ipAddress);
				}
			}           
		} 
		return(hostsVector);
	} catch (IOException e) {
		throw new java.sql.SQLException(getErrorMessage(communicationErrorCode),
									    "08006", communicationErrorCode);
	}
	
}

/**
 * Uses a separate openexec connection to datahost, not this openinfo connection.
 */
public java.util.Vector getDatabasesForHost(String datahost) throws java.sql.SQLException {
	OB_Openexec exec = new OB_Openexec(datahost);
	java.util.Vector rv;
	try {
		rv = exec.getDatabasesForHost();
	} finally {
		exec.close();
	}
	return(rv);
}

public boolean registerRADname(String name, String database, String databaseHost, String databaseLogin) throws java.sql.SQLException {
	String result;
	boolean rv = false;
	String localhost;
	
	try {
		sendDictionaryRequest();
		sendKeyValue("action", "register_RADapp");
		sendKeyValue("name", name);
		sendKeyValue("database", database);
		sendKeyValue("databasehost", databaseHost);
		sendKeyValue("databaselogin", databaseLogin);
		sendKeyValue("loginhost", name);
		try {
			localhost = java.net.InetAddress.getLocalHost().getHostAddress();
		} catch (java.net.UnknownHostException e) {
			// An unresolvable local address is sent as an empty string instead of aborting
			// registration.
			localhost  = "";
		}
		sendKeyValue("loginhost", localhost);
		flush();
		readResponse();
		result = (String)getValue("result");
		// Only the exact reply "succeed" counts as success.
		if (result != null && result.equals("succeed")) {
			rv = true;
		}
		return(rv);
	} catch (IOException e) {
		throw new java.sql.SQLException(getErrorMessage(communicationErrorCode),
									    "08006", communicationErrorCode);
	}
}
public Hashtable getUserPreferences() throws java.sql.SQLException {
	String changePreferences,  startDatabases, loginDisplay, databases;
	Hashtable prefsHash;

	try {
		sendDictionaryRequest();
		sendKeyValue("action", "get_userpreferences");
		sendKeyValue("key", "*");
		flush();
		readResponse();
	} catch (IOException e) {
		throw new java.sql.SQLException(getErrorMessage(communicationErrorCode),
									    "08006", communicationErrorCode);
	}

	prefsHash = new Hashtable();
	changePreferences = (String)getValue("changePreferences");	
	// Absent keys get defaults: YES, YES, "basic" and an empty databases string.
	if (changePreferences == null) { changePreferences = "YES"; }
	prefsHash.put("changePreferences", changePreferences);

	startDatabases = (String)getValue("startDatabases");
	if (startDatabases == null) { startDatabases = "YES"; }
	prefsHash.put("startDatabases", startDatabases);

	loginDisplay = (String)getValue("loginDisplay");
	if (loginDisplay == null) { loginDisplay = "basic"; }
	prefsHash.put("loginDisplay", loginDisplay);

	databases = (String)getValue("databases");
	if (databases == null) { databases = ""; }
	// Keeps the raw string alongside the parsed form under "databases".
	prefsHash.put("databasesString", databases);
	prefsHash.put("databases", getArrayFromString(databases));

	return(prefsHash);
}

public static Vector getArrayFromString(String dbString) {
	Vector ob_dbs;
	Vector array;
	int index, size;
	String db;
	
	ob_dbs = new Vector();
	// Never returns null; null or empty input gives an empty vector. Empty "|" entries are
	// dropped.
	if (dbString == null || dbString.equals("")) {
		return(ob_dbs);
	}
	
	array =  OB_Tools.getTokens(dbString, "|");
	size = array.size();
	for (index = 0; index < size; index++) {
		db = (String) array.elementAt(index);
		if (!db.equals("")) {
			ob_dbs.addElement(OB_Tools.getTokens(db, ":"));
		}
	}
	return(ob_dbs);
}

public static String getStringFromArray(Vector dbVector) {
	int index, size;
	StringBuffer buffer;
	Vector db;
	
	buffer = new StringBuffer(128);
	size = dbVector.size();
	// Each inner vector needs at least three elements. Each element is followed by ":", so
	// [[a,b,c],[d,e,f]] gives "a:b:c:|d:e:f:".
	for (index = 0; index < size; index++) {
		db = (Vector)dbVector.elementAt(index);
		buffer.append(db.elementAt(0)).append(":");
		buffer.append(db.elementAt(1)).append(":");
		buffer.append(db.elementAt(2)).append(":");
		if ((index + 1) < size) {
			buffer.append("|");
		}
	}
	return(buffer.toString());
}

}
