/*
 * Drives the text service port end to end. setUp starts the shared device server, and once per JVM
 * a ServiceThread on PORT, then seeds a user and one IP device. Each test opens raw sockets, sends
 * brace-delimited requests and compares the text that comes back. read() treats a half-second
 * pause as the end of an answer, so every assertion is on a whole reply gathered that way. State
 * changes come from a real device login on the device port, and the test checks that they reach
 * every open service session.
 */
package channelserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import service.ServiceThread;

/**
 * A foreign monitoring client on the service port (raw text): qa{...} answered aok/aerr,
 * state{all} / state{imei=...}, device changes pushed, goodbye closes.
 */
public class ForeignServiceTest {
    static final int PORT = 15206;
    static final String USER = "fgnuser", PASS = "fgnpass";
    /**
     * COM_LAST does not match the PREFIX pattern, so clean() never removes it and tearDown deletes
     * it by name.
     */
    static final String IMEI = DeviceServer.PREFIX + "0000061", COM_LAST = "zzzz" + DeviceServer.PREFIX + "06";
    static boolean started;

    @Before
    public void setUp() throws Exception {
        DeviceServer.start();
        DeviceServer.update("DELETE FROM users WHERE name=?", USER);
        // The password column gets the MD5 digest bytes decoded as UTF-8 text, the same form
        // RemoteServer uses when it stores its user's password.
        DeviceServer.update("INSERT INTO users (name, password, access) VALUES (?, ?, 1)", USER,
                new String(MessageDigest.getInstance("MD5").digest(PASS.getBytes(UTF_8)), UTF_8));
        DeviceServer.addDevice(IMEI, 15207);
        // started is static, so the service thread is created only once even though setUp runs
        // before every test. It is a daemon, so it does not keep the JVM alive.
        if (!started) {
            Thread t = new Thread(new ServiceThread(null, "127.0.0.1", PORT));
            t.setDaemon(true);
            t.start();
            started = true;
        }
    }

    @After
    public void tearDown() throws Exception {
        DeviceServer.update("DELETE FROM users WHERE name=?", USER);
        // Removes the COM row if a test failed between its insert and its delete.
        DeviceServer.update("DELETE FROM devices WHERE imei=?", COM_LAST);
        DeviceServer.clean();
    }

    static Socket connect(String pass) throws Exception {
        // Retries for about five seconds (i from 0 to 51, 100 ms apart), because the first test
        // may connect before the service thread listens. The login request is written at once, and
        // its answer is left for read().
        for (int i = 0; ; i++) {
            try {
                Socket s = new Socket("127.0.0.1", PORT);
                s.setSoTimeout(10000);
                s.getOutputStream().write(("qa{login=" + USER + ";pass=" + pass + "}").getBytes(UTF_8));
                return s;
            } catch (java.net.ConnectException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Reads what the server writes until it pauses for half a second (or closes). */
    static String read(Socket s) throws Exception {
        StringBuilder out = new StringBuilder();
        InputStream in = s.getInputStream();
        byte[] buf = new byte[8192];
        try {
            // The first read waits up to 10 s. After any data arrives, the timeout drops to 500
            // ms, so a half-second silence ends the reply, and a close (-1) ends it too. If
            // nothing arrives within 10 s, the timeout is caught and an empty string is returned.
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.append(new String(buf, 0, n, UTF_8));
                s.setSoTimeout(500);
            }
        } catch (SocketTimeoutException e) {
            // pause: the answer is complete
        }
        // Restores the long timeout for the next read on this socket.
        s.setSoTimeout(10000);
        return out.toString();
    }

    static String ask(Socket s, String message) throws Exception {
        s.getOutputStream().write(message.getBytes(UTF_8));
        return read(s);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try (Socket s = connect("wrong")) {
            assertEquals("aerr", read(s));
            // -1 shows that the server closed the session after refusing it.
            assertEquals(-1, s.getInputStream().read());
        }
    }

    @Test
    public void statesPushesAndGoodbye() throws Exception {
        try (Socket s = connect(PASS); Socket s2 = connect(PASS)) {
            assertEquals("aok", read(s));
            assertEquals("aok", read(s2));
            // a request without its closing brace is ignored and the client is still served
            s.getOutputStream().write("state{all".getBytes(UTF_8));
            // The pause lets the server take in the unterminated fragment on its own before the
            // next request arrives.
            Thread.sleep(300);
            String one = ask(s, "state{imei=" + IMEI + "}");
            assertTrue(one, one.startsWith("ms{[imei=" + IMEI + ";port=127.0.0.1:15207;status=offline;") && one.endsWith("]}"));

            // the list holds IP devices only, separated by ';', also when a COM device comes last
            DeviceServer.update("INSERT INTO devices (imei, ip, port, type) VALUES (?, '98', 99, 0)", COM_LAST);
            // The COM row exists only for this one request and is deleted before any assert can
            // fail.
            String all = ask(s, "state{all}");
            DeviceServer.update("DELETE FROM devices WHERE imei=?", COM_LAST);
            assertTrue(all, all.startsWith("ms{[") && all.contains("[imei=" + IMEI + ";") && all.endsWith("]}"));
            // The three forbidden substrings catch the COM device itself, a trailing separator
            // before the closing brace, and an empty entry between two devices.
            assertFalse(all, all.contains(COM_LAST) || all.contains(";}") || all.contains("];;["));

            StringBuilder reply = new StringBuilder();
            // A real login on the device port makes the server push the device as online to each
            // open session. Closing the socket when the try block ends pushes offline.
            try (Socket device = DeviceServer.login(IMEI + ",PSW=pass1234,", reply)) {
                String pushed = read(s);
                assertTrue(pushed, pushed.contains("[imei=" + IMEI + ";") && pushed.contains("status=online"));
                pushed = read(s2); // each client gets each change
                assertTrue(pushed, pushed.contains("[imei=" + IMEI + ";") && pushed.contains("status=online"));
            }
            String pushed = read(s);
            assertTrue(pushed, pushed.contains("[imei=" + IMEI + ";") && pushed.contains("status=offline"));

            s.getOutputStream().write("goodbye".getBytes(UTF_8));
            // After goodbye the server closes the connection, so the next read returns -1.
            assertEquals(-1, s.getInputStream().read());
        }
    }
}
