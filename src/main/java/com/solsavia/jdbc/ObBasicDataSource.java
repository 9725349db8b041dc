package com.solsavia.jdbc;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

/**
 * getReference records the settings as string addresses so the data source can be rebuilt from a
 * JNDI binding.
 */
public class ObBasicDataSource implements DataSource,
                                          Referenceable,
                                          Serializable
{
	protected String databaseName;
	protected String dataSourceName;
	protected String description;
	protected String password;
	protected String serverName;
	protected String user;
	protected String applicationName;
	/**
	 * Login timeout in seconds.
	 */
	protected int    loginTimeout;
	protected PrintWriter logWriter;
	
	public Connection getConnection() throws SQLException
	{
		return getConnection(getUser(), getPassword());
	}

	public Connection getConnection(String username, String password) throws SQLException
	{
	   // The URL argument is null and the connection is built from this object's fields.
	   // loginTimeout and logWriter are not passed to it.
	   return  new ObConnection(null, getServerName(), getDatabaseName(), username, password, getApplicationName());
	}

	public PrintWriter getLogWriter() throws SQLException
	{
		return logWriter;
	}

	public void setLogWriter(PrintWriter writer) throws SQLException
	{
		logWriter = writer;
	}

	public void setLoginTimeout(int seconds) throws SQLException
	{
		loginTimeout = seconds;
	}

	public int getLoginTimeout() throws SQLException
	{
		return loginTimeout;
	}

	public Reference getReference() throws NamingException
	{
		// The address names here, for example "appName" rather than "applicationName", are the
		// ones the object factory has to read back. dataSourceName and loginTimeout are not
		// recorded.
		Reference ref = new Reference(this.getClass().getName(), ObObjectFactory.class.getName(), null);

		ref.add(new StringRefAddr("description", getDescription()));
		ref.add(new StringRefAddr("serverName", getServerName()));
		ref.add(new StringRefAddr("databaseName", getDatabaseName()));
		ref.add(new StringRefAddr("user", getUser()));
		ref.add(new StringRefAddr("password", getPassword()));
		ref.add(new StringRefAddr("appName", getApplicationName()));
		return ref;
	}

	/**
	* @return The database name
	*/
	public String getDatabaseName()
	{
		return  databaseName;
	}

	/**
	* Sets the database name of the DataSource object
	* @param databaseName database name
	*/
	public void setDatabaseName(String databaseName)
	{
		this.databaseName = databaseName;
	}

	/**
	* @return The Data Source Name
	*/
	public String getDataSourceName()
	{
		return  dataSourceName;
	}

	/**
	* Sets the Data Source Name of the DataSource object
	* @param dataSourceName Data Source Name
	*/
	public void setDataSourceName(String dataSourceName)
	{
		this.dataSourceName = dataSourceName;
	}

	/**
	* @return The description
	*/
	public String getDescription()
	{
		return description;
	}

	/**
	* Sets the description of the DataSource object
	* @param description
	*/
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	* @return the password user's password
	*/
	public String getPassword()
	{
		return password;
	}

	/**
	* Sets the password of the DataSource object
	* @param password user's password
	*/
	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	* @return The server name of the DataSource object
	*/

	public String getServerName()
	{
		return serverName;
	}

	/**
	* Sets the server name of the DataSource object
	* @param serverName server name
	*/
	public void setServerName(String serverName)
	{
		this.serverName = serverName;
	}


	/**
	* @return The user
	*/
	public String getUser()
	{
		return user;
	}

	/**
	* Sets the user name of the DataSource object
	* @param user user name
	*/
	public void setUser(String user)
	{
		this.user = user;
	}

	/**
	* @return Application Name - used for identifying the connection
	*/
	public String getApplicationName()
	{
		return applicationName;
	}

	/**
	* Sets the Application Name of the calling source
	* @param appname Application Name - descibes calling source
	*/
	public void setApplicationName(String appname)
	{
		this.applicationName = appname;
	}

	// JDBC 4 members

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException("This method is not supported yet...", "0A000");
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return ObDriver.unwrap(this, iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return iface.isInstance(this);
	}
}
