/*
 * Starts the stub modem script with the answer ERROR, writes a device row whose ip, port and
 * callback match the queued address, then runs the private makeCalls of a ModemThread through
 * reflection and inspects the static queue, the calls table and the stub's log. The database and
 * the stub port are shared state, so rows are deleted before and after, and the stub is killed and
 * its directory removed in finally.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import channelserver.Device;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.regex.Pattern;
import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * A wake-up call for an app-port address (a device with callback on) to a modem that answers ERROR is tried
 * twice, written as result 2 and then leaves the queue; a target no longer in the database leaves it too.
 */
public class WakeUpCallTest {
    /**
     * IMEI and phone are used only by this test, so the DELETE statements touch no other rows.
     */
    static final String IMEI = "868000000008061", PHONE = "+79990008061";

    @Test
    public void failedWakeUpCallOfAddressIsDropped() throws Exception {
        File dir = Files.createTempDirectory("wakeup").toFile();
        File log = new File(dir, "modem.log");
        Process modem = new ProcessBuilder("sh", new File("../stubs/modem/modem.sh").getAbsolutePath(),
                dir.getPath(), "COM9", log.getPath(), "ERROR").start();
        try (Connection cn = channelserver.RemoteServer.db(); Statement st = cn.createStatement()) {
            // Removes rows that an aborted earlier run may have left, so the single-row assertion
            // on calls holds.
            st.executeUpdate("DELETE FROM calls WHERE imei='" + IMEI + "'");
            st.executeUpdate("DELETE FROM devices WHERE imei='" + IMEI + "'");
            st.executeUpdate("INSERT INTO devices (imei, type, ip, port, phone1, sim, callback) VALUES ('" + IMEI
                    + "', 1, '127.0.0.1', 15409, '" + PHONE + "', 1, 1)");
            // Polls up to 50 times at 100 ms (about 5 s) for the stub's marker file and goes on
            // even if it never appears.
            for (int i = 0; i < 50 && !new File(dir, ".COM9.modem").exists(); i++) Thread.sleep(100);
            String port = new File(dir, "COM9").getPath();
            // Set before the ModemThread is built so the RXTX library lists the stub's port.
            System.setProperty("gnu.io.rxtx.SerialPorts", port); // as -Dgnu.io.rxtx.SerialPorts=<port>
            ModemThread modemThread = new ModemThread();
            // The private field com is overwritten so makeCalls dials the stub port.
            Field com = ModemThread.class.getDeclaredField("com");
            com.setAccessible(true);
            com.set(modemThread, port);
            Method makeCalls = ModemThread.class.getDeclaredMethod("makeCalls");
            makeCalls.setAccessible(true);
            // callRequests is static, hence get(null) below.
            Field queue = ModemThread.class.getDeclaredField("callRequests");
            queue.setAccessible(true);

            ModemThread.addCall(new Device.Address("127.0.0.1", 15409, true));
            // Two passes: the first attempt fails on ERROR and stays queued, the second fails
            // again and leaves the queue.
            makeCalls.invoke(modemThread);
            makeCalls.invoke(modemThread);

            assertTrue(((LinkedList<?>) queue.get(null)).isEmpty());
            try (ResultSet rs = st.executeQuery("SELECT result FROM calls WHERE imei='" + IMEI + "'")) {
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
            }
            // split with limit -1 keeps trailing empties, so pieces minus one counts occurrences:
            // "a CALL p b CALL p" gives 3 pieces, thus 2 calls.
            assertEquals(2, FileUtils.readFileToString(log, StandardCharsets.UTF_8).split(Pattern.quote("CALL " + PHONE), -1).length - 1);
            // a target that is no longer in the database leaves the queue too
            ModemThread.addCall(new Device.Address("127.0.0.1", 15410, true));
            makeCalls.invoke(modemThread);
            assertTrue(((LinkedList<?>) queue.get(null)).isEmpty());
            st.executeUpdate("DELETE FROM calls WHERE imei='" + IMEI + "'");
            st.executeUpdate("DELETE FROM devices WHERE imei='" + IMEI + "'");
        } finally {
            // waitFor after destroy lets the script exit before its directory is deleted.
            modem.destroy();
            modem.waitFor();
            FileUtils.deleteQuietly(dir);
        }
    }
}
