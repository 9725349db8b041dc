/*
 * Checks that PrefFile parses a file of PREF blocks into values typed by each block's TYPE, that
 * Preference entries can be changed and written back with save(), and that registered listeners
 * hear about saves. The test reloads the saved file to confirm the changes and checks that a
 * removed listener hears nothing more.
 */
package com.solsavia.pref;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrefFileTest {

    /**
     * Builds one block with comment, type, key and value, followed by a blank line.
     */
    private static String pref(String type, String key, String value) {
        return "<PREF>\n<COMMENT>" + key + " setting</COMMENT>\n<TYPE>" + type + "</TYPE>\n<KEY>" + key
                + "</KEY>\n<VALUE>" + value + "</VALUE>\n</PREF>\n\n";
    }

    @Test
    void readsTypedValuesChangesSavesAndTellsListeners(@TempDir Path dir) throws Exception {
        File file = dir.resolve("server.pref").toFile();
        // The last block has no COMMENT and no trailing blank line, so the parser must accept
        // both.
        Files.writeString(file.toPath(), pref("checkbox", "autostart", "1") + pref("int", "port", "20222")
                + pref("long", "cache", "4294967296") + pref("list", "hosts", "alpha, beta,,gamma")
                + "<PREF>\n<TYPE>textfield</TYPE>\n<KEY>name</KEY>\n<VALUE>demo</VALUE>\n</PREF>\n");

        PrefFile prefs = new PrefFile(file.getPath());
        assertEquals(Boolean.TRUE, prefs.getValue("autostart"));
        assertEquals(Integer.valueOf(20222), prefs.getValue("port"));
        // 4294967296 is beyond the range of an int, so the long type must give a Long.
        assertEquals(Long.valueOf(4294967296L), prefs.getValue("cache"));
        // A list value is split on commas, trimmed and stripped of empty items: "alpha,
        // beta,,gamma" gives alpha, beta, gamma.
        assertEquals(new Vector<>(Arrays.asList("alpha", "beta", "gamma")), prefs.getValue("hosts"));
        assertEquals("demo", prefs.getValue("name"));

        AtomicInteger told = new AtomicInteger();
        PrefListener listener = told::incrementAndGet;
        prefs.addListener(listener);
        ((Preference) prefs.elementAt(1)).setValue(Integer.valueOf(20300));
        ((Preference) prefs.elementAt(0)).setValue(Boolean.FALSE);
        prefs.save();
        // Two setValue calls and one save leave the count at 1, so a single notification is sent
        // in all; elementAt follows file order, with 0 as autostart and 1 as port.
        assertEquals(1, told.get());

        // Reloading through the File constructor shows that save wrote both changes and kept the
        // untouched entry.
        PrefFile reloaded = new PrefFile(file);
        assertEquals(Integer.valueOf(20300), reloaded.getValue("port"));
        assertEquals(Boolean.FALSE, reloaded.getValue("autostart"));
        assertEquals("demo", reloaded.getValue("name"));

        prefs.removeListener(listener);
        prefs.save();
        // Once the listener is removed, a further save leaves the count unchanged.
        assertEquals(1, told.get());
    }
}
