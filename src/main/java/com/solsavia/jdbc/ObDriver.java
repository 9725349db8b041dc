/*
 * Registers itself with DriverManager on class load and opens ObConnection objects for URLs made
 * of a prefix, a host, a slash, a database and an optional colon plus application name. connect
 * parses that form and buildUrl builds it, so the two must change together.
 */
package com.solsavia.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class ObDriver implements Driver
{
   protected static int majorVersion;
   protected static int minorVersion;
   protected static int releaseMajor;
   protected static int releaseMinor;
   protected String url;
   /** The driver's name and versions, as printed when it loads. */
   protected static String banner;

   /**
    * Runs once when the class loads, so loading it by name makes DriverManager offer it; a
    * registration failure is only printed, and class loading still succeeds.
    */
   static
   {
      try{
         DriverManager.registerDriver(new ObDriver());
      }catch (SQLException ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Resets the shared static version fields on every construction and logs the banner through
    * DriverManager.
    */
   public ObDriver()
   {
      majorVersion = 0;
      minorVersion = 12;
      releaseMajor = 3;
      releaseMinor = 0;
      banner = "OpenBase JDBC " + releaseMajor + "." + releaseMinor +
                            " driver, version " + majorVersion + "." + minorVersion;
      DriverManager.println(banner + "\n");
   }

   public Connection connect(String url, Properties info) throws SQLException
   {
      ObConnection dbc = null;

      // Set before any check, so getURL reports the last URL passed in, even a rejected one.
      this.url = url;

      if (url != null)
      {
         int  len =  url.length();
         // The prefix is 16 characters long; a length above 17 requires at least two characters
         // after it.
         if (url.startsWith("jdbc:openbase://") &&
              len > 17 )      // chk min len for obdriverURL
         {
             // Finds the slash that ends the host; s > 16 rejects an empty host. Example: the
             // prefix plus "db1/sales:crm" gives s = 19, host "db1", then db "sales" and appName
             // "crm"; the prefix plus "db1/sales" gives db "sales" and no appName.
             int   s = url.indexOf('/', 16);
             if (s != -1 && s > 16)
             {
               String host =  url.substring(16, s);
               if (++s < len) {

               String appName = null;
               String db;
               int s2;
               if ((s2 = url.indexOf(':', s)) == -1)  // optional application name follows a colon
                  db = url.substring(s);
               else
                  {
                     db = url.substring(s, s2);
               		 // A trailing colon with nothing after it leaves appName null.
               		 if (++s2 < len)
               		    appName = url.substring(s2);
                }
               dbc = new ObConnection(url, host, db, info, appName);
               }
            }
         }
      }

      // Null tells DriverManager that this driver declines the URL.
      return dbc;
   }

   public boolean acceptsURL(String url) throws SQLException
   {
      boolean res = false;

      // Only characters 5 to 12 are compared, so the scheme and slashes around the name are not
      // checked.
      if (url.length() < 14)
         return res;

      String s = url.substring(5, 13);
      if (s.equals("openbase"))
         res = true;

      return res;
   }

   public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
   {
      // Ignores both arguments; hostname and database are the only entries marked required.
      DriverPropertyInfo[] dpi = new DriverPropertyInfo[5];

      dpi[0] = new DriverPropertyInfo("hostname", null);
      dpi[0].required = true;
      dpi[1] = new DriverPropertyInfo("database", null);
      dpi[1].required = true;
      dpi[2] = new DriverPropertyInfo("login", null);
      dpi[3] = new DriverPropertyInfo("password", null);
      dpi[4] = new DriverPropertyInfo("appName", null);

      return dpi;
   }

   public int getMajorVersion()
   {
      return majorVersion;
   }

   public int getMinorVersion()
   {
      return minorVersion;
   }

   public boolean jdbcCompliant()
   {
      return false;
   }



   /*************************************************************************
    * Internal Methods
    ************************************************************************/

   protected static String buildUrl(String hostname, String db, String appName)
   {
      // Inverse of connect's parsing: buildUrl("db1", "sales", "") yields the prefix plus
      // "db1/sales", with no colon, because an empty or null appName is dropped.
      String url = "jdbc:openbase://" + hostname + "/" + db;
      if (appName != null && !appName.equals("")) url += ":" + appName;
      return url;
   }
   /**
    * The exception every JDBC member throws that this driver cannot do.
    */
   static SQLException notSupported()
   {
      return new SQLException("This method is not supported yet...", "0A000");
   }

   /**
    * Wrapper.unwrap for the driver's classes, which wrap nothing but themselves.
    */
   static <T> T unwrap(Object wrapper, Class<T> iface) throws SQLException
   {
      if (iface.isInstance(wrapper))
         return iface.cast(wrapper);
      throw new SQLException("Not a wrapper for " + iface.getName());
   }

   public String getURL() {
      return url;
   }

   // JDBC 4 members

   public Logger getParentLogger() throws SQLFeatureNotSupportedException
   {
      throw new SQLFeatureNotSupportedException("This method is not supported yet...", "0A000");
   }
}
