/*
 * Starts NIOServer as a separate JVM in a temporary working folder that holds copies of src/DB and
 * lang and its own config files. The server is pointed at a database port where nothing listens
 * yet. Once the event log shows an error line, the test opens a forwarder from that port to
 * MariaDB on 3306 and waits for the service and device ports. It then checks the seeded admin and
 * command rows, sends SIGTERM and reads a device's state back. A second test writes three tagged
 * event messages in-process and counts them in eventlog.txt.
 */
package channelserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The server started as its users start it (own working folder, own ports) while MariaDB
 * cannot be reached writes an event line, connects on a later retry, creates the schema, seeds
 * admin, listens on the device and service ports, and on SIGTERM marks devices offline.
 */
public class ServerStartTest {
    /**
     * Direct connection to the database on 3306, bypassing the forwarder, for checks made once the
     * server is up.
     */
    static final String URL = "jdbc:mysql://127.0.0.1:3306/irzserver?user=admin&password=CHANGE_ME";
    /**
     * DB_PORT is the database port the server is told to use; it stays closed until forwardTo3306
     * opens it.
     */
    static final int DEVICE_PORT = 15010, SERVICE_PORT = 15011, DB_PORT = 15012;
    static final String IMEI = "starttest0000001";

    @Test
    public void startRetriesDbThenServesAndStopMarksOffline() throws Exception {
        File dir = Files.createTempDirectory("server").toFile();
        FileUtils.copyDirectory(new File("src/DB"), new File(dir, "src/DB"));
        FileUtils.copyDirectory(new File("lang"), new File(dir, "lang"));
        // db.ini holds host, port, user and password one per line, here naming DB_PORT instead of
        // 3306.
        FileUtils.writeStringToFile(new File(dir, "config/db.ini"),
                "127.0.0.1\n" + DB_PORT + "\nadmin\nCHANGE_ME\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "config/mainConfig.properties"), "LOCAL_ADDRESS=\nLOCAL_PORT="
                + DEVICE_PORT + "\nCLIENT_ADDRESS=127.0.0.1\nCLIENT_PORT=" + SERVICE_PORT + "\n", StandardCharsets.UTF_8);
        new File(dir, "serv").mkdir();
        try (Connection cn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?user=admin&password=CHANGE_ME")) {
            cn.createStatement().executeUpdate("DROP DATABASE IF EXISTS irzserver"); // a real first start
        }
        // Surefire keeps the test class path in its own property; java.class.path is the fallback,
        // so the child JVM sees the same classes as the test.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The event log native library is loaded from ../stubs/eventlog; the test then reads
        // eventlog.txt from the working folder.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
                "-Djava.library.path=" + new File("../stubs/eventlog").getAbsolutePath(), "channelserver.NIOServer")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
        ServerSocket forwarder = null;
        try {
            File events = new File(dir, "eventlog.txt");
            // Waits up to 20 s for the first failed database connect to reach eventlog.txt, while
            // the database is still unreachable.
            assertTrue("event line on the first DB failure", waitFor(() -> events.length() > 0, 20));
            assertTrue(FileUtils.readFileToString(events, StandardCharsets.UTF_8).contains("ERROR"));
            // From here on, connections to DB_PORT reach MariaDB, so the server's next retry
            // succeeds.
            forwarder = forwardTo3306(DB_PORT);
            // Allows 40 s for the retry delay plus schema creation; the device port is checked
            // only after the service port is up.
            assertTrue("service port after the retry", waitFor(() -> canConnect(SERVICE_PORT), 40));
            assertTrue("device port", canConnect(DEVICE_PORT));
            try (Connection cn = DriverManager.getConnection(URL); Statement st = cn.createStatement()) {
                // Exactly one admin row with enc_com='Y' shows the seed ran once on this fresh
                // database.
                try (ResultSet rs = st.executeQuery("SELECT count(*) FROM users WHERE name='admin' AND enc_com='Y'")) {
                    rs.next();
                    assertEquals(1, rs.getInt(1));
                }
                // At least 21 commands in groups 1 to 3 must have been seeded; more rows are
                // allowed.
                try (ResultSet rs = st.executeQuery("SELECT count(*) FROM commands_list WHERE `group` IN (1, 2, 3)")) {
                    rs.next();
                    assertTrue(rs.getInt(1) >= 21);
                }
                st.executeUpdate("DELETE FROM devices WHERE imei='" + IMEI + "'");
                st.executeUpdate("INSERT INTO devices (imei, state) VALUES ('" + IMEI + "', 1)");
                // On Unix, Process.destroy sends SIGTERM, which lets shutdown hooks run, unlike
                // destroyForcibly.
                server.destroy();
                assertTrue(server.waitFor(20, TimeUnit.SECONDS));
                try (ResultSet rs = st.executeQuery("SELECT state FROM devices WHERE imei='" + IMEI + "'")) {
                    rs.next();
                    assertEquals("offline after SIGTERM", 0, rs.getInt(1));
                }
                st.executeUpdate("DELETE FROM devices WHERE imei='" + IMEI + "'");
            }
        } finally {
            // Has no effect once the server has already exited; it still stops the server when an
            // assertion failed before destroy.
            server.destroyForcibly();
            if (forwarder != null) forwarder.close();
            FileUtils.deleteQuietly(dir);
        }
    }

    /** Each event message reaches the Event Log (the stand-in's eventlog.txt in the working folder) once. */
    @Test
    public void eachEventMessageIsWrittenOnce() throws Exception {
        // nanoTime makes the tag unique, so lines from earlier runs in the shared eventlog.txt are
        // not counted.
        String tag = "event" + System.nanoTime();
        for (int i = 0; i < 3; i++) DBHelper.addEventMessage(tag + " " + i, org.apache.log4j.Level.ERROR);
        // Each of the three messages must match exactly one line, so writing every message twice
        // would give 6. ISO_8859_1 maps every byte, so reading never fails on decoding.
        assertEquals(3, Files.readAllLines(new File("eventlog.txt").toPath(), StandardCharsets.ISO_8859_1).stream().filter(l -> l.contains(tag)).count());
    }

    interface Check { boolean ok() throws Exception; }

    /**
     * Checks four times a second, so there are seconds × 4 tries of 250 ms each, and it returns
     * false on timeout. An exception thrown by the check ends the wait at once.
     */
    static boolean waitFor(Check c, int seconds) throws Exception {
        for (int i = 0; i < seconds * 4; i++) {
            if (c.ok()) return true;
            Thread.sleep(250);
        }
        return false;
    }

    /**
     * Any failure to connect, refused or otherwise, counts as not listening.
     */
    static boolean canConnect(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** MariaDB "coming up" on the port the server was given. */
    static ServerSocket forwardTo3306(int port) throws Exception {
        // Bound to loopback with a backlog of 50. Each accepted client gets its own connection to
        // 3306 and two pipe threads, one per direction.
        ServerSocket ss = new ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) {
                    // Closing the returned server socket makes accept throw, which ends this loop
                    // and its thread.
                    Socket a = ss.accept(), b = new Socket("127.0.0.1", 3306);
                    pipe(a.getInputStream(), b.getOutputStream());
                    pipe(b.getInputStream(), a.getOutputStream());
                }
            } catch (Exception e) {
                // closed
            }
        }).start();
        return ss;
    }

    static void pipe(InputStream in, OutputStream out) {
        // Copies until end of stream, then closes both streams. The thread is a daemon, so it
        // never keeps the JVM alive.
        Thread t = new Thread(() -> {
            try (in; out) {
                in.transferTo(out);
            } catch (Exception e) {
                // connection closed
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
