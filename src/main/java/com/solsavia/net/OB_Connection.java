package com.solsavia.net;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * <code>OB_Connection</code> is a connection to an OPENBASE process 
 * like the openexec.
 *
 * @see OB_Openexec
 */
public abstract class OB_Connection {
  /** OPENBASE communication version number */
  public static final String COM_VERSION = "2.0";

  /* Exception type */
  protected static final int versionErrorCode = 20;
  protected static final int connectErrorCode = 21;
  protected static final int communicationErrorCode = 22;
  protected static final int closeErrorCode = 23;

  /** Default size of the results table */
  protected static final int initialCapacity = 10;
  
  /** Default read and write buffer size of the stream */
  protected static final int defaultBufferSize = 1024;
  protected static final int defaultBlockSize = 512;
  
  /** Name of the protocol used (string) */
  protected String protocolName;
  
  /** OPENBASE communication protocol stream */
  protected ProtocolStream stream;
  
  /** StringBuffer for text operations */
  protected StringBuffer textBuffer;

  /** Table for command respone results */
  protected Hashtable results;
  protected int resultCount;
  
  /** Port number of the OPENBASE process we're connected to */
  protected int portNumber = -1;
  
  /** Read/write buffer sizes */
  protected int readBufferSize;
  protected int writeBufferSize;
  
  /** Flag indicating if the OPENBASE process is reached */
  protected boolean connected;

  /** State of the exchange, set by subclasses (3: a reply has arrived) */
  protected int state;
  
  /** 
   * Ip address or hostname of the host of the OPENBASE process 
   * we're connected to 
   */
  protected String host;

  /** 
   * Creates a connection with two standard buffer size 
   * for read and write operation 
   */
  protected OB_Connection(String host, String protocolName) {
    this(host, protocolName, defaultBufferSize, defaultBlockSize);
  }

  /** 
   * Creates a connection with differents buffer size 
   * for read and write operation 
   */
  protected OB_Connection(String host, String protocolName, 
                          int readBufferSize, int writeBufferSize) {
    this.host = host;
    this.protocolName = protocolName;
    this.readBufferSize = readBufferSize;
    this.writeBufferSize = writeBufferSize;
    results = new Hashtable(initialCapacity);
    textBuffer = new StringBuffer(32);
  }

  /** Connect to a port on the host */
  protected void connectPort(int connectingPortNumber) 
    throws SQLException {
    connect(getHost(), connectingPortNumber);
  }

  /** Connect to a host at a particular port number */
  protected void connect(String connectingHost, int connectingPortNumber)
    throws SQLException {
    this.portNumber = connectingPortNumber;
    close();
    try {
      stream = new ProtocolStream(connectingPortNumber, connectingHost, 
                                  this.readBufferSize, this.writeBufferSize);
      connected = true;
    } catch(IOException e) {
      throw new SQLException(getErrorMessage(connectErrorCode), "08006", 
                             connectErrorCode);
    }
    try {
      handshake();
    } catch(SQLException e) {
      close();
      throw e;
    }
  }

  /** Get the host of the process */
  public String getHost() {
    return this.host;
  }

  /** Get the port number of the process */
  public int getPortNumber() {
    return this.portNumber;
  }
  
  /** Return true if the process is reachable */
  public boolean isConnected() {
    return connected;
  }
  
  /** Returns the error message for a specific error code */
  protected String getErrorMessage(int errorCode) {
    String message;
    switch (errorCode) {
    case versionErrorCode : 
      message = ("The communication version protocol is not supported/recognized by the " 
                 + protocolName);
      break;
    case connectErrorCode : 
      message = ("Can not connect to the " + protocolName + " at '" 
                 + this.host + "'");
      break;
    case communicationErrorCode : 
      message = ("There is a communication problem with the " 
                 + protocolName);
      break;
    case closeErrorCode : 
      message = ("Problem while closing the connection with the " 
                 + protocolName);
      break;
    default : message = "Unknown error.";
    }
    return message;
  }

  /** 
   * Close the connection with the process.
   * Close operation should be allowed multiple times.
   */
  public void close() throws SQLException {
    if (this.stream != null) {
      try {
        this.stream.close();
      } catch(IOException e) {
        throw new SQLException(getErrorMessage(closeErrorCode), "08006", 
                               closeErrorCode);
      } finally {
        this.stream = null;
        this.connected = false;
      }
    }
  }

  protected void sendDictionaryRequest() throws java.io.IOException {
    this.stream.writeString("|dict|");
  }

  protected void sendKeyValue(String key, String value) throws java.io.IOException {
    this.stream.writeString(key);
    this.stream.writeString(value);
  }
  
  protected void flush() throws java.io.IOException{
    this.stream.endRequest();
  }

  /** Read the response of a request */
  protected void readResponse() throws java.io.IOException {
    String flag = (String)readObject();
    if (flag != null) {
      if (flag.startsWith("|di")) 
        readDictionary();
      else if (flag.startsWith("|da")) 
        readCommandResponse();
    }
  }
  
  /** Read an object */
  protected Object readObject() throws java.io.IOException {
    return this.stream.readObject();
  }
  
  /** Read some raw data */
  protected Object readData() throws java.io.IOException {
    return this.stream.readData();
  }
  
  private void readDictionary() throws java.io.IOException{
    Object key, value;
    resultCount = 0;
    this.results.clear();
    while ((key = readObject()) != null) {
      value = readObject();
      this.results.put(key, value);
      resultCount++;
    }
  }

  protected void readCommandResponse() throws java.io.IOException {
    Object action, parameter, data;
    this.results.clear();
    resultCount = 0;

    action = readObject();
    if (action != null) {
      results.put("action", action);
      parameter = readObject();
      if (parameter != null) {
        results.put("parameter", parameter);
        data = readData();
        if (data != null) {
          results.put("data", data);
          readObject(); // For End Key  
          resultCount = 3;
        }
      }
    }
  }
  
  protected Object getValue(String key) {
    return this.results.get(key);
  }

  protected int handshake() throws SQLException {
    int handshakeVersion = 0;
    try {
      sendVersion();
      handshakeVersion = readInt();
      if (handshakeVersion == 0)
        throw new SQLException(getErrorMessage(versionErrorCode), "08007", 
                               versionErrorCode);
    } catch (java.io.IOException e) {
      throw new SQLException(getErrorMessage(communicationErrorCode), "08006", 
                             communicationErrorCode);
    }
    return handshakeVersion;
  }

  protected void sendVersion() throws java.io.IOException {
    byte [] versionBytes = COM_VERSION.getBytes("ISO8859_1");
    int      versionLength = versionBytes.length;
    this.stream.writeByte((byte)35);
    this.stream.writeByte((byte)versionLength);
    this.stream.writeBytes(versionBytes);
    
    // flush the buffer and send now 
    this.stream.flush();
  }

  protected int readInt() throws java.io.IOException {
    return this.stream.readInt();
  }

}
