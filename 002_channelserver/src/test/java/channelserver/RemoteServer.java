package channelserver;

import static org.junit.Assert.assertEquals;

import enums.ServiceMessageType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import service.ServiceMessage;
import service.ServiceThread;
import utils.ParseFiles;

/**
 * The server's device side and service port (ServiceThread) started in this JVM as NIOServer.main
 * starts them, on its own test ports; a user and IMEIs (PREFIX) of its own, removed by clean().
 * Devices are played by the test over real sockets (login line, encapsulated frames).
 */
public class RemoteServer {
    public static final int DEVICE_PORT = 15310, SERVICE_PORT = 15311, APP_FIRST = 15380;
    public static final String PREFIX = "35770011", USER = "remoteuser", PASS = "remotepass";
    static boolean started;

    public static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        DBHelper.loadLanguage();
        String[] db = ParseFiles.getDbParams();
        DBHelper.connectMySqlDb(db[0], db[1], db[2], db[3]);
        clean();
        sql("INSERT INTO users (name, password, access) VALUES (?, ?, 0)", USER, new String(
                java.security.MessageDigest.getInstance("MD5").digest(PASS.getBytes()), java.nio.charset.StandardCharsets.UTF_8));
        WorkerThread.rulesIp = "127.0.0.1";
        WorkerThread.rulesPort1 = APP_FIRST;
        WorkerThread.rulesPort2 = APP_FIRST + 19;
        WorkerThread.openServerSocketsOnStart = false;
        WorkerThread worker = new WorkerThread();
        NIOServer nio = new NIOServer(null, DEVICE_PORT, worker);
        for (Runnable r : new Runnable[]{worker, nio, new WorkerAppThread(), new NIOAppServer(false),
                new ServiceThread(worker, "127.0.0.1", SERVICE_PORT)}) {
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * A connection of the test's own to irzserver, after src/DB/mysqlSchema has run as the server's connect
     * runs it (a new database server has no irzserver yet).
     */
    public static java.sql.Connection db() throws Exception {
        DBHelper.connectMySqlDb("127.0.0.1", "3306", "admin", "CHANGE_ME");
        return java.sql.DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/irzserver?user=admin&password=CHANGE_ME");
    }

    /** The admin user (5492, stored as MD5 as the programs store it) that the server seeds on its first start only. */
    public static void admin(java.sql.Connection cn) throws Exception {
        cn.createStatement().executeUpdate("DELETE FROM users WHERE name='admin'");
        try (PreparedStatement ps = cn.prepareStatement("INSERT INTO users (name, password, access) VALUES ('admin', ?, 0)")) {
            ps.setString(1, new String(java.security.MessageDigest.getInstance("MD5").digest("5492".getBytes()),
                    java.nio.charset.StandardCharsets.UTF_8));
            ps.executeUpdate();
        }
    }

    public static void clean() throws Exception {
        sql("DELETE FROM users WHERE name=?", USER);
        for (String table : new String[]{"devices", "gprs", "commands", "csq", "`set`", "firm", "devactions"})
            sql("DELETE FROM " + table + " WHERE imei LIKE ?", PREFIX + "%");
    }

    /** An IP device with password 1234 and app port APP_FIRST + n. */
    public static void addDevice(String imei, int n, String encapsulation) throws Exception {
        sql("INSERT INTO devices (imei, description, password, ip, port, type, encapsulation) VALUES (?, 'remote', '1234', '127.0.0.1', ?, 1, ?)",
                imei, APP_FIRST + n, encapsulation);
    }

    public static void sql(String sql, Object... values) throws Exception {
        try (PreparedStatement ps = DBHelper.cn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
        }
    }

    /** Polls the query (10 s at most) until it gives expected; returns the last value. */
    public static String await(String expected, String sql, Object... values) throws Exception {
        String got = null;
        for (int i = 0; i < 100 && !expected.equals(got); i++) {
            if (i > 0) Thread.sleep(100);
            try (PreparedStatement ps = DBHelper.cn.prepareStatement(sql)) {
                for (int j = 0; j < values.length; j++) ps.setObject(j + 1, values[j]);
                try (ResultSet rs = ps.executeQuery()) {
                    got = rs.next() ? rs.getString(1) : null;
                }
            }
        }
        return got;
    }

    /** Logs a device in (password 1234, the given fields) and returns its socket; reply gets the answer. */
    public static Socket login(String imei, String fields, StringBuilder reply) throws Exception {
        Socket s = new Socket("127.0.0.1", DEVICE_PORT);
        s.setSoTimeout(10000);
        s.getOutputStream().write(("AT$IMEI=" + imei + ",PSW=1234," + fields + "\n").getBytes());
        for (int c = s.getInputStream().read(); c != -1 && c != '\r'; c = s.getInputStream().read())
            reply.append((char) c);
        Thread.sleep(300); // the server files the login after sending the reply
        return s;
    }

    public static byte[] frame(int type, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 200, (byte) 202, (byte) 203, (byte) 204, (byte) 205, (byte) type,
                (byte) (payload.length >> 8), (byte) payload.length});
        out.writeBytes(payload);
        out.writeBytes(new byte[]{13, 10});
        return out.toByteArray();
    }

    /** Reads one encapsulated frame of the given type and returns its payload. */
    public static byte[] readFrame(Socket s, int type) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] head = new byte[8];
        in.readFully(head);
        assertEquals(type, head[5]);
        byte[] payload = new byte[((head[6] & 0xff) << 8) + (head[7] & 0xff) + 2];
        in.readFully(payload);
        return java.util.Arrays.copyOf(payload, payload.length - 2);
    }

    /** A service-port session of the dispatcher client, authorized as USER. */
    public static Socket service() throws Exception {
        Socket s = null;
        for (int i = 0; s == null; i++) { // the service port listens once its thread has run
            try {
                s = new Socket("127.0.0.1", SERVICE_PORT);
            } catch (java.net.ConnectException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
        s.setSoTimeout(15000);
        assertEquals(ServiceMessageType.ACCESS, request(s, ServiceMessageType.AUTHORIZATION,
                (USER + "@@@" + PASS).getBytes(), -1).getType());
        return s;
    }

    /** Sends a ServiceMessage in one write, as the client does (length -1: the data's length). */
    public static void send(Socket s, ServiceMessageType type, byte[] data, int length) throws Exception {
        Constructor<ServiceMessage> c = ServiceMessage.class.getDeclaredConstructor(ServiceMessageType.class, int.class, byte[].class);
        c.setAccessible(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(c.newInstance(type, length < 0 ? (data == null ? 0 : data.length) : length, data));
        }
        s.getOutputStream().write(bytes.toByteArray());
    }

    /** Sends a ServiceMessage and returns the answer. */
    public static ServiceMessage request(Socket s, ServiceMessageType type, byte[] data, int length) throws Exception {
        send(s, type, data, length);
        return (ServiceMessage) new ObjectInputStream(s.getInputStream()).readObject();
    }

    /** Polls with NEW (as the client does) until the answer is not NODATA. */
    public static ServiceMessage pollNew(Socket s) throws Exception {
        for (int i = 0; i < 40; i++) {
            ServiceMessage m = request(s, ServiceMessageType.NEW, null, 0);
            if (m.getType() != ServiceMessageType.NODATA) return m;
            Thread.sleep(500);
        }
        return null;
    }
}
