/*
 * Builds an old installation in a temporary folder, then runs NIOServer.main twice as a separate
 * process with that folder as its working directory, checking MariaDB after each run. The SQLite
 * devices and users tables and the text report files are expected to arrive on the first run. The
 * same exactly-one counts after the second run show that nothing was imported twice. Rows are
 * reached through RemoteServer.db() and removed by clean(Statement) before and after the runs, and
 * the folder is deleted in the finally block.
 */
package channelserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Date;
import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * An old installation (SQLite file ChannelServer without the report tables, plus old text
 * reports and ports.ini) in the server's working folder ends up in MariaDB and mainConfig.properties
 * at start, mysqlimp.ini is written, and a second start imports nothing again.
 */
public class MigrationTest {
    /**
     * Ports of the spawned server. The app ports 15406 and 15407 come from the SQLite rows below.
     */
    static final int DEVICE_PORT = 15404, SERVICE_PORT = 15405;
    /**
     * These IMEIs lie outside the DeviceServer and RemoteServer prefixes, so only clean(Statement)
     * removes their rows.
     */
    static final String IMEI = "868000000008031", IMEI2 = "868000000008032", USER = "olduser";

    @Test
    public void oldSqliteAndReportsAreImportedOnce() throws Exception {
        File dir = Files.createTempDirectory("migration").toFile();
        // The schema scripts, language files and database settings are copied so the spawned
        // server finds them relative to its working folder.
        FileUtils.copyDirectory(new File("src/DB"), new File(dir, "src/DB"));
        FileUtils.copyDirectory(new File("lang"), new File(dir, "lang"));
        new File(dir, "lang/selected.ini").delete(); // the server falls back to русский.ini
        FileUtils.copyFile(new File("config/db.ini"), new File(dir, "config/db.ini"));
        // an old ports.ini of four lines (the other settings keep their defaults), an empty loggers.ini and config.properties
        FileUtils.writeStringToFile(new File(dir, "config/ports.ini"), "\n" + DEVICE_PORT + "\n127.0.0.1\n" + SERVICE_PORT + "\n",
                StandardCharsets.UTF_8);
        new File(dir, "config/loggers.ini").createNewFile();
        new File(dir, "config.properties").createNewFile(); // no mode key: main mode
        new File(dir, "serv").mkdir();
        // The SQLite file is named ChannelServer, with no extension, and sits in the working
        // folder. Its devices table has the old set of 20 columns.
        try (Connection lite = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "ChannelServer"));
                Statement st = lite.createStatement()) {
            st.executeUpdate("CREATE TABLE devices (imei TEXT, description TEXT, state INTEGER, ip TEXT, type INTEGER,"
                    + " port INTEGER, firmware INTEGER, sim INTEGER, phone1 TEXT, phone2 TEXT, timetable TEXT, otap TEXT,"
                    + " password TEXT, tc65 INTEGER, mode INTEGER, serveraddress TEXT, delivery INTEGER, revision INTEGER,"
                    + " interf TEXT, hardware TEXT)");
            // IMEI has phone1 set and delivery 1, while IMEI2 has no phone and delivery 0. Both
            // must arrive with delivery still 0 or 1.
            st.executeUpdate("INSERT INTO devices VALUES ('" + IMEI + "', 'old one', 0, '127.0.0.1', 1, 15406, 1, 1,"
                    + " '+79990008031', NULL, NULL, NULL, '1234', 0, 0, NULL, 1, 2, NULL, NULL)");
            st.executeUpdate("INSERT INTO devices VALUES ('" + IMEI2 + "', 'old two', 0, '127.0.0.1', 1, 15407, 1, 1,"
                    + " NULL, NULL, NULL, NULL, '1234', 0, 0, NULL, 0, 2, NULL, NULL)");
            st.executeUpdate("CREATE TABLE users (name TEXT, password TEXT, access INTEGER)");
            st.executeUpdate("INSERT INTO users VALUES ('" + USER + "', 'x', 1)");
        }
        // Report lines carry this timestamp as text in the JVM's default date-time format. The
        // asserts look for this same millisecond value in the imported rows.
        String date = DateFormat.getDateTimeInstance().format(new Date(1577880000000L));
        String added;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream("lang/русский.ini"), StandardCharsets.UTF_8))) {
            // Skips 18 lines of the language file and takes the text after the first space on the
            // next line. That text is the action word of the old device report, which the import
            // must map to action 0.
            for (int i = 0; i < 18; i++) br.readLine();
            added = br.readLine().trim().split(" ", 2)[1];
        }
        FileUtils.writeStringToFile(new File(dir, "reports/devices_in_system/2020_01.log"), date + ";" + added + ";"
                + IMEI + ";old one;0;IP;127.0.0.1;15406;+79990008031;;;\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "reports/remotecontrol/calls/2020_01.log"),
                date + ";" + IMEI + ";old one;1\n", StandardCharsets.UTF_8);
        // An empty log must be accepted without adding any rows.
        new File(dir, "reports/remotecontrol/calls/2020_02.log").createNewFile(); // empty
        FileUtils.writeStringToFile(new File(dir, "reports/remotecontrol/sms/2020_01.log"), // no newline at the end
                date + ";" + IMEI + ";old one;1", StandardCharsets.UTF_8);
        // The first gprs line supplies signal 20 and the connect time. The second, shorter line
        // supplies only a time and traffic 77, so its signal stays NULL.
        FileUtils.writeStringToFile(new File(dir, "reports/gprs/2020_01/" + IMEI + ".log"),
                "20;12.5;" + date + ";0\n" + date + ";77\n", StandardCharsets.UTF_8); // a 6-field and a 2-field line
        try (Connection cn = RemoteServer.db(); Statement st = cn.createStatement()) {
            // Removes leftovers of an earlier failed run before the first start.
            clean(st);
            for (int start = 0; start < 2; start++) {
                // Under Surefire the test class path is taken from its property, otherwise from
                // java.class.path.
                String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
                // Each start writes its console output to out0.txt or out1.txt in the folder.
                Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
                        "channelserver.NIOServer").directory(dir).redirectErrorStream(true)
                        .redirectOutput(new File(dir, "out" + start + ".txt")).start();
                try {
                    // The service port accepting connections shows that the server has started.
                    assertTrue(ServerStartTest.waitFor(() -> ServerStartTest.canConnect(SERVICE_PORT), 30));
                    Thread.sleep(13000); // the report import starts 10 s after the connect
                } finally {
                    // The process is stopped and awaited before the asserts and before the second
                    // start, which reuses the same ports and folder.
                    server.destroy();
                    server.waitFor();
                }
                // These checks run after both starts. On the second pass, counts of exactly one
                // prove a single import.
                assertTrue(new File(dir, "mysqlimp.ini").exists());
                assertEquals(2, count(st, "devices WHERE imei IN ('" + IMEI + "', '" + IMEI2 + "') AND delivery IN (0, 1)"));
                assertEquals("+79990008031", string(st, "SELECT phone1 FROM devices WHERE imei='" + IMEI + "'"));
                assertEquals(1, count(st, "users WHERE name='" + USER + "' AND access=1"));
                assertEquals(1, count(st, "devactions WHERE imei='" + IMEI + "' AND action=0 AND date=1577880000000"));
                assertEquals(1, count(st, "calls WHERE imei='" + IMEI + "' AND result=1"));
                assertEquals(1, count(st, "sms WHERE imei='" + IMEI + "' AND result=1"));
                assertEquals(1, count(st, "gprs WHERE imei='" + IMEI + "' AND `signal`=20 AND conndate=1577880000000"));
                assertEquals(1, count(st, "gprs WHERE imei='" + IMEI + "' AND `signal` IS NULL AND traffic=77"));
            }
            clean(st);
        } finally {
            // The temporary folder is removed even when the server or an assert fails.
            FileUtils.deleteQuietly(dir);
        }
    }

    /**
     * Reads the single count row. The from argument is the text after FROM, built only from this
     * test's constants.
     */
    static int count(Statement st, String from) throws Exception {
        try (ResultSet rs = st.executeQuery("SELECT count(*) FROM " + from)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Returns the first column of the first row.
     */
    static String string(Statement st, String sql) throws Exception {
        try (ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }

    static void clean(Statement st) throws Exception {
        // Deletes both IMEIs from every table the import fills, then deletes the imported user.
        for (String t : new String[] {"devices", "devactions", "calls", "sms", "gprs"}) {
            st.executeUpdate("DELETE FROM " + t + " WHERE imei IN ('" + IMEI + "', '" + IMEI2 + "')");
        }
        st.executeUpdate("DELETE FROM users WHERE name='" + USER + "'");
    }
}
