/*
 * Checks that an ObBasicDataSource survives a round trip through its JNDI Reference. Six
 * properties are set, the object from getReference() is handed to NamingManager.getObjectInstance,
 * and the result must be a new ObBasicDataSource with each property equal to the one set.
 */
package com.solsavia.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import javax.naming.spi.NamingManager;

import org.junit.jupiter.api.Test;

class ObBasicDataSourceTest {

    @Test
    void referenceRebuildsTheDataSource() throws Exception {
        ObBasicDataSource source = new ObBasicDataSource();
        source.setDescription("orders");
        source.setServerName("db.example");
        source.setDatabaseName("demo");
        source.setUser("admin");
        source.setPassword("secret");
        source.setApplicationName("billing");

        // The name, context and environment are all null, so the Reference and the factory it
        // names must carry every property on their own.
        Object rebuilt = NamingManager.getObjectInstance(source.getReference(), null, null, null);

        ObBasicDataSource copy = assertInstanceOf(ObBasicDataSource.class, rebuilt);
        assertEquals("orders", copy.getDescription());
        assertEquals("db.example", copy.getServerName());
        assertEquals("demo", copy.getDatabaseName());
        assertEquals("admin", copy.getUser());
        // The password is expected back as well, so the reference must hold it along with the
        // other properties.
        assertEquals("secret", copy.getPassword());
        assertEquals("billing", copy.getApplicationName());
    }
}
