package clientapp;

import static clientapp.LoginTest.canConnect;
import static clientapp.LoginTest.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import channelserver.Device;
import gui.CommandsReportDialog;
import jxl.Sheet;
import jxl.Workbook;
import reports.WriteExcel;

/**
 * The devices table, new devices, editing, deleting, commands, notifications and the device-list
 * export through the client's own code, as the main window joins it, against the
 * real server jar (own working folder, device port 15810, service port 15811, app ports 15870-15899,
 * NEW_DEVICES_BEHAVIOUR 1), MariaDB and the GPRS device stand-in (stubs/device/device.py, python3).
 * Needs a display (CI: Xvfb on DISPLAY=:99). Rows of this class use IMEIs starting with PREFIX.
 */
public class ClientJobsTest {
    static final int DEVICE_PORT = 15810, SERVICE_PORT = 15811;
    static final String PREFIX = "1119" + String.format("%09d", System.currentTimeMillis() % 1000000000L);
    static final String URL = "jdbc:mysql://127.0.0.1:3306/irzserver?user=admin&password=CHANGE_ME";
    static File dir, saved;
    static Process server;
    static Connection cn;
    static final ArrayList<Process> devices = new ArrayList<>();

    @BeforeClass
    public static void startServerAndLogIn() throws Exception {
        File jar = new File("../002_channelserver/target/channelserver.jar");
        Assume.assumeTrue("skipped: 002_channelserver/target/channelserver.jar is missing (build the root first)",
                jar.exists());
        dir = Files.createTempDirectory("server").toFile();
        FileUtils.copyDirectory(new File("../002_channelserver/src/DB"), new File(dir, "src/DB"));
        FileUtils.copyDirectory(new File("../002_channelserver/lang"), new File(dir, "lang"));
        write(new File(dir, "config/db.ini"), "127.0.0.1\n3306\nadmin\nCHANGE_ME\n");
        write(new File(dir, "config/mainConfig.properties"), "LOCAL_ADDRESS=\nLOCAL_PORT=" + DEVICE_PORT
                + "\nCLIENT_ADDRESS=127.0.0.1\nCLIENT_PORT=" + SERVICE_PORT + "\nNEW_DEVICES_BEHAVIOUR=1\n");
        write(new File(dir, "config/ipport.ini"), "127.0.0.1\n127.0.0.1\n15870\n15899\n10\n");
        new File(dir, "serv").mkdir();
        LoginTest.schema();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + new File("../stubs/eventlog").getAbsolutePath(), "-jar", jar.getAbsolutePath())
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
        saved = SettingsBackup.save();
        write(new File("serv/db.ini"), "127.0.0.1\r\n3306\r\n");
        cn = DriverManager.getConnection(URL);
        assertTrue("service port", waitFor(() -> canConnect(SERVICE_PORT), 60));
        LoginTest.admin(cn);
        LoginTest.startBehindLicence(SERVICE_PORT);
        Thread t = new LoginAttemptThread(MainWindow.mw, "admin", "5492", "admin", "CHANGE_ME");
        t.start();
        t.join(60000);
        assertEquals(HostConnection.OK, HostConnection.loginResult);
    }

    @AfterClass
    public static void stop() throws Exception {
        for (Process p : devices) {
            p.destroyForcibly();
        }
        if (server != null) {
            server.destroyForcibly();
            for (String table : new String[]{"devices", "devactions", "gprs", "commands", "csq"}) {
                sql("DELETE FROM " + table + " WHERE imei LIKE ?", PREFIX + "%");
            }
            cn.close();
            SettingsBackup.restore(saved);
            FileUtils.deleteQuietly(dir);
        }
    }

    /** State icons follow the stand-ins logging in and out; search; the actuality marker; status line. */
    @Test
    public void devicesTable() throws Exception {
        String on = PREFIX + "1", old = PREFIX + "2";
        addDevice(on, 15871);
        sql("INSERT INTO devices (imei, password, description, type, con_time) VALUES (?, '1234', 'longoffline', 1, ?)",
                old, String.valueOf(System.currentTimeMillis() - 3 * 86400000L));
        Process p = device(on);
        assertTrue("online icon", waitFor(() -> "pic/on.png".equals(icon(on)), 30));
        MainWindow.ActualOn.setSelected(true);
        ParseFiles.sEset = "2";
        assertEquals("offline longer than 2 days", "pic/old.png", icon(old));
        Integer[] found = ((DeviceTableModel) MainWindow.devicesTable.getModel()).search("longoffline");
        assertEquals(1, found.length);
        assertEquals(old, DeviceTableModel.devices.get(found[0]).getImei());
        assertTrue(MainWindow.curLabel.getText().length() > 0);
        p.destroyForcibly();
        assertTrue("offline icon", waitFor(() -> "pic/off.png".equals(icon(on)), 30));
        MainWindow.ActualOn.setSelected(false);
    }

    /** Two pending stand-ins polled from the server; one approved (then known), one rejected. */
    @Test
    public void newDevicesApproveAndReject() throws Exception {
        String add = PREFIX + "3", rej = PREFIX + "4";
        device(add, "--reconnect", "5");
        device(rej);
        NewDevsTableModel model = (NewDevsTableModel) MainWindow.newDevsTable.getModel();
        assertTrue("pending devices listed", waitFor(() -> {
            HostConnection.checkNewDevices();
            Thread.sleep(1750);
            return onEdt(() -> model.getObject(add) != null && model.getObject(rej) != null);
        }, 10));
        SwingUtilities.invokeAndWait(() -> {
            int row = row(model, add);
            model.setValueAt("approved", row, 4);
            model.setValueAt("127.0.0.1:15873", row, 6);
            HostConnection.addAction.actionPerformed(new ActionEvent(MainWindow.newDevsTable, 0, String.valueOf(row)));
        });
        SwingUtilities.invokeAndWait(() -> HostConnection.rejAction.actionPerformed(
                new ActionEvent(MainWindow.newDevsTable, 0, String.valueOf(row(model, rej)))));
        assertTrue("approved device logs in as known",
                waitFor(() -> "1".equals(query("SELECT state FROM devices WHERE imei=?", add)), 40));
        assertEquals("15873", query("SELECT port FROM devices WHERE imei=?", add));
        assertTrue("app port open", waitFor(() -> canConnect(15873), 10));
        assertTrue("nothing pending any more", waitFor(() -> onEdt(() -> !MainWindow.jTabbedPane1.isEnabledAt(2)), 30));
        assertNull(query("SELECT imei FROM devices WHERE imei=?", rej));
    }

    /** The edit dialog's new description and address are saved, logged once and used; saved again unchanged, nothing is logged. */
    @Test
    public void editDialogSavesAndServerMovesThePort() throws Exception {
        String e = PREFIX + "13";
        addDevice(e, 15882);
        device(e);
        assertTrue("app port open", waitFor(() -> canConnect(15882), 30));
        assertTrue(waitFor(() -> onEdt(() -> viewRow(e) >= 0), 20));
        for (String[] edit : new String[][]{{"edited", "127.0.0.1:15883"}, {"edited", "127.0.0.1:15883"}}) {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    gui.ChangeDialog d = new gui.ChangeDialog(MainWindow.mw,
                            ((DeviceTableModel) MainWindow.devicesTable.getModel()).getDevice(e));
                    ((javax.swing.JTextField) member(d, "description")).setText(edit[0]);
                    ((javax.swing.JTextField) member(d, "ipAddress")).setText(edit[1]);
                    Method save = gui.ChangeDialog.class.getDeclaredMethod("saveActionPerformed");
                    save.setAccessible(true);
                    save.invoke(d);
                } catch (ReflectiveOperationException ex) {
                    throw new RuntimeException(ex);
                }
            });
        }
        assertTrue("server uses the new address", waitFor(() -> canConnect(15883), 20));
        assertEquals("edited", query("SELECT description FROM devices WHERE imei=?", e));
        Thread.sleep(2000);
        assertEquals("one change logged", "1", query("SELECT count(*) FROM devactions WHERE action=2 AND imei=?", e));
    }

    /** The Delete button with two selected devices, confirmed: rows gone, logged, server drops the device. */
    @Test
    public void deleteTwoDevices() throws Exception {
        String d1 = PREFIX + "5", d2 = PREFIX + "6";
        addDevice(d1, 15875);
        addDevice(d2, 15876);
        device(d1);
        assertTrue("app port open", waitFor(() -> canConnect(15875), 30));
        assertTrue(waitFor(() -> onEdt(() -> viewRow(d1) >= 0 && viewRow(d2) >= 0), 20));
        SwingUtilities.invokeAndWait(() -> {
            MainWindow.devicesTable.clearSelection();
            MainWindow.devicesTable.addRowSelectionInterval(viewRow(d1), viewRow(d1));
            MainWindow.devicesTable.addRowSelectionInterval(viewRow(d2), viewRow(d2));
        });
        JButton delete = (JButton) field("deleteButton");
        SwingUtilities.invokeLater(delete::doClick);
        assertTrue("confirmation", waitFor(() -> MainWindow.confirmDialog.isShowing(), 10));
        Method close = MainWindow.class.getDeclaredMethod("closeConfirm", boolean.class);
        close.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> {
            try {
                close.invoke(null, true);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue("rows deleted", waitFor(() -> query("SELECT count(*) FROM devices WHERE imei IN (?, ?)",
                d1, d2).equals("0"), 20));
        assertEquals("2", query("SELECT count(*) FROM devactions WHERE action=1 AND imei IN (?, ?)", d1, d2));
        assertTrue("server closed the app port", waitFor(() -> !canConnect(15875), 20));
    }

    /** CSQ to two online COLPROT stand-ins and an offline device; answers appear in the commands window. */
    @Test
    public void commandsWindowRefreshesAnswers() throws Exception {
        String a = PREFIX + "7", b = PREFIX + "8", off = PREFIX + "9";
        addDevice(a, 15877);
        addDevice(b, 15878);
        addDevice(off, 15879);
        device(a);
        device(b);
        assertTrue(waitFor(() -> "2".equals(query(
                "SELECT count(*) FROM devices WHERE state=1 AND imei IN (?, ?)", a, b)), 30));
        ArrayList<String[]> imPass = new ArrayList<>();
        for (String imei : new String[]{a, b, off}) {
            imPass.add(new String[]{imei, "1234", "jobs", "1.0"});
        }
        DBHelper.sendCommandToDevs(imPass, "$csq?\r".getBytes(StandardCharsets.UTF_8), 14, false, false);
        assertTrue("commands window", waitFor(() -> MainWindow.crd != null, 20));
        CommandsReportDialog crd = MainWindow.crd;
        assertTrue("answers of both online devices", waitFor(() -> onEdt(() ->
                !result(crd, a).isEmpty() && !result(crd, b).isEmpty()), 40));
        assertEquals("offline device unanswered", "", onEdt(() -> result(crd, off)));
        assertTrue(crd.isShowing());
        close(crd);
        assertNull(MainWindow.crd);
    }

    /** A stand-in's GPIO change opens the GPIO window; an incoming SMS row opens the SMS window. */
    @Test
    public void gpioAndSmsWindows() throws Exception {
        String g = PREFIX + "0";
        addDevice(g, 15880);
        SwingUtilities.invokeAndWait(() -> MainWindow.enableGpioStateListener.setSelected(true));
        device(g, "--report", "gpio", "--svc-delay", "1");
        assertTrue("GPIO window", waitFor(() -> window("GPIO Information") != null, 40));
        close(window("GPIO Information"));
        assertNull(MainWindow.crd);
        sql("INSERT INTO commands (imei, command, command_id, answer, ans_date) VALUES (?, 'ussd_sms', 21, ?, ?), (?, 'ussd_sms', 21, ?, ?)",
                g, "text".getBytes("Cp1251"), System.currentTimeMillis(), g, "more".getBytes("Cp1251"), System.currentTimeMillis());
        assertTrue("SMS window", waitFor(() -> window("SMS Information") != null, 30));
        assertEquals("ussd_sms_old", query("SELECT command FROM commands WHERE imei=? AND command_id=21", g));
        Thread.sleep(1000);
        assertEquals("one SMS window for both rows of a poll", 1L, (long) onEdt(() -> Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof Frame && w.isShowing() && "SMS Information".equals(((Frame) w).getTitle())).count()));
        close(window("SMS Information"));
    }

    /** The device list written by writeCurrentReport reads back with jxl, one row per device (NULL devtype too). */
    @Test
    public void deviceListToExcel() throws Exception {
        String x = PREFIX + "12";
        addDevice(x, 15881);
        assertTrue(waitFor(() -> onEdt(() -> viewRow(x) >= 0), 20));
        File xls = File.createTempFile("devices", ".xls");
        WriteExcel we = new WriteExcel();
        we.setOutputFile(xls.getPath());
        ArrayList<Device> list = onEdt(() -> new ArrayList<>(DeviceTableModel.devices));
        we.writeCurrentReport(list);
        Workbook wb = Workbook.getWorkbook(xls);
        Sheet s = wb.getSheet(0);
        assertEquals(list.size() + 1, s.getRows());
        boolean found = false;
        for (int r = 1; r < s.getRows(); r++) {
            found |= x.equals(s.getCell(0, r).getContents()) && "jobs".equals(s.getCell(1, r).getContents());
        }
        assertTrue(found);
        wb.close();
        xls.delete();
    }

    // ----- helpers -----

    interface Ui<T> {
        T get() throws Exception;
    }

    static <T> T onEdt(Ui<T> u) throws Exception {
        Object[] res = new Object[1];
        Exception[] err = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                res[0] = u.get();
            } catch (Exception e) {
                err[0] = e;
            }
        });
        if (err[0] != null) {
            throw err[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) res[0];
        return t;
    }

    static String icon(String imei) throws Exception {
        return onEdt(() -> {
            int row = viewRow(imei);
            if (row < 0) {
                return null;
            }
            Object v = MainWindow.devicesTable.getModel().getValueAt(MainWindow.devicesTable.convertRowIndexToModel(row),
                    DeviceTableModel.stateColumn);
            return v instanceof ImageIcon ? ((ImageIcon) v).getDescription() : null;
        });
    }

    static int viewRow(String imei) {
        if (DeviceTableModel.devices == null) {
            return -1;
        }
        for (int i = 0; i < DeviceTableModel.devices.size(); i++) {
            if (imei.equals(DeviceTableModel.devices.get(i).getImei())) {
                return MainWindow.devicesTable.convertRowIndexToView(i);
            }
        }
        return -1;
    }

    static int row(NewDevsTableModel model, String imei) {
        for (int i = 0; i < model.getRowCount(); i++) {
            if (imei.equals(model.getValueAt(i, 0))) {
                return i;
            }
        }
        return -1;
    }

    static String result(CommandsReportDialog crd, String imei) throws Exception {
        Field f = CommandsReportDialog.class.getDeclaredField("tableModel");
        f.setAccessible(true);
        javax.swing.table.TableModel m = (javax.swing.table.TableModel) f.get(crd);
        for (int i = 0; i < m.getRowCount(); i++) {
            if (imei.equals(m.getValueAt(i, 0))) {
                return String.valueOf(m.getValueAt(i, 6));
            }
        }
        return "";
    }

    static Frame window(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof Frame && w.isShowing() && title.equals(((Frame) w).getTitle())) {
                return (Frame) w;
            }
        }
        return null;
    }

    /** As the window's close button does. */
    static void close(Window w) throws Exception {
        SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
    }

    static Object member(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Object field(String name) throws Exception {
        Field f = MainWindow.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static Process device(String imei, String... extra) throws Exception {
        ArrayList<String> cmd = new ArrayList<>(Arrays.asList("python3", new File("../stubs/device/device.py")
                .getAbsolutePath(), "--port", String.valueOf(DEVICE_PORT), "--imei", imei, "--psw", "1234",
                "--colprot", "1.0", "--keepalive", "5"));
        cmd.addAll(Arrays.asList(extra));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(dir, "dev" + imei + ".txt")).start();
        devices.add(p);
        return p;
    }

    static void addDevice(String imei, int appPort) throws Exception {
        sql("INSERT INTO devices (imei, password, description, ip, port, type) VALUES (?, '1234', 'jobs', '127.0.0.1', ?, 1)",
                imei, appPort);
    }

    static void sql(String sql, Object... values) throws Exception {
        try (PreparedStatement st = cn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            st.executeUpdate();
        }
    }

    static String query(String sql, Object... values) throws Exception {
        try (PreparedStatement st = cn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    static void write(File f, String text) throws Exception {
        FileUtils.writeStringToFile(f, text, StandardCharsets.UTF_8);
    }
}
