/*
 * Starts the device server with one device whose app port is 15131. Each test logs that device in,
 * connects an app client to the port and checks bytes in both directions: plain data, COLPROT
 * frames that arrive split or batched, and 8 MB in a single write. Setup and cleanup run around
 * every test.
 */
package channelserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** An app client on the device's app port exchanges bytes with the device, plain and in COLPROT frames. */
public class AppBridgeTest {
    static final String IMEI = DeviceServer.PREFIX + "0000021";
    static final int APP_PORT = 15131;

    @Before
    public void setUp() throws Exception {
        DeviceServer.start();
        DeviceServer.addDevice(IMEI, APP_PORT);
    }

    @After
    public void tearDown() throws Exception {
        DeviceServer.clean();
    }

    static Socket appClient() throws Exception {
        // Makes up to 51 attempts 100 ms apart while the port refuses connections, then rethrows
        // the last refusal.
        for (int i = 0; ; i++) {
            try {
                Socket s = new Socket("127.0.0.1", APP_PORT);
                // The 10 s read timeout makes a lost byte fail the test rather than hang it.
                s.setSoTimeout(10000);
                Thread.sleep(200);
                return s;
            } catch (java.net.ConnectException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void plainBytesBothWays() throws Exception {
        try (Socket dev = DeviceServer.login(IMEI + ",PSW=pass1234,", new StringBuilder()); Socket app = appClient()) {
            app.getOutputStream().write("to device".getBytes());
            assertEquals("to device", new String(DeviceServer.read(dev, 9)));
            dev.getOutputStream().write("to app".getBytes());
            assertEquals("to app", new String(DeviceServer.read(app, 6)));
            assertEquals("data state", "2", DeviceServer.await("2", "SELECT state FROM devices WHERE imei=?", IMEI));
        }
    }

    /** Frames from the device may come split over reads or several in one read. */
    @Test
    public void colprotFramesBothWays() throws Exception {
        try (Socket dev = DeviceServer.login(IMEI + ",PSW=pass1234,COLPROT=1.0,", new StringBuilder());
             Socket app = appClient()) {
            app.getOutputStream().write("abc".getBytes());
            // 13 bytes reach the device for the 3-byte payload "abc", so the EncMessage frame adds
            // 10 bytes around it.
            assertArrayEquals(new EncMessage("abc".getBytes()).getData(), DeviceServer.read(dev, 13));
            byte[] first = new EncMessage("xyz".getBytes()).getData();
            // Only the first 4 bytes of the frame go out before the pause, so the server first
            // sees a partial frame. The remainder then arrives in one write together with two
            // whole frames.
            dev.getOutputStream().write(first, 0, 4);
            dev.getOutputStream().flush();
            Thread.sleep(200);
            ByteArrayOutputStream rest = new ByteArrayOutputStream();
            rest.write(first, 4, first.length - 4);
            rest.write(new EncMessage("12".getBytes()).getData());
            rest.write(new EncMessage("34".getBytes()).getData());
            dev.getOutputStream().write(rest.toByteArray());
            // The app receives only the payloads, joined in order: xyz, then 12, then 34.
            assertEquals("xyz1234", new String(DeviceServer.read(app, 7)));
        }
    }

    /** Megabytes that the peer reads only a second later: the server's sockets take them in parts. */
    @Test
    public void largeDataBothWays() throws Exception {
        // 8 << 20 is 8 MiB. The 23-letter cycle makes a shifted or dropped part show up as a
        // mismatch.
        byte[] big = new byte[8 << 20];
        for (int i = 0; i < big.length; i++) big[i] = (byte) ('a' + i % 23);
        byte[] got = new byte[big.length];
        try (Socket dev = DeviceServer.login(IMEI + ",PSW=pass1234,", new StringBuilder()); Socket app = appClient()) {
            app.getOutputStream().write(big);
            // Reading starts only a second after the write, so the bytes have to wait in buffers
            // in between.
            Thread.sleep(1000);
            new DataInputStream(dev.getInputStream()).readFully(got);
            assertArrayEquals(big, got);
            dev.getOutputStream().write(big);
            Thread.sleep(1000);
            new DataInputStream(app.getInputStream()).readFully(got);
            assertArrayEquals(big, got);
        }
    }
}
