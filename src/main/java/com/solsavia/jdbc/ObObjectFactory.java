/*
 * Acts as a JNDI object factory: a Reference whose class name is ObBasicDataSource yields a new
 * data source with six string address entries copied into its setters, while any other object, or
 * a Reference to another class, yields null.
 */
package com.solsavia.jdbc;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Rebuilds an ObBasicDataSource from the Reference that ObBasicDataSource.getReference gives.
 */
public class ObObjectFactory implements ObjectFactory
{
	public Object getObjectInstance(Object object, Name name, Context context, Hashtable environment) throws Exception
	{
		ObBasicDataSource dataSource = null;
		if (object instanceof Reference)
		{
			Reference ref = (Reference)object;
			if (ObBasicDataSource.class.getName().equals(ref.getClassName()))
			{
				dataSource = new ObBasicDataSource();
				dataSource.setDescription(address(ref, "description"));
				dataSource.setServerName(address(ref, "serverName"));
				dataSource.setDatabaseName(address(ref, "databaseName"));
				dataSource.setUser(address(ref, "user"));
				dataSource.setPassword(address(ref, "password"));
				dataSource.setApplicationName(address(ref, "appName"));
			}
		}
		return dataSource;
	}

	/**
	 * Returns the content of the first address of that type as a String; an absent address gives
	 * null, so that setter receives null.
	 */
	private static String address(Reference ref, String type)
	{
		RefAddr addr = ref.get(type);
		return (addr == null) ? null : (String)addr.getContent();
	}
}
