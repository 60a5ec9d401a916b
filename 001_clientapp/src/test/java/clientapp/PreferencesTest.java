/*
 * Checks, without a server, that the ParseFiles setters and getters round-trip through the
 * preference files and that DBHelper.truncateGprsCsqTables empties the csq and gprs tables. The
 * file test wraps its writes between SettingsBackup.save and restore. The truncate test creates a
 * throwaway database, copies in the table layout from irzserver, inserts one row into each table,
 * points DBHelper.cn at the new database and counts rows through a separate admin connection. Its
 * finally block closes DBHelper.cn and drops the database.
 */
package clientapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * Preferences without a server: the preference files read back as the program reads them, and clearing
 * the statistics (DBHelper.truncateGprsCsqTables) on a connection made like the client's
 * (allowMultiQueries) to a private database holding its own csq and gprs tables.
 */
public class PreferencesTest {

    @Test
    public void preferenceFilesReadBackAsSaved() throws Exception {
        File saved = SettingsBackup.save();
        try {
            MainWindow.loggers = "0";
            // Each getter must return exactly what its setter wrote, in the same order.
            ParseFiles.rememberClientSettings("127.0.0.2", "15719", "7");
            assertArrayEquals(new String[]{"127.0.0.2", "15719", "7"}, ParseFiles.getClientSettings());
            ParseFiles.rememberDbParams("127.0.0.3", "3307");
            assertArrayEquals(new String[]{"127.0.0.3", "3307"}, ParseFiles.getDbParams());
            // The argument order maps to the keys checked below: GPRS enable, CSQ enable, GPRS
            // period, CSQ period.
            ParseFiles.setStatisticDataSettings("false", "true", "3", "4");
            assertEquals("false", ParseFiles.getStatisticDataSettings("ENABLE_GPRS_DATA_STORE"));
            assertEquals("true", ParseFiles.getStatisticDataSettings("ENABLE_CSQ_DATA_STORE"));
            assertEquals("3", ParseFiles.getStatisticDataSettings("GPRS_DATA_PERIOD_STORE"));
            assertEquals("4", ParseFiles.getStatisticDataSettings("CSQ_DATA_PERIOD_STORE"));
            ParseFiles.rememberIndication(true, "9");
            assertTrue(ParseFiles.GetIndication());
            // The timer is written as the string "9" and read back as the int 9.
            assertEquals(9, ParseFiles.getIndicationTimer());
            ParseFiles.rememberGpioStateNotification(false);
            assertEquals(false, ParseFiles.getGpioStateNotification());
        } finally {
            SettingsBackup.restore(saved);
        }
    }

    /** Clearing runs TRUNCATE, which the driver refuses through executeQuery. */
    @Test
    public void clearingStatisticsEmptiesCsqAndGprs() throws Exception {
        MainWindow.loggers = "0";
        // Unique per run, e.g. stats123456, so the created and dropped database never collides
        // with another run.
        String db = "stats" + System.currentTimeMillis() % 1000000;
        // Needed because the CREATE TABLE ... LIKE statements copy from irzserver's csq and gprs.
        LoginTest.schema(); // the tables are copied from irzserver's
        String url = "jdbc:mysql://127.0.0.1:3306/";
        try (Connection admin = DriverManager.getConnection(url + "?user=admin&password=CHANGE_ME");
                Statement st = admin.createStatement()) {
            st.executeUpdate("CREATE DATABASE " + db);
            try {
                st.executeUpdate("CREATE TABLE " + db + ".csq LIKE irzserver.csq");
                st.executeUpdate("CREATE TABLE " + db + ".gprs LIKE irzserver.gprs");
                // One row per table, so a count of 0 afterwards shows the truncation happened.
                st.executeUpdate("INSERT INTO " + db + ".csq (csq, imei, date) VALUES ('20', 'stats', '1')");
                st.executeUpdate("INSERT INTO " + db + ".gprs (imei) VALUES ('stats')");
                // DBHelper works only on its static connection; this one is closed in finally and
                // is not restored to a previous value.
                DBHelper.cn = DriverManager.getConnection(url + db
                        + "?user=admin&password=CHANGE_ME&allowMultiQueries=true");
                assertTrue(DBHelper.truncateGprsCsqTables());
                for (String table : new String[]{"csq", "gprs"}) {
                    // Counted through the admin connection, not the one DBHelper used.
                    try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + db + "." + table)) {
                        rs.next();
                        assertEquals(table, 0, rs.getInt(1));
                    }
                }
            } finally {
                if (DBHelper.cn != null) {
                    DBHelper.cn.close();
                }
                // Dropped even when an assertion fails, so no test database is left behind.
                st.executeUpdate("DROP DATABASE " + db);
            }
        }
    }
}
