/*
 * Exercises the OB_Openinfo, OB_Openexec and OB_ReportServer clients against the servers that
 * StandIns.shared() provides. Results are checked on the server side through the public fields
 * databases, applications and lastChange of that shared object. All tests use the same StandIns,
 * so a database created, renamed or deleted in one test is still that way for the others. The
 * openexec test uses its own database names for this reason. Loading the driver at startup lets
 * that test connect through DriverManager to the database it starts.
 */
package com.solsavia.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import com.solsavia.jdbc.ObConnection;
import com.solsavia.stubs.DatabaseServer;
import com.solsavia.stubs.Openexec;
import com.solsavia.stubs.StandIns;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Openinfo, openexec and the report server. */
class HelperProcessTest {
    private static StandIns standIns;

    @BeforeAll
    static void startStandIns() throws Exception {
        standIns = StandIns.shared();
        // Loads the driver class so that DriverManager can serve the jdbc URL used in the openexec
        // test.
        Class.forName("com.solsavia.jdbc.ObDriver");
    }

    @Test
    void asksOpeninfoAboutTheHost() throws Exception {
        // This database is registered but never started, so the states table can be checked for a
        // stopped entry next to the running demo one.
        standIns.put(new DatabaseServer("idle", StandIns.LOGIN, StandIns.PASSWORD));
        OB_Openinfo openinfo = OB_Openinfo.createOB_Openinfo(StandIns.HOST);
        Hashtable host = openinfo.getHostInfo();
        // The servers run in this process, so the host info must match the local machine's name
        // and address.
        assertEquals(InetAddress.getLocalHost().getHostName(), host.get("hostName"));
        assertEquals(InetAddress.getLocalHost().getHostAddress(), host.get("ipAddress"));
        // The change timestamp is the server's lastChange value, sent as a decimal string.
        assertEquals(String.valueOf(standIns.lastChange), openinfo.getChangeTimestamp());
        Hashtable states = openinfo.getDatabaseStates();
        assertEquals("running", states.get(StandIns.DEMO));
        assertEquals("stopped", states.get("idle"));
        // The reported port is the one the demo server really listens on, returned as a string.
        assertEquals(String.valueOf(standIns.databases.get(StandIns.DEMO).getPort()), openinfo.getPortNumber(StandIns.HOST, StandIns.DEMO));
        assertEquals(StandIns.HOST, openinfo.getPortHostName());
        // getHosts fills this table as a side effect, mapping each host key to the machine name,
        // and returns only the keys.
        Hashtable names = new Hashtable();
        assertEquals(new Vector<>(Arrays.asList(StandIns.HOST)), openinfo.getHosts(names));
        assertEquals(InetAddress.getLocalHost().getHostName(), names.get(StandIns.HOST));
        assertTrue(openinfo.getDatabasesForHost(StandIns.HOST).contains(StandIns.DEMO));
        // The registered application name must appear in the server's applications map, pointing
        // at the demo database.
        assertTrue(openinfo.registerRADname("orders", StandIns.DEMO, StandIns.HOST, StandIns.LOGIN));
        assertEquals(StandIns.DEMO, standIns.applications.get("orders"));
        Hashtable preferences = openinfo.getUserPreferences();
        assertEquals("advanced", preferences.get("loginDisplay"));
        assertEquals("NO", preferences.get("changePreferences"));
        Vector databases = (Vector) preferences.get("databases");
        // Each entry of the databases preference is a vector of database, host, login and an empty
        // fourth field.
        assertEquals(new Vector<>(Arrays.asList(StandIns.DEMO, StandIns.HOST, StandIns.LOGIN, "")), databases.elementAt(0));
        // A second states request on the same openinfo must still work after all the calls before
        // it.
        assertEquals("running", openinfo.getDatabaseStates().get(StandIns.DEMO));
        openinfo.close();

        // Groups are split on the bar and fields end with a colon, and the text must come back
        // unchanged, trailing colons included.
        Vector array = OB_Openinfo.getArrayFromString("a:b:c:|d:e:f:");
        assertEquals("a:b:c:|d:e:f:", OB_Openinfo.getStringFromArray(array));

        // Nothing listens on 20222 at 127.0.0.2; openexec there names the openinfo host.
        Openexec elsewhere = new Openexec(standIns, "127.0.0.2", Openexec.PORT);
        // The finally block closes the extra openexec even when an assertion fails.
        try {
            // The lookup at the second address goes through the openexec listening there, and the
            // object it returns reports the openinfo host that openexec names, not the address it
            // was asked for.
            OB_Openinfo found = OB_Openinfo.createOB_Openinfo("127.0.0.2");
            assertEquals(StandIns.HOST, found.getHost());
            assertNotNull(found.getChangeTimestamp());
            found.close();
        } finally {
            elsewhere.close();
        }
    }

    @Test
    void administersDatabasesThroughOpenexec() throws Exception {
        OB_Openexec openexec = new OB_Openexec(StandIns.HOST);
        assertEquals(StandIns.HOST, openexec.getOpenInfoIPAddress());
        assertTrue(openexec.checkPassword(StandIns.PASSWORD));
        assertFalse(openexec.checkPassword("guess"));
        // From here on, pw is the database password that every change must pass; the next line
        // shows that a wrong one makes the setter return false.
        assertNotNull(openexec.newDatabase("sales", "pw"));
        assertFalse(openexec.setDescriptionForDatabase("Sales", "sales", "wrong"));
        assertTrue(openexec.setDescriptionForDatabase("Sales figures", "sales", "pw"));
        assertEquals("Sales figures", openexec.getDescriptionForDatabase("sales"));
        assertTrue(openexec.setEncodingForDatabase("5", "sales", "pw"));
        assertEquals("5", openexec.getEncodingForDatabase("sales"));
        // Binding port 0 picks a free port, and the socket is closed at once so the database
        // server can listen on that port after it starts.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        assertTrue(openexec.setPortNumberForDatabase(port, "sales", "pw"));
        assertEquals(port, openexec.getPortNumberForDatabase("sales"));
        assertTrue(openexec.setAutoStartForDatabase(true, "sales", "pw"));
        assertTrue(openexec.isAutostartEnabledForDatabase("sales"));
        assertTrue(openexec.setEncryptionForDatabase(true, "sales", "pw"));
        assertTrue(openexec.getEncryptionForDatabase("sales"));
        assertTrue(openexec.setNotificationForDatabase(3, "sales", "pw"));
        assertEquals(3, openexec.getNotificationForDatabase("sales"));
        // getDistributedKeyForDatabase fills this array: index 0 gets 4 and index 1 gets 7, as set
        // on the next line.
        int[] key = new int[2];
        assertTrue(openexec.setDistributedKey(4, 7, "sales", "pw"));
        assertTrue(openexec.getDistributedKeyForDatabase("sales", key));
        assertEquals(4, key[0]);
        assertEquals(7, key[1]);
        assertTrue(openexec.addDatabaseToHostCode("sales", "east", "pw"));
        // Host code east then lists the sales database alone.
        assertEquals(new Vector<>(Arrays.asList("sales")), openexec.getDatabasesForHost("east", null));
        assertTrue(openexec.renameDatabase("sales", "revenue", "pw"));
        // Start uses the new name, since the rename has already taken effect; the last two
        // arguments are left empty.
        assertTrue(openexec.startDatabase("revenue", "pw", "", ""));
        // The login must accept pw, the password given to newDatabase.
        try (Connection connection = DriverManager.getConnection("jdbc:openbase://127.0.0.1/revenue", StandIns.LOGIN, "pw")) {
            assertEquals(port, standIns.databases.get("revenue").getPort());
            // The encoding set as the string "5" comes back on the connection as the int 5.
            assertEquals(5, ((ObConnection) connection).getNetConnection().getDatabaseEncodingType());
            // Creates a table so the database has contents before it is duplicated.
            connection.createStatement().executeUpdate("CREATE TABLE kept (id INT)");
        }
        assertTrue(openexec.duplicateDatabase("revenue", "revenue2", "pw"));
        // The duplicate carries over the description of the source database.
        assertEquals("Sales figures", openexec.getDescriptionForDatabase("revenue2"));
        assertTrue(openexec.moveDatabase("revenue2", "pw", StandIns.HOST, StandIns.PASSWORD));
        assertTrue(openexec.deleteDatabase("revenue", "pw"));
        // After the delete, the no-argument host listing must no longer contain revenue.
        assertFalse(openexec.getDatabasesForHost().contains("revenue"));
        assertFalse(openexec.setPasswordTo("new", "wrong"));
        openexec.close();
    }

    @Test
    void runsAReport() throws Exception {
        OB_ReportServer reports = OB_ReportServer.createOB_ReportServer(StandIns.HOST);
        reports.executeReport("invoice", "Order", "id", "42");
        // The report bytes, read as UTF-8, are built from the report name, the table, the column
        // and the value passed to executeReport.
        assertEquals("Report invoice\nOrder where id = 42\n", new String(reports.getBlobData(), StandardCharsets.UTF_8));
        reports.close();
    }
}
