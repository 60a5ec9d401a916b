/*
 * Checks how the shared device server treats an IMEI it has no row for. It switches the static
 * WorkerThread.newMode per test and logs in one prefixed IMEI per scenario over a real socket.
 * Outcomes are read from the devices table and from the pending map ServiceThread.newDevices.
 * tearDown puts newMode back to 1 and clears the pending entry, since both are static and outlive
 * the test.
 */
package channelserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import service.ServiceThread;

/** NEW_DEVICES_BEHAVIOUR 0 adds a new device, 1 holds it (or admits it from allowedImei.ini), 2 refuses it. */
public class NewDevicesTest {
    static final String A = DeviceServer.PREFIX + "0000011", B = DeviceServer.PREFIX + "0000012",
            C = DeviceServer.PREFIX + "0000013", D = DeviceServer.PREFIX + "0000014";
    static final String COUNT = "SELECT count(*) FROM devices WHERE imei=?";

    @Before
    public void setUp() throws Exception {
        DeviceServer.start();
    }

    @After
    public void tearDown() throws Exception {
        WorkerThread.newMode = 1;
        ServiceThread.newDevices.remove(B);
        DeviceServer.clean();
    }

    static Socket login(String imei) throws Exception {
        StringBuilder reply = new StringBuilder();
        Socket s = DeviceServer.login(imei + ",PSW=pass1234,", reply);
        // In every mode, refusal included, the server first answers the login line with 14 digits
        // followed by ",MOD=DAT,".
        assertTrue(reply.toString(), reply.toString().matches("\\d{14},MOD=DAT,"));
        return s;
    }

    @Test
    public void autoAddDisconnectsOnceThenKnown() throws Exception {
        WorkerThread.newMode = 0;
        try (Socket s = login(A)) {
            // In mode 0 the server adds the device and then closes this first connection.
            assertEquals("disconnected once", -1, s.getInputStream().read());
        }
        assertEquals("1", DeviceServer.await("1", COUNT, A));
        // The new row gets an app port from the configured range, at least APP_FIRST.
        assertTrue(Integer.parseInt(DeviceServer.query("SELECT port FROM devices WHERE imei=?", A)) >= DeviceServer.APP_FIRST);
        try (Socket s = login(A)) {
            assertEquals("1", DeviceServer.await("1", "SELECT state FROM devices WHERE imei=?", A));
        }
    }

    @Test
    public void requestAddHoldsUnlessAllowed() throws Exception {
        WorkerThread.newMode = 1;
        File allowed = new File("allowedImei.ini");
        // A file already present in the working folder is saved here and written back in the
        // finally block.
        byte[] old = allowed.exists() ? Files.readAllBytes(allowed.toPath()) : null;
        Files.write(allowed.toPath(), (C + "\n").getBytes(StandardCharsets.UTF_8));
        java.lang.reflect.Field checked = WorkerThread.class.getDeclaredField("lastAllowedChecked");
        checked.setAccessible(true);
        // Zeroes the private static lastAllowedChecked through reflection, so the logins below are
        // checked against the file just written.
        checked.setLong(null, 0);
        try (Socket held = login(B); Socket listed = login(C)) {
            assertEquals("1", DeviceServer.await("1", COUNT, C));
            // B is held: it is pending in newDevices with the password it sent, and it has no row.
            assertEquals("pass1234", ServiceThread.newDevices.get(B));
            assertEquals("0", DeviceServer.query(COUNT, B));
        } finally {
            if (old == null) allowed.delete();
            else Files.write(allowed.toPath(), old);
        }
    }

    @Test
    public void noAddRefuses() throws Exception {
        WorkerThread.newMode = 2;
        try (Socket s = login(D)) {
            // The half-second wait gives the server time to act on the login before the checks.
            Thread.sleep(500);
            assertEquals("0", DeviceServer.query(COUNT, D));
            assertNull(ServiceThread.newDevices.get(D));
        }
    }
}
