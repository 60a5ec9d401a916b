package channelserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import utils.ParseFiles;

/**
 * The device side of the server (WorkerThread, NIOServer, WorkerAppThread, NIOAppServer) started in
 * this JVM once, as NIOServer.main starts it, on the test ports; app ports are opened at login.
 * Test devices use IMEIs starting with PREFIX, removed by clean().
 */
class DeviceServer {
    static final int DEVICE_PORT = 15110, APP_FIRST = 15120, APP_LAST = 15149;
    static final String PREFIX = "99000511";
    static NIOServer nioServer;

    static synchronized void start() throws Exception {
        if (nioServer != null) return;
        ParseFiles.initLogging();
        DBHelper.loadLanguage();
        String[] db = ParseFiles.getDbParams();
        DBHelper.connectMySqlDb(db[0], db[1], db[2], db[3]);
        clean();
        WorkerThread.rulesIp = "127.0.0.1";
        WorkerThread.rulesPort1 = APP_FIRST;
        WorkerThread.rulesPort2 = APP_LAST;
        WorkerThread.openServerSocketsOnStart = false;
        WorkerThread worker = new WorkerThread();
        nioServer = new NIOServer(null, DEVICE_PORT, worker);
        NIOAppServer appServer = new NIOAppServer(false);
        for (Runnable r : new Runnable[]{worker, nioServer, new WorkerAppThread(), appServer}) {
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.start();
        }
    }

    /** Waits until the server has handled the test devices' disconnects, then deletes their rows. */
    static void clean() throws Exception {
        for (int i = 0; i < 50 && NIOServer.onlineImei.entrySet().stream()
                .anyMatch(e -> e.getKey().startsWith(PREFIX) && e.getValue().isOpen()); i++)
            Thread.sleep(100);
        Thread.sleep(100); // a closed app port is released by the app selector's next poll (every 50 ms)
        for (String table : new String[]{"devices", "gprs", "devactions"})
            update("DELETE FROM " + table + " WHERE imei LIKE ?", PREFIX + "%");
    }

    static void addDevice(String imei, int appPort) throws Exception {
        update("INSERT INTO devices (imei, password, ip, port, type) VALUES (?, 'pass1234', '127.0.0.1', ?, 1)", imei, appPort);
    }

    static void update(String sql, Object... values) throws Exception {
        try (PreparedStatement ps = DBHelper.cn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
        }
    }

    static String query(String sql, Object... values) throws Exception {
        try (PreparedStatement ps = DBHelper.cn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Polls the query until it gives the expected value (10 s at most); returns the last value. */
    static String await(String expected, String sql, Object... values) throws Exception {
        String got = null;
        for (int i = 0; i < 100; i++) {
            got = query(sql, values);
            if (expected.equals(got)) break;
            Thread.sleep(100);
        }
        return got;
    }

    /** Connects to the device port, sends the login line and returns the socket; reply holds the answer. */
    static Socket login(String fields, StringBuilder reply) throws Exception {
        Socket s = new Socket("127.0.0.1", DEVICE_PORT);
        s.setSoTimeout(10000);
        s.getOutputStream().write(("AT$IMEI=" + fields + "\n").getBytes());
        InputStream in = s.getInputStream();
        for (int c = in.read(); c != -1 && c != '\r'; c = in.read()) reply.append((char) c);
        return s;
    }

    static byte[] read(Socket s, int n) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        while (out.size() < n) {
            int r = s.getInputStream().read(buf, 0, n - out.size());
            if (r < 0) break;
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }
}
