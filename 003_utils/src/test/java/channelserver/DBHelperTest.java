/*
 * Runs DBHelper against the live database described by the prepared tray working folder. The tests
 * cover a user's add, check, edit and delete cycle, the history-day count written into a scheduled
 * event, the import of text reports into the gprs table, and the exception on a failed connection.
 * Names are made unique with System.nanoTime, and each test removes its rows or restores the
 * setting it changed.
 */
package channelserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

import gui.TrayWorkingFolder;

/** Users and the history days through the tray's DBHelper against MariaDB. */
public class DBHelperTest {

    /**
     * Runs once before all tests so DBHelper and ParseFiles.getDbParams find their configuration
     * files.
     */
    @BeforeClass
    public static void prepareWorkingFolder() throws Exception {
        TrayWorkingFolder.prepare();
    }

    /**
     * Searches getUsers row by row and returns null when no row has the name. The final delete
     * check relies on that null.
     */
    private static String[] find(String name) {
        for (String[] u : DBHelper.getUsers()) {
            if (u[0].equals(name)) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void addEditDeleteUser() throws Exception {
        // nanoTime modulo 100000 gives a suffix from 0 to 99999, so clashes with rows left by
        // earlier runs are unlikely.
        String name = "user" + (System.nanoTime() % 100000);
        assertTrue(DBHelper.addUser(name, "pass123", 1, new String[]{"Y", "N", "Y", "N", "N", "Y"}));
        String[] u = find(name);
        assertEquals("1", u[2]);
        // The six rights come back in columns 3 to 8, in the order they were passed to addUser.
        assertEquals("YNYNNY", u[3] + u[4] + u[5] + u[6] + u[7] + u[8]);
        assertTrue(DBHelper.checkUser(name, "pass123"));
        assertFalse(DBHelper.checkUser(name, "wrong12"));
        // Passing the stored value u[1] back as the password keeps the old one, which the pass123
        // check below confirms.
        DBHelper.editUser(name, u[1], 0, new String[]{"Y", "Y", "Y", "Y", "Y", "Y"});
        assertTrue(DBHelper.checkUser(name, "pass123"));
        // A new plain password replaces the old one. Access 0 is then read back as "0".
        DBHelper.editUser(name, "newpass1", 0, new String[]{"Y", "Y", "Y", "Y", "Y", "Y"});
        assertTrue(DBHelper.checkUser(name, "newpass1"));
        assertEquals("0", find(name)[2]);
        DBHelper.deleteUser(name);
        assertNull(find(name));
    }

    @Test
    public void histDaysReachTheEvent() throws Exception {
        // The scheduler is switched on first so the event that updHistDays rewrites can be read
        // back.
        DBHelper.turnOnSchedulerIfOff();
        DBHelper.updHistDays(33);
        String[] db = utils.ParseFiles.getDbParams();
        try (Connection cn = DriverManager.getConnection("jdbc:mysql://" + db[0] + ":" + db[1] + "/irzserver?user=" + db[2] + "&password=" + db[3]);
             ResultSet rs = cn.createStatement().executeQuery("SELECT event_definition FROM information_schema.events WHERE event_name='clear_commands_event'")) {
            assertTrue(rs.next());
            // The event body has to call clear_commands with the new day count. The assertion
            // message shows the actual definition when it does not.
            assertTrue(rs.getString(1), rs.getString(1).contains("clear_commands(33)"));
        } finally {
            // The default is restored even when an assertion fails.
            DBHelper.updHistDays(DBHelper.defHistDays);
        }
    }

    /** Old text reports: an empty log stops no import, and a GPRS line with two fields (end date;traffic) becomes a row. */
    @Test
    public void reportImport() throws Exception {
        String imei = "report" + (System.nanoTime() % 100000);
        java.io.File reports = gui.TrayWorkingFolder.DIR.resolve("reports").toFile();
        // An empty calls log sits next to the GPRS report, to show that an empty file does not
        // stop the import.
        org.apache.commons.io.FileUtils.writeStringToFile(new java.io.File(reports, "remotecontrol/calls/2020_01.log"), "", "UTF-8");
        // The GPRS line holds only an end date in the default locale format and traffic 777, so
        // the signal column is expected to stay NULL.
        org.apache.commons.io.FileUtils.writeStringToFile(new java.io.File(reports, "gprs/2020_01/" + imei + ".log"),
                java.text.DateFormat.getDateTimeInstance().format(new java.util.Date()) + ";777\n", "UTF-8");
        String[] db = utils.ParseFiles.getDbParams();
        try (Connection cn = DriverManager.getConnection("jdbc:mysql://" + db[0] + ":" + db[1] + "/irzserver?user=" + db[2] + "&password=" + db[3])) {
            try {
                DBHelper.importRepsToDB();
                ResultSet rs = cn.createStatement().executeQuery("SELECT traffic, `signal` FROM gprs WHERE imei='" + imei + "'");
                assertTrue(rs.next());
                assertEquals(777, rs.getInt(1));
                assertNull(rs.getObject(2));
            } finally {
                // The imported row and the whole reports folder are removed whatever the outcome.
                cn.createStatement().executeUpdate("DELETE FROM gprs WHERE imei='" + imei + "'");
                org.apache.commons.io.FileUtils.deleteDirectory(reports);
            }
        }
    }

    /** The tray's main retries only when the connect error reaches it. */
    @Test(expected = SQLException.class)
    public void connectErrorIsThrown() throws Exception {
        try {
            // Connecting to port 1 on localhost has to fail with an SQLException. The finally
            // block then reconnects with the configured parameters, so later tests find a working
            // connection.
            DBHelper.connectMySqlDb("127.0.0.1", "1", "admin", "x");
        } finally {
            String[] db = utils.ParseFiles.getDbParams();
            assertNotNull(db);
            DBHelper.connectMySqlDb(db[0], db[1], db[2], db[3]);
        }
    }
}
