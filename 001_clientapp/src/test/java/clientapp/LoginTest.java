/*
 * Drives the client's real login against a server jar started as a separate process and against
 * MariaDB. The test builds a temporary working folder with the server's DB and language files and
 * three config files, creates the schema and starts the server. It waits for the service port,
 * reseeds the admin user and a device row, then starts the client behind its licence dialog. Three
 * login attempts follow in order: a wrong DB password, a wrong server password, then good
 * credentials. The finally block kills the server, deletes the device, restores the client's
 * settings files and removes the folder. The static helpers are reused by other tests.
 */
package clientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.security.MessageDigest;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The login through the real code, against the real server jar (own working folder, ports 15510-15519)
 * and MariaDB: the login screen's Enter task warns for a wrong DB password and for a wrong server
 * password (also when the server session is already open), and after a good login the main window
 * lists the devices of the database. Needs a display (CI: Xvfb on DISPLAY=:99).
 */
public class LoginTest {
    /**
     * DEVICE_PORT goes to the server's LOCAL_PORT and SERVICE_PORT to its CLIENT_PORT, and the
     * client is pointed at SERVICE_PORT.
     */
    static final int DEVICE_PORT = 15510, SERVICE_PORT = 15511;
    static final String IMEI = "login" + System.currentTimeMillis() % 100000000;
    static final String URL = "jdbc:mysql://127.0.0.1:3306/irzserver?user=admin&password=CHANGE_ME";

    @Test
    public void enterWarnsForEachFailedLoginThenShowsTheDevices() throws Exception {
        // The path is relative to the client module folder, so the test must run from there.
        File jar = new File("../002_channelserver/target/channelserver.jar");
        assertTrue("the server jar is built first (mvn verify from the root)", jar.exists());
        // The server reads src/DB, lang, config and serv relative to its working directory, so
        // they are all created here.
        File dir = Files.createTempDirectory("server").toFile();
        FileUtils.copyDirectory(new File("../002_channelserver/src/DB"), new File(dir, "src/DB"));
        FileUtils.copyDirectory(new File("../002_channelserver/lang"), new File(dir, "lang"));
        // Four lines: database host, port, user and password.
        FileUtils.writeStringToFile(new File(dir, "config/db.ini"), "127.0.0.1\n3306\nadmin\nCHANGE_ME\n",
                StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "config/mainConfig.properties"), "LOCAL_ADDRESS=\nLOCAL_PORT="
                + DEVICE_PORT + "\nCLIENT_ADDRESS=127.0.0.1\nCLIENT_PORT=" + SERVICE_PORT + "\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "config/ipport.ini"), "127.0.0.1\n127.0.0.1\n15512\n15519\n10\n",
                StandardCharsets.UTF_8);
        new File(dir, "serv").mkdir();
        // The schema must exist before the server starts and connects to it.
        schema();
        // Uses the same JRE as the test. The native library path points at the stub eventlog
        // folder, and all output goes to out.txt in the temporary folder.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + new File("../stubs/eventlog").getAbsolutePath(), "-jar", jar.getAbsolutePath())
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
        // Taken before startBehindLicence writes serv files, so restore in finally undoes them.
        File saved = SettingsBackup.save();
        try (Connection cn = DriverManager.getConnection(URL)) {
            // Up to 60 seconds, i.e. 240 checks 250 ms apart.
            assertTrue("service port", waitFor(() -> canConnect(SERVICE_PORT), 60));
            // Run after the server is up, since the server seeds this user only on its first
            // start.
            admin(cn);
            try (PreparedStatement st = cn.prepareStatement("INSERT INTO devices (imei, description) VALUES (?, 'login')")) {
                st.setString(1, IMEI);
                st.executeUpdate();
            }
            MainWindow mw = startBehindLicence(SERVICE_PORT);

            // The server credentials are good and the DB password is wrong, so only the DB result
            // fails and the login screen stays.
            enter(mw, "admin", "5492", "admin", "wrong");
            assertEquals(DBHelper.NOCONN, DBHelper.loginResult);
            assertEquals(HostConnection.OK, HostConnection.loginResult);
            assertTrue("DB warning", MainWindow.noConnLabel.isVisible());
            assertFalse(MainWindow.noIrzConnLabel.isVisible());
            assertTrue("still the login screen", mw.enterButton.isShowing());

            // The DB password is good and the server password is wrong; the server result is 2 and
            // a message dialog must be closed before going on.
            enter(mw, "admin", "wrong", "admin", "CHANGE_ME");
            assertEquals(DBHelper.OK, DBHelper.loginResult);
            assertEquals("rejected", 2, HostConnection.loginResult);
            assertEquals("server warning", MainWindow.language[251], closeMessage());
            assertFalse(MainWindow.noConnLabel.isVisible());
            assertTrue(mw.enterButton.isShowing());

            enter(mw, "admin", "5492", "admin", "CHANGE_ME");
            assertEquals(HostConnection.OK, HostConnection.loginResult);
            assertFalse(mw.enterButton.isShowing());
            assertTrue(MainWindow.devicesTable.isShowing());
            // The table fills in asynchronously, so the test polls for up to 20 seconds.
            assertTrue("the devices of the database", waitFor(() -> inTable(IMEI), 20));
        } finally {
            // Killed first, so the server no longer uses the database or the folder being removed.
            server.destroyForcibly();
            try (Connection cn = DriverManager.getConnection(URL);
                    PreparedStatement st = cn.prepareStatement("DELETE FROM devices WHERE imei=?")) {
                st.setString(1, IMEI);
                st.executeUpdate();
            }
            SettingsBackup.restore(saved);
            FileUtils.deleteQuietly(dir);
        }
    }

    /**
     * Starts the client as its README command does (MainWindow.main; serverclient.ini names the test server, if any),
     * behind the first-run licence, which is accepted in its dialog.
     */
    static MainWindow startBehindLicence(int servicePort) throws Exception {
        // Without license.ini the client shows its licence dialog, which the code below waits for.
        FileUtils.deleteQuietly(new File("serv/license.ini"));
        // A port of 0 or less leaves any existing serverclient.ini untouched.
        if (servicePort > 0) {
            FileUtils.writeStringToFile(new File("serv/serverclient.ini"), "127.0.0.1\n" + servicePort + "\n5\n",
                    StandardCharsets.UTF_8);
        }
        MainWindow.main(new String[0]);
        // Polls for up to 20 seconds for a showing dialog with a button labelled language[140] and
        // clicks it.
        assertTrue("the licence dialog", waitFor(() -> press(MainWindow.language[140]), 20));
        assertTrue("the main window", waitFor(() -> MainWindow.mw != null && MainWindow.mw.isShowing(), 20));
        // Logging is set to "0" again once the client has started.
        MainWindow.loggers = "0";
        return MainWindow.mw;
    }

    /** Clicks the button with this text in a dialog on screen. */
    private static boolean press(String text) throws Exception {
        boolean[] done = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                // Only showing dialogs are searched; every match is clicked, and done records that
                // at least one was.
                JButton b = w instanceof JDialog && w.isShowing() ? button((Container) w, text) : null;
                if (b != null) {
                    b.doClick();
                    done[0] = true;
                }
            }
        });
        return done[0];
    }

    /**
     * Depth-first search through nested containers; returns the first button whose text equals the
     * given text, or null.
     */
    private static JButton button(Container c, String text) {
        for (Component comp : c.getComponents()) {
            JButton b = comp instanceof JButton && text.equals(((JButton) comp).getText()) ? (JButton) comp
                    : comp instanceof Container ? button((Container) comp, text) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /** Presses Enter the way the button does and waits for the result on the event thread. */
    private static void enter(MainWindow mw, String name, String pass, String sqlName, String sqlPass)
            throws Exception {
        // Runs the same thread the Enter button starts and waits for it for at most 60 seconds.
        Thread t = new LoginAttemptThread(mw, name, pass, sqlName, sqlPass);
        t.start();
        t.join(60000);
        // The empty task runs only after UI updates queued by the login, so the assertions that
        // follow see them.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static boolean inTable(String imei) throws Exception {
        boolean[] res = new boolean[1];
        // The model's device list is checked for null first, since it may not be loaded yet.
        SwingUtilities.invokeAndWait(() -> res[0] = DeviceTableModel.devices != null
                && ((DeviceTableModel) MainWindow.devicesTable.getModel()).getDevice(imei) != null);
        return res[0];
    }

    /** Text of the message dialog on screen, which is then closed. */
    static String closeMessage() throws Exception {
        String[] text = new String[1];
        assertTrue("a message dialog", waitFor(() -> {
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    // Only a dialog whose first content component is a JOptionPane counts as a
                    // message dialog.
                    if (w instanceof JDialog && w.isShowing()
                            && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                        text[0] = String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0))
                                .getMessage());
                        // Hiding the dialog closes the message so the test can go on.
                        w.setVisible(false);
                    }
                }
            });
            return text[0] != null;
        }, 10));
        assertNotNull(text[0]);
        return text[0];
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls seconds * 4 times, 250 ms apart; e.g. 20 gives 80 checks, about 20 seconds. It returns
     * false on timeout, and an exception from the check propagates.
     */
    static boolean waitFor(Check c, int seconds) throws Exception {
        for (int i = 0; i < seconds * 4; i++) {
            if (c.ok()) {
                return true;
            }
            Thread.sleep(250);
        }
        return false;
    }

    /** Runs the server's src/DB/mysqlSchema (a new database server has no irzserver yet). */
    static void schema() throws Exception {
        // Connects without a database name, since irzserver may not exist yet.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?user=admin&password=CHANGE_ME");
                Statement st = c.createStatement()) {
            for (String line : Files.readAllLines(Paths.get("../002_channelserver/src/DB/mysqlSchema"))) {
                // Each non-blank line of the schema file is run as one statement.
                if (!line.trim().isEmpty()) {
                    st.execute(line);
                }
            }
        }
    }

    /** The admin user (5492, stored as MD5 as the programs store it) that the server seeds on its first start only. */
    static void admin(Connection cn) throws Exception {
        // Deleted first, so exactly one admin row exists after the insert.
        cn.createStatement().executeUpdate("DELETE FROM users WHERE name='admin'");
        try (PreparedStatement st = cn.prepareStatement("INSERT INTO users (name, password, access) VALUES ('admin', ?, 0)")) {
            st.setString(1, new String(MessageDigest.getInstance("MD5").digest("5492".getBytes()), StandardCharsets.UTF_8));
            st.executeUpdate();
        }
    }

    /**
     * Any exception on connect, such as a refused connection, counts as not reachable.
     */
    static boolean canConnect(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
