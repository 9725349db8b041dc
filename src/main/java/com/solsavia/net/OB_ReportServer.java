/*
 * Opens a connection to a report server whose host and port are looked up through an openinfo
 * connection, then asks it to run reports. The factory asks openinfo for the port of
 * "RADreportserver" on any host ("*") and takes the address returned in the same reply.
 */
package com.solsavia.net;

import java.io.IOException;
import java.sql.SQLException;

/**
* Used to communicate with the Openbase report server running on a
* machine.  The port of the report server is found through OB_Openinfo.
* 
* @see OB_Openinfo
**/
 
public class OB_ReportServer extends BlobConnection {

public OB_ReportServer (String host, int portNumber) throws java.sql.SQLException {
	super(host, portNumber,  "report server");
}

static public OB_ReportServer createOB_ReportServer(String host, OB_Openinfo openinfo) throws java.sql.SQLException {
	OB_Openinfo oi = openinfo;
	String port, portHost;
	if (oi == null) {
		oi = OB_Openinfo.createOB_Openinfo(host, null);
	}
	try {
		// getPortHostName reads a value from the reply to getPortNumber, so it must come right
		// after it. The openinfo is closed only if it was created here, even when the lookup
		// fails.
		port = oi.getPortNumber("*", "RADreportserver");
		portHost = oi.getPortHostName();
	} finally {
		if (openinfo == null) {
			oi.close();
		}
	}
	// A port that is not a number makes parseInt throw NumberFormatException.
	return(new OB_ReportServer(portHost, Integer.parseInt(port)));
}
static public OB_ReportServer createOB_ReportServer(String host) throws java.sql.SQLException {
	return(createOB_ReportServer(host, null));
}
public void executeReport(String name, String type, String keyAttr, String keyValue) throws java.sql.SQLException {
	try {
		sendDictionaryRequest();
		sendKeyValue("action", "runReport");
		sendKeyValue("reportName",   name);
		sendKeyValue("entity",       type);
		sendKeyValue("keyAttribute", keyAttr);
		sendKeyValue("keyValue",     keyValue);
		flush();
		readBlobResponse();
	} catch (IOException e) {
		throw new java.sql.SQLException(getErrorMessage(communicationErrorCode),
									    "08006", communicationErrorCode);
	}
}
}
