/*
 * Drives the device server over raw sockets. A device logs in with its imei and password, and the
 * test follows its devices and gprs rows as the connection opens and closes. A second test sends
 * the login line in two writes.
 */
package channelserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A known device logs in, goes online with a gprs row; a disconnect closes both. */
public class DeviceLoginTest {
    static final String IMEI = DeviceServer.PREFIX + "0000001";
    static final String STATE = "SELECT state FROM devices WHERE imei=?";

    @Before
    public void setUp() throws Exception {
        DeviceServer.start();
        DeviceServer.addDevice(IMEI, 15130);
    }

    @After
    public void tearDown() throws Exception {
        DeviceServer.clean();
    }

    @Test
    public void knownDeviceOnlineWithGprsRowUntilDisconnect() throws Exception {
        StringBuilder reply = new StringBuilder();
        // Besides the password, the line carries CSQ=21 and VER=7, which reappear below as
        // devices.csq and gprs.firmware.
        Socket s = DeviceServer.login(IMEI + ",PSW=pass1234,CSQ=21,VER=7,", reply);
        // The whole reply must be exactly 14 digits followed by ",MOD=DAT," and nothing else.
        assertTrue(reply.toString(), reply.toString().matches("\\d{14},MOD=DAT,"));
        assertEquals("1", DeviceServer.await("1", STATE, IMEI));
        assertEquals("21", DeviceServer.query("SELECT csq FROM devices WHERE imei=?", IMEI));
        assertNotNull(DeviceServer.query("SELECT con_time FROM devices WHERE imei=?", IMEI));
        assertEquals("7", DeviceServer.await("7", "SELECT firmware FROM gprs WHERE imei=? AND disdate IS NULL", IMEI));
        s.close();
        assertEquals("0", DeviceServer.await("0", STATE, IMEI));
        // After the close, exactly one gprs row for the imei must have a disconnect date and
        // traffic above zero.
        assertEquals("1", DeviceServer.await("1", "SELECT count(*) FROM gprs WHERE imei=? AND disdate IS NOT NULL AND traffic > 0", IMEI));
    }

    /** The login line may arrive in several reads; the pieces are joined up to the line end. */
    @Test
    public void loginLineInPieces() throws Exception {
        try (Socket s = new Socket("127.0.0.1", DeviceServer.DEVICE_PORT)) {
            // With no-delay and the pause between them, the two writes leave as separate segments,
            // so the login really arrives in pieces.
            s.setTcpNoDelay(true);
            OutputStream out = s.getOutputStream();
            out.write(("AT$IMEI=" + IMEI).getBytes());
            Thread.sleep(300);
            out.write(",PSW=pass1234,\n".getBytes());
            assertEquals("1", DeviceServer.await("1", STATE, IMEI));
        }
    }
}
