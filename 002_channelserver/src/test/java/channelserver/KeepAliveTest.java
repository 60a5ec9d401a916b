/*
 * Exercises the device server's keep-alive check by changing its shared state directly. silent()
 * backdates a device's entry in NIOServer.keepAlivesMap, and check() fires the periodic check at
 * once through reflection, so no test waits for the real timer. Each test logs in a prefixed
 * device over a real socket and follows the outcome in the devices and gprs tables with await().
 */
package channelserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionListener;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Date;

import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Keep-alives hold a device; one silent for over 120 s is dropped at the next check (offline,
 * gprs row closed). With statistics stored, a reconnect keeps the earlier gprs rows.
 */
public class KeepAliveTest {
    static final String IMEI = DeviceServer.PREFIX + "0000031";
    static final String STATE = "SELECT state FROM devices WHERE imei=?";

    @Before
    public void setUp() throws Exception {
        DeviceServer.start();
        // App port 15133 lies inside the APP_FIRST to APP_LAST range that DeviceServer configures.
        DeviceServer.addDevice(IMEI, 15133);
    }

    @After
    public void tearDown() throws Exception {
        DeviceServer.clean();
    }

    /** Sets the device's last keep-alive 121 s back. */
    static void silent() {
        // The map is keyed by the device's SocketChannel, which onlineImei gives for a logged-in
        // IMEI. 121 s is just past the 120 s limit.
        NIOServer.keepAlivesMap.put(NIOServer.onlineImei.get(IMEI), new Date(System.currentTimeMillis() - 121000));
    }

    /** Runs the 60 s check once. */
    static void check() throws Exception {
        java.lang.reflect.Field f = NIOServer.class.getDeclaredField("keepAliveTimer");
        f.setAccessible(true);
        // Takes the first ActionListener of the private Swing Timer and calls it with a null
        // event, which runs the check on this thread.
        ActionListener check = ((Timer) f.get(DeviceServer.nioServer)).getActionListeners()[0];
        check.actionPerformed(null);
    }

    @Test
    public void keepAliveHoldsSilenceDrops() throws Exception {
        try (Socket s = DeviceServer.login(IMEI + ",PSW=pass1234,", new StringBuilder())) {
            assertEquals("1", DeviceServer.await("1", STATE, IMEI));
            SocketChannel sc = NIOServer.onlineImei.get(IMEI);
            silent();
            s.getOutputStream().write(new byte[]{-75, -68, -67, -66, -65});
            // Waits up to 5 s for the server to refresh the entry after the five bytes written
            // above, so the check does not run while the backdated time is still in place.
            for (int i = 0; i < 50 && System.currentTimeMillis() - NIOServer.keepAlivesMap.get(sc).getTime() > 60000; i++)
                Thread.sleep(100);
            check();
            // The channel is still in the map, so the fresh keep-alive kept the device.
            assertTrue("held by the keep-alive", NIOServer.keepAlivesMap.containsKey(sc));
            silent();
            check();
            assertEquals(-1, s.getInputStream().read());
            assertEquals("0", DeviceServer.await("0", STATE, IMEI));
            // Dropping the device closes its gprs row, so exactly one row has a disconnect date.
            assertEquals("1", DeviceServer.await("1", "SELECT count(*) FROM gprs WHERE imei=? AND disdate IS NOT NULL", IMEI));
        }
    }

    @Test
    public void reconnectKeepsGprsHistory() throws Exception {
        for (int i = 0; i < 2; i++) {
            try (Socket s = DeviceServer.login(IMEI + ",PSW=pass1234,", new StringBuilder())) {
                // Each round waits for its own gprs row (1, then 2) and then for state 0, so the
                // second login starts only after the first disconnect is filed.
                DeviceServer.await("" + (i + 1), "SELECT count(*) FROM gprs WHERE imei=?", IMEI);
            }
            DeviceServer.await("0", STATE, IMEI);
        }
        assertEquals("2", DeviceServer.await("2", "SELECT count(*) FROM gprs WHERE imei=?", IMEI));
    }
}
