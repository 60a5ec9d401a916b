/*
 * Runs ServiceThread in this JVM on port 15205 against MariaDB, with its own user and IMEIs under
 * PREFIX, and talks to it over real sockets as the dispatcher client does. start connects DBHelper
 * if needed, inserts the user, saves delivery.ini and waits for the port to listen. clean removes
 * the rows and the static map entries the tests fill and restores delivery.ini; it runs both at
 * start and after the class. ask and send write one serialized ServiceMessage and collect what
 * arrives, and type and isReportReady read the answer. The tests cover authorization, refusal of
 * other classes, the device approval and settings requests, and report and settings notices per
 * session.
 */
package service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import channelserver.DBHelper;
import channelserver.Device;
import channelserver.WorkerThread;

import enums.ServiceMessageType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import utils.ParseFiles;

/**
 * The dispatcher client's requests on the service port, through ServiceThread/SingleService with
 * real sockets and MariaDB. Own user and IMEIs (PREFIX), removed afterwards.
 */
public class ServicePortTest {
    static final int PORT = 15205;
    static final String USER = "svcuser", PASS = "svcpass", PREFIX = "9906200";
    static final String PENDING = PREFIX + "00000001", APPROVED = PREFIX + "00000002", MISSING = PREFIX + "00000003",
            KNOWN = PREFIX + "00000004";
    /**
     * Saved in start and restored in clean, because SETDELSET rewrites this file.
     */
    static final File DELIVERY = new File("config/delivery.ini");
    static Connection db;
    /**
     * null when the file did not exist, in which case clean deletes it.
     */
    static byte[] oldDelivery;

    @BeforeClass
    public static void start() throws Exception {
        String[] p = ParseFiles.getDbParams();
        // cn is read by reflection so the test only connects when DBHelper has no connection yet.
        Field cn = DBHelper.class.getDeclaredField("cn");
        cn.setAccessible(true);
        if (cn.get(null) == null) {
            Method connect = DBHelper.class.getDeclaredMethod("connectMySqlDb", String.class, String.class, String.class, String.class);
            connect.setAccessible(true);
            // p holds host, port, user and password in that order, the same order the JDBC URL
            // below uses.
            connect.invoke(null, (Object[]) p);
        }
        db = DriverManager.getConnection("jdbc:mysql://" + p[0] + ":" + p[1] + "/irzserver?user=" + p[2] + "&password=" + p[3]);
        // Running clean first removes leftovers of an aborted run, so the INSERT does not meet an
        // existing user.
        clean();
        // The stored password is the MD5 digest of PASS decoded as UTF-8 text.
        sql("INSERT INTO users (name, password, access) VALUES (?, ?, 1)", USER,
                new String(MessageDigest.getInstance("MD5").digest(PASS.getBytes(UTF_8)), UTF_8));
        oldDelivery = DELIVERY.exists() ? Files.readAllBytes(DELIVERY.toPath()) : null;
        // Started with a null first argument; the thread is a daemon so it never keeps the JVM
        // alive.
        Thread t = new Thread(new ServiceThread(null, "127.0.0.1", PORT));
        t.setDaemon(true);
        t.start();
        login(PASS).close(); // waits until the service port is listening
    }

    @AfterClass
    public static void clean() throws Exception {
        sql("DELETE FROM users WHERE name=?", USER);
        // Rows of both tables whose imei starts with PREFIX.
        for (String table : new String[]{"devices", "devactions"})
            sql("DELETE FROM " + table + " WHERE imei LIKE ?", PREFIX + "%");
        // The static maps in ServiceThread, WorkerThread and FirmUpdate outlive each test, so
        // every test IMEI is removed from all of them.
        for (String imei : new String[]{PENDING, APPROVED, MISSING, KNOWN}) {
            ServiceThread.newDevices.remove(imei);
            ServiceThread.newTypes.remove(imei);
            WorkerThread.updateFirmware.remove(imei);
            FirmUpdate.attempts.remove(imei);
            FirmUpdate.servicePass.remove(imei);
            WorkerThread.devCommands.remove(imei);
        }
        if (oldDelivery != null) Files.write(DELIVERY.toPath(), oldDelivery);
        else DELIVERY.delete();
    }

    static void sql(String sql, Object... values) throws Exception {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            ps.execute();
        }
    }

    static Socket login(String pass) throws Exception {
        Socket s = null;
        // Retries refused connects every 100 ms and rethrows the ConnectException after about 50
        // tries; any other exception ends the login at once.
        for (int i = 0; s == null; i++) {
            try {
                s = new Socket("127.0.0.1", PORT);
            } catch (java.net.ConnectException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
        // A 10 s read timeout makes a missing answer fail instead of hang.
        s.setSoTimeout(10000);
        ServiceMessage ans = ServiceMessage.deserialize(ask(s, ServiceMessageType.AUTHORIZATION, USER + "@@@" + pass));
        assertEquals(ServiceMessageType.ACCESS, ans.getType());
        return s;
    }

    /** Sends one message as the client does and returns the whole answer (empty when none came in 8 s). */
    static byte[] ask(Socket s, ServiceMessageType type, Object data) throws Exception {
        // A String is sent as UTF-8; anything else must be a byte array or null, and null gives
        // length 0.
        byte[] d = data instanceof String ? ((String) data).getBytes(UTF_8) : (byte[]) data;
        return send(s, new ServiceMessage(type, d == null ? 0 : d.length, d));
    }

    static byte[] send(Socket s, ServiceMessage m) throws Exception {
        s.getOutputStream().write(m.serialize());
        // Waits up to 8 s (80 × 100 ms) for the first byte, then 300 ms for the rest, and returns
        // all available bytes.
        for (int i = 0; i < 80 && s.getInputStream().available() == 0; i++) Thread.sleep(100);
        Thread.sleep(300);
        byte[] b = new byte[s.getInputStream().available()];
        s.getInputStream().read(b);
        return b;
    }

    static ServiceMessageType type(byte[] answer) throws Exception {
        // Checked first because deserialize would fail on an empty array with a less telling
        // error.
        assertTrue("no answer", answer.length > 0);
        return ServiceMessage.deserialize(answer).getType();
    }

    /**
     * Serializes the devices as one ArrayList, null entries included, which is the data form
     * EDITDEVICE and UNREGISTERDEVICE take.
     */
    static byte[] devices(Device... devs) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(new ArrayList<>(Arrays.asList(devs)));
        }
        return out.toByteArray();
    }

    @Test
    public void authorizationAccessAndReject() throws Exception {
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            s.setSoTimeout(10000);
            // A wrong password gets REJECT and the server closes the socket, so the next read
            // returns -1.
            assertEquals(ServiceMessageType.REJECT, type(ask(s, ServiceMessageType.AUTHORIZATION, USER + "@@@wrong")));
            assertEquals("closed after REJECT", -1, s.getInputStream().read());
        }
        login(PASS).close();
    }

    /** The service port reads service messages only: an object of another class is refused. */
    @Test
    public void otherClassesRefused() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(new java.util.Date());
        }
        // deserialize throws InvalidClassException for a Date, so it checks the class before
        // building the object.
        assertThrows(InvalidClassException.class, () -> ServiceMessage.deserialize(out.toByteArray()));
    }

    @Test
    public void requestsOfTheDispatcherClient() throws Exception {
        // Pending devices live in newDevices (login password) and newTypes (type), keyed by IMEI.
        ServiceThread.newDevices.put(PENDING, "pw1");
        ServiceThread.newTypes.put(PENDING, WorkerThread.ATM2);
        ServiceThread.newDevices.put(APPROVED, "pw2");
        ServiceThread.newTypes.put(APPROVED, WorkerThread.ATM2);
        // a known device (row without devtype) that logged in with another password
        sql("INSERT INTO devices (imei, description, ip, port, type, password) VALUES (?, 'old', '127.0.0.1', 15209, 1, 'pw')", KNOWN);
        ServiceThread.newDevices.put(KNOWN, "other");
        ServiceThread.newTypes.put(KNOWN, WorkerThread.ATM2);
        try (Socket s = login(PASS)) {
            String list = new String(ask(s, ServiceMessageType.NEW, null), UTF_8);
            // New devices list empty description and address fields; KNOWN shows its description
            // 'old', a +, and ip:port from its row.
            assertTrue(list, list.contains(PENDING + ";pw1;;;;-;\n") && list.contains(APPROVED + ";pw2;;;;-;\n")
                    && list.contains(KNOWN + ";other;old;+;127.0.0.1:15209;-;\n"));

            // approval: the client stores the row, then sends [new, old] (old null for a new device)
            sql("INSERT INTO devices (imei, description, ip, port, type, password) VALUES (?, 'approved', '127.0.0.1', 15207, 1, 'pw2')", APPROVED);
            Device approved = new Device(new String[]{"imei=" + APPROVED, "description=approved", "type=1", "ip=127.0.0.1", "port=15207", "password=pw2"});
            assertEquals(ServiceMessageType.OK, type(ask(s, ServiceMessageType.EDITDEVICE, devices(approved, null))));
            assertFalse(ServiceThread.newDevices.containsKey(APPROVED));
            try (ResultSet rs = db.createStatement().executeQuery("SELECT action FROM devactions WHERE imei='" + APPROVED + "'")) {
                assertTrue("add entry", rs.next() && rs.getInt(1) == 0);
            }
            // a device without a row (deleted meanwhile) is answered and the session goes on
            Device missing = new Device(new String[]{"imei=" + MISSING, "type=1", "ip=127.0.0.1", "port=15208"});
            assertEquals(ServiceMessageType.OK, type(ask(s, ServiceMessageType.EDITDEVICE, devices(missing, null))));

            // REJECTNEW takes the bare IMEI as text.
            assertEquals(ServiceMessageType.OK, type(ask(s, ServiceMessageType.REJECTNEW, PENDING)));
            assertFalse(ServiceThread.newDevices.containsKey(PENDING));
            // The approved device is sent alone in the list.
            assertEquals(ServiceMessageType.OK, type(ask(s, ServiceMessageType.UNREGISTERDEVICE, devices(approved))));

            // delivery settings: the client ends each entry with ';'; saving twice keeps five lines
            String set = "-;79001234567;08:00-20:00;-;5";
            // Saving twice shows that a second save rewrites the file instead of adding to it.
            // GETDELSET returns the five fields without the trailing ';'.
            for (int i = 0; i < 2; i++) {
                assertEquals(ServiceMessageType.OK, type(ask(s, ServiceMessageType.SETDELSET, set + ";")));
                ServiceMessage got = ServiceMessage.deserialize(ask(s, ServiceMessageType.GETDELSET, null));
                assertEquals(ServiceMessageType.DELSET, got.getType());
                assertEquals(set, new String(got.getData(), UTF_8));
            }
            // split with limit -1 keeps empty fields, so the file must hold exactly these five
            // lines in order.
            assertEquals(Arrays.asList(set.split(";", -1)), Files.readAllLines(DELIVERY.toPath(), UTF_8));

            assertEquals(ServiceMessageType.SMSPROGRESS, type(ask(s, ServiceMessageType.GETSMSPROGRESS, null)));
            ModemThread.rawSmsReport.clear();
            // With the report cleared, the answer is a single newline as raw bytes, not a
            // serialized message.
            assertArrayEquals("empty raw report", "\n".getBytes(UTF_8), ask(s, ServiceMessageType.RAWSMSREPORT, null));
            ServiceMessageType coms = type(ask(s, ServiceMessageType.GETAVAILCOMS, null));
            // Either answer is accepted, because the result depends on the serial ports the
            // machine has.
            assertTrue(coms.toString(), coms == ServiceMessageType.AVAILCOMS || coms == ServiceMessageType.NODATA);
        }
    }

    @Test
    public void reportReadyGoesToTheSessionsThatAsked() throws Exception {
        // Two sessions of the same user, so the test can tell which one receives a notice.
        try (Socket asked = login(PASS); Socket other = login(PASS)) {
            // Header IMEI=password;@@@ followed by 1024 zero bytes of image; the length argument
            // below is the header size, not the body size.
            byte[] head = (MISSING + "=pw;@@@").getBytes(UTF_8);
            byte[] body = Arrays.copyOf(head, head.length + 1024);
            assertEquals(ServiceMessageType.OK, type(send(asked, new ServiceMessage(ServiceMessageType.FIRMWAREUPDATE, head.length, body))));
            // Called directly instead of waiting for a device to finish an update.
            ServiceThread.updReportReady();
            assertEquals(ServiceMessageType.UPDREPORTREADY, ServiceMessage.deserialize(ask(asked, ServiceMessageType.NEW, null)).getType());
            assertFalse(isReportReady(ask(other, ServiceMessageType.NEW, null)));
            // A second NEW on the same session no longer reports it.
            assertFalse("once", isReportReady(ask(asked, ServiceMessageType.NEW, null)));

            // settings flagged as loaded while nothing is loaded yet: NEW is still answered
            List<SingleService> sessions = new ArrayList<>(ServiceThread.singleThreads);
            // Sets settingsReady on every open session, copied first from singleThreads.
            for (SingleService ss : sessions) ss.settingsReady = true;
            assertTrue("answered", ask(other, ServiceMessageType.NEW, null).length > 0);
            // GETDEVSETTINGS takes imei,password as text.
            assertEquals(ServiceMessageType.OK, type(ask(other, ServiceMessageType.GETDEVSETTINGS, MISSING + ",pw")));
            // Delivers settings for MISSING; the next NEW gives DEVSETTINGSLOADED with
            // imei;3;settings; as data.
            ServiceThread.settingsLoaded(MISSING, "set".getBytes(UTF_8));
            ServiceMessage loaded = ServiceMessage.deserialize(ask(other, ServiceMessageType.NEW, null));
            assertEquals(ServiceMessageType.DEVSETTINGSLOADED, loaded.getType());
            assertEquals(MISSING + ";3;set;", new String(loaded.getData(), UTF_8));
        }
    }

    /**
     * True only for a serialized message whose type name ends with REPORTREADY. The
     * pending-devices list is plain text, fails to deserialize, and so counts as false.
     */
    static boolean isReportReady(byte[] answer) throws Exception {
        assertNotNull(answer);
        assertTrue("no answer", answer.length > 0);
        try {
            return ServiceMessage.deserialize(answer).getType().toString().endsWith("REPORTREADY");
        } catch (StreamCorruptedException e) {
            return false; // the pending-devices text
        }
    }
}
