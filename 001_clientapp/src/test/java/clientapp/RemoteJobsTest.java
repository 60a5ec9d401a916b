/*
 * End-to-end tests that drive the client's remote jobs against real processes. start() builds a
 * throwaway server working folder with its config files, launches the modem script, the server jar
 * and the device stub, inserts three device rows and logs the client in. stop() ends the
 * processes, deletes every row whose IMEI starts with PREFIX and puts the client's settings files
 * back. Each test calls HostConnection or a MainWindow action, then polls the stubs' logs, the
 * database or the Swing widgets until the effect shows. All tests share one server, one logged-in
 * client and one device connection, so they run in name order.
 */
package clientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import reports.RemoteReportEntry;

/**
 * Calls, SMS, settings and firmware, SMS-alert settings and the CSQ refresh through the client's
 * own code (HostConnection's tasks, the polling of CheckNewPassThread, the main window's panels) against the real server jar in a temp working
 * folder (ports 15710/15711, app ports 15780-15799) with the modem stand-in (stubs/modem) on COM71,
 * a stand-in device (stubs/device/device.py) and MariaDB. Needs a display (CI: Xvfb on :99).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the CSQ refresh first: see csqCallsAndSms...
public class RemoteJobsTest {
    /**
     * The device stub connects to DEVICE_PORT and the client to SERVICE_PORT; both go into the
     * server's mainConfig.properties below.
     */
    static final int DEVICE_PORT = 15710, SERVICE_PORT = 15711;
    /**
     * PREFIX is "101" plus exactly nine digits, because the remainder is below 100000000. For
     * example, a remainder of 12345678 gives "101112345678", and DEV1 then appends "001" for a
     * 15-character IMEI; stop() deletes rows by this prefix.
     */
    static final String PREFIX = "101" + (100000000 + System.currentTimeMillis() % 100000000);
    static final String DEV1 = PREFIX + "001", DEV2 = PREFIX + "002", DEV3 = PREFIX + "003";
    /**
     * PHONE1 and PHONE2 become phone1 of DEV1 and DEV2; DEV3 gets no phone, which the call test
     * relies on.
     */
    static final String PHONE1 = "+79990000101", PHONE2 = "+79990000102";
    /**
     * dir is the server's temporary working folder and also holds the modem and device logs; saved
     * is the SettingsBackup copy of the client's settings.
     */
    static File dir, saved;
    static Process modem, server, device;
    static Connection cn;

    @BeforeClass
    public static void start() throws Exception {
        File jar = new File("../002_channelserver/target/channelserver.jar");
        assertTrue("the server jar is built first (mvn verify from the root)", jar.exists());
        // The server runs with this folder as its working directory, so the relative config, serv,
        // src/DB and lang paths written below resolve inside it.
        dir = Files.createTempDirectory("server").toFile();
        FileUtils.copyDirectory(new File("../002_channelserver/src/DB"), new File(dir, "src/DB"));
        FileUtils.copyDirectory(new File("../002_channelserver/lang"), new File(dir, "lang"));
        write("config/db.ini", "127.0.0.1\n3306\nadmin\nCHANGE_ME\n");
        write("config/mainConfig.properties", "LOCAL_ADDRESS=\nLOCAL_PORT=" + DEVICE_PORT
                + "\nCLIENT_ADDRESS=127.0.0.1\nCLIENT_PORT=" + SERVICE_PORT + "\nDEVICE_LOCAL_COM_PORT=COM71\n");
        write("config/ipport.ini", "127.0.0.1\n127.0.0.1\n15780\n15799\n10\n");
        new File(dir, "serv").mkdir();
        // The modem script gets the folder, the port name and a log path. The wait below for a
        // COM71 file in the folder shows it is up before the server opens that port, and its log
        // is what modemLog() searches.
        modem = new ProcessBuilder("sh", new File("../stubs/modem/modem.sh").getAbsolutePath(), dir.getPath(), "COM71",
                new File(dir, "modem.log").getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "modem.txt")).start();
        LoginTest.schema();
        assertTrue("modem pty", LoginTest.waitFor(() -> new File(dir, "COM71").exists(), 10));
        // The server starts only after the port file and the schema exist. The library path makes
        // native libraries load from stubs/eventlog, and the rxtx property names COM71 as the
        // serial port.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + new File("../stubs/eventlog").getAbsolutePath(),
                "-Dgnu.io.rxtx.SerialPorts=COM71", "-jar", jar.getAbsolutePath())
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
        cn = DriverManager.getConnection(LoginTest.URL);
        // DEV1 has a phone and encapsulation '1.0', matching the stub's --colprot; DEV2 has a
        // phone but no stub; DEV3 has no phone. Each password equals the stub's --psw.
        sql("INSERT INTO devices (imei, description, password, ip, port, type, sim, phone1, encapsulation) "
                + "VALUES (?, 'remote one', '1234', '127.0.0.1', 15780, 1, 1, ?, '1.0')", DEV1, PHONE1);
        sql("INSERT INTO devices (imei, description, password, ip, port, type, sim, phone1) "
                + "VALUES (?, 'remote two', '1234', '127.0.0.1', 15781, 1, 1, ?)", DEV2, PHONE2);
        sql("INSERT INTO devices (imei, description, password, ip, port, type, sim) "
                + "VALUES (?, 'remote no phone', '1234', '127.0.0.1', 15782, 1, 1)", DEV3);
        assertTrue("service port", LoginTest.waitFor(() -> LoginTest.canConnect(SERVICE_PORT), 60));
        LoginTest.admin(cn);
        // The stub logs in as DEV1. Its --svc-psw is what the settings test stores, its --settings
        // text is what the download test expects in the saved file, and --firm-out is the file
        // compared with the sent image.
        device = new ProcessBuilder("python3", new File("../stubs/device/device.py").getAbsolutePath(), "--port",
                String.valueOf(DEVICE_PORT), "--imei", DEV1, "--psw", "1234", "--colprot", "1.0", "--svc-psw", "abcd",
                "--reconnect", "5", "--keepalive", "5", "--settings", "$sets=GPIO:0101;", "--firm-out",
                new File(dir, "firm.bin").getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "device.txt")).start();

        // The client's settings files are copied before the main window starts and may change
        // them.
        saved = SettingsBackup.save();
        LoginTest.startBehindLicence(SERVICE_PORT);
        // Login runs on its own thread; join gives up after 60 seconds, and by then the result
        // field must already be OK.
        Thread login = new LoginAttemptThread(MainWindow.mw, "admin", "5492", "admin", "CHANGE_ME");
        login.start();
        login.join(60000);
        assertEquals(HostConnection.OK, HostConnection.loginResult);
        // A REPLY line in the stub's output means the server answered the device's login.
        assertTrue("device logged in", LoginTest.waitFor(() -> deviceLog().contains("REPLY"), 30));
        Thread.sleep(1000); // the server files the login after its reply
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stopped in reverse start order, each only if it was started, and waited for so the ports
        // and the pty are released before the folder is deleted.
        for (Process p : new Process[]{device, server, modem}) {
            if (p != null) {
                p.destroy();
                p.waitFor();
            }
        }
        // All three devices share PREFIX, so one LIKE per table removes everything the tests and
        // the server wrote for them.
        for (String table : new String[]{"devices", "gprs", "calls", "sms", "firm", "`set`", "commands", "csq"}) {
            sql("DELETE FROM " + table + " WHERE imei LIKE ?", PREFIX + "%");
        }
        cn.close();
        // saved is null only when start() failed before the backup was taken.
        if (saved != null) {
            SettingsBackup.restore(saved);
        }
        FileUtils.deleteQuietly(dir);
    }

    /**
     * A CSQ refresh reaches the online device; calls (Call button: a device without a phone
     * is refused with a message, not called) and SMS (text with progress, an ATM catalogue command as PDU)
     * reach the modem and the reports open when the server says so.
     * The CSQ request gets no answer and is written outside the task queue: the server reads what
     * arrives within its 500 ms poll as one message, so a request right beside it is lost.
     */
    @Test
    public void csqCallsAndSmsReachTheDeviceAndTheModem() throws Exception {
        // csqUpdate runs on a plain thread so the test thread can poll the stub's log meanwhile.
        new Thread(HostConnection::csqUpdate).start();
        assertTrue("CSQ request", LoginTest.waitFor(() -> deviceLog().contains("COMMAND 4001"), 20));
        // DEV3 alone yields only a message, which closeMessage() reads and closes; afterwards all
        // three are selected, and the DEV3 part must again produce no call.
        callSelected(DEV3);
        assertEquals("no phone", MainWindow.language[47], LoginTest.closeMessage());
        callSelected(DEV1, DEV2, DEV3);
        assertTrue("both calls", LoginTest.waitFor(() -> modemLog().contains("CALL " + PHONE1)
                && modemLog().contains("CALL " + PHONE2), 60));
        assertTrue("calls report opened", LoginTest.waitFor(() -> reportShows(DEV1) && reportShows(DEV2), 30));
        // No "CALL null" in the modem log and no calls row for DEV3 show the phoneless device was
        // skipped rather than dialled with an empty number.
        assertFalse(modemLog().contains("CALL null"));
        assertEquals("0", query("SELECT count(*) FROM calls WHERE imei=?", DEV3));

        // Hiding the report window keeps reportShows() false until the SMS job reopens it, so the
        // next check cannot pass on the calls report.
        SwingUtilities.invokeAndWait(() -> MainWindow.remoteDialog.setVisible(false));
        // Phone numbers are passed instead of table rows; the raw SMS report then carries them in
        // its IMEI field.
        HostConnection.smsDevices(new ArrayList<>(Arrays.asList(PHONE1, PHONE2)), "SMS текст", true);
        assertTrue("both SMS", LoginTest.waitFor(() -> modemLog().contains("to=" + PHONE1 + " text=SMS текст")
                && modemLog().contains("to=" + PHONE2 + " text=SMS текст"), 60));
        assertTrue("progress ends", LoginTest.waitFor(() -> MainWindow.language[283].equals(
                MainWindow.smsProgrLabel.getText()), 30));
        assertTrue("raw SMS report opened", LoginTest.waitFor(() -> reportShows(PHONE1) && reportShows(PHONE2), 30));

        // The first command of section "[1]" of the ATM SMS list is packed into a PDU for PHONE2
        // from its UTF-8 bytes, and the modem log must then contain those bytes as hex.
        String command = ParseFiles.getListOfAtmSms("atmsms", "commands.ini", true).get("[1]")[0];
        HostConnection.pduSMSDevices(new ArrayList<>(Arrays.asList(MainWindow.pdu(PHONE2,
                command.getBytes(StandardCharsets.UTF_8)))));
        assertTrue("ATM SMS as PDU", LoginTest.waitFor(() -> modemLog().contains("SMS pdu to=" + PHONE2), 60));
        assertTrue(modemLog().contains(hex(command)));
    }

    /**
     * Settings uploaded (ATM list) and a firmware image sent with the service password stored
     * for the device; its settings downloaded into a file (the device password).
     */
    @Test
    public void settingsFirmwareAndDownloadReachTheDevice() throws Exception {
        String[] imeis = {DEV1};
        // The service password is stored and read back first, so the uploads below use what the
        // client keeps for DEV1, which equals the stub's --svc-psw.
        ParseFiles.rememberServicePass(imeis, "abcd");
        String[] pass = ParseFiles.getServicePass(imeis);
        assertEquals("abcd", pass[0]);
        HostConnection.sendRemoteSettings(imeis, "$gprs=1%%%OK".getBytes(StandardCharsets.UTF_8), false, pass);
        // query() stays null until the server writes a set-table row for DEV1 with a non-null
        // result.
        assertTrue("settings row", LoginTest.waitFor(() -> query("SELECT result FROM `set` WHERE imei=?", DEV1)
                != null, 60));
        assertTrue(deviceLog().contains("ATMCMD"));

        // Byte i is i*7 cut to eight bits. Since 7 shares no factor with 256, the first 256 bytes
        // all differ (byte 37 is 259-256=3), so a dropped, repeated or reordered block fails the
        // comparison with firm.bin.
        byte[] image = new byte[3000];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        HostConnection.firmwareATM(imeis, image, pass);
        assertTrue("firmware row", LoginTest.waitFor(() -> query("SELECT result FROM firm WHERE imei=?", DEV1)
                != null, 90));
        assertTrue("the image arrived", Arrays.equals(image, Files.readAllBytes(new File(dir, "firm.bin").toPath())));

        // Registering the file under DEV1 in saveLoadedSettings gives the client the target for
        // the downloaded settings; the request pairs the IMEI with the password of its device row.
        File out = new File(dir, "settings.atm2");
        MainWindow.saveLoadedSettings.put(DEV1, out);
        HostConnection.getDevSettings(new ArrayList<>(Arrays.<String[]>asList(new String[]{DEV1, "1234"})));
        assertTrue("settings file", LoginTest.waitFor(() -> out.exists() && new String(Files.readAllBytes(
                out.toPath()), StandardCharsets.UTF_8).contains("GPIO:0101"), 60));
    }

    /** The SMS-alert settings saved from the panel come back unchanged. */
    @Test
    public void smsAlertSettingsSavedAndReadBack() throws Exception {
        // The five values follow the order of the fields read below: checkboxes as "+" or "-",
        // text fields as their text.
        LinkedList<String> set = new LinkedList<>(Arrays.asList("+", PHONE1 + "," + PHONE2, "08:00-20:00", "+", "5"));
        HostConnection.setDeliverySet(set);
        assertTrue("saved shown", LoginTest.waitFor(() -> MainWindow.delSetSavedLabel.isVisible(), 20));
        // The fields are cleared before the read-back, so the check can only pass on values the
        // server returned.
        MainWindow.clearDelSet();
        HostConnection.getDeliverySet();
        LinkedList<String> shown = new LinkedList<>();
        assertTrue("read back", LoginTest.waitFor(() -> {
            // An empty invokeAndWait lets EDT updates already queued run first, so the fields are
            // read after the answer is applied.
            SwingUtilities.invokeAndWait(() -> { });
            return !delField("delNumbers").isEmpty();
        }, 20));
        for (String f : new String[]{"delOn", "delNumbers", "delWindow", "delOnline", "delWait"}) {
            shown.add(delField(f));
        }
        assertEquals(set, shown);
    }

    /**
     * Reads a private static widget of MainWindow by reflection. A JCheckBox becomes "+" or "-";
     * anything else is cast to JTextField and gives its text.
     */
    private static String delField(String name) throws Exception {
        java.lang.reflect.Field f = MainWindow.class.getDeclaredField(name);
        f.setAccessible(true);
        Object c = f.get(null);
        return c instanceof javax.swing.JCheckBox ? (((javax.swing.JCheckBox) c).isSelected() ? "+" : "-")
                : ((javax.swing.JTextField) c).getText();
    }

    /** Selects the devices in the table (once listed) and presses Call as its button does. */
    private static void callSelected(String... imeis) throws Exception {
        // Waits until each IMEI has a row in the table view, since the selection below takes view
        // row indices.
        assertTrue("listed", LoginTest.waitFor(() -> ClientJobsTest.onEdt(() -> Arrays.stream(imeis)
                .allMatch(i -> ClientJobsTest.viewRow(i) >= 0)), 30));
        // call is private in MainWindow, so it is reached by reflection and run as its button runs
        // it.
        java.lang.reflect.Method call = MainWindow.class.getDeclaredMethod("call");
        call.setAccessible(true);
        // invokeLater returns at once, leaving the test thread free to close a message the call
        // may show; a reflection failure is rethrown on the EDT.
        SwingUtilities.invokeLater(() -> {
            MainWindow.devicesTable.clearSelection();
            for (String imei : imeis) {
                int row = ClientJobsTest.viewRow(imei);
                MainWindow.devicesTable.addRowSelectionInterval(row, row);
            }
            try {
                call.invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static String hex(String s) {
        return utils.HexConverter.bytesToHex(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs on the EDT. It is true only while the report window is visible and some entry has this
     * value in its IMEI field, which the SMS reports fill with phone numbers.
     */
    private static boolean reportShows(String imei) throws Exception {
        boolean[] res = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            if (MainWindow.remoteDialog.isVisible()) {
                for (Object e : ((RemoteReportTableModel) MainWindow.remoteReportTable.getModel()).getData()) {
                    res[0] |= imei.equals(((RemoteReportEntry) e).IMEI);
                }
            }
        });
        return res[0];
    }

    private static String modemLog() throws Exception {
        // Empty until the modem script writes its log, so the waits keep polling instead of
        // failing.
        File f = new File(dir, "modem.log");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static String deviceLog() throws Exception {
        // device.txt exists from the stub's start, because its output is redirected there.
        return new String(Files.readAllBytes(new File(dir, "device.txt").toPath()), StandardCharsets.UTF_8);
    }

    private static void write(String path, String text) throws Exception {
        FileUtils.writeStringToFile(new File(dir, path), text, StandardCharsets.UTF_8);
    }

    private static void sql(String sql, Object... values) throws Exception {
        try (PreparedStatement st = cn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            st.executeUpdate();
        }
    }

    /**
     * Returns the first column of the first row, or null when no row matches; count(*) therefore
     * returns "0" rather than null.
     */
    private static String query(String sql, Object... values) throws Exception {
        try (PreparedStatement st = cn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
