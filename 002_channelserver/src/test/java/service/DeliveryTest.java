/*
 * Exercises ModemThread's delivery logic. The first test starts the modem script on a pty named
 * COM8 and records a delivery device as gone offline. It then runs the private Delivery runnable
 * until it queues a PDU, sends the PDU through sendAllDeliveryPDU and reads the script's log. The
 * other tests call formSMS and maySendNow by reflection against settings passed to
 * setDeliverySettings. Those settings are static shared state, so the @After hook turns delivery
 * off after every test. Rows in devices are inserted through RemoteServer.db() and removed at the
 * end.
 */
package service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import channelserver.DBHelper;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * A delivery device reported offline gives a UCS2 PDU SMS to the delivery number through
 * ModemThread's Delivery thread and its serial path (modem stand-in on a socat pty); and the
 * HH:MM-HH:MM window rule.
 */
public class DeliveryTest {
    /**
     * The delivery device and the number its alert must reach.
     */
    static final String IMEI = "868000000008021", NUMBER = "+79990008021";

    @After
    public void deliveryOff() {
        // A lone "-" entry turns delivery off; the lists below start with "+" to turn it on.
        ModemThread.setDeliverySettings(new LinkedList<>(Arrays.asList("-")));
    }

    @Test
    public void offlineDeviceSendsAlertSms() throws Exception {
        File dir = Files.createTempDirectory("delivery").toFile();
        File log = new File(dir, "modem.log");
        // The script gets the folder, the port name and the log path. It creates .COM8.modem once
        // it is ready, and the test polls for that file for up to 5 s.
        Process modem = new ProcessBuilder("sh", new File("../stubs/modem/modem.sh").getAbsolutePath(),
                dir.getPath(), "COM8", log.getPath()).start();
        Thread delivery = null;
        try (Connection cn = channelserver.RemoteServer.db(); Statement st = cn.createStatement()) {
            st.executeUpdate("DELETE FROM devices WHERE imei='" + IMEI + "'");
            // delivery=1 enlists the device; its description 'alert' starts the SMS text checked
            // later.
            st.executeUpdate("INSERT INTO devices (imei, description, type, delivery) VALUES ('" + IMEI + "', 'alert', 1, 1)");
            // loadLanguage is private; it fills DBHelper.language, whose entry 73 is part of the
            // expected alert text.
            Method lang = Class.forName("channelserver.DBHelper").getDeclaredMethod("loadLanguage");
            lang.setAccessible(true);
            lang.invoke(null);
            for (int i = 0; i < 50 && !new File(dir, ".COM8.modem").exists(); i++) Thread.sleep(100);
            String port = new File(dir, "COM8").getPath();
            // RXTX lists the ports named in this property, so the pty path can be opened as a
            // serial port.
            System.setProperty("gnu.io.rxtx.SerialPorts", port); // as -Dgnu.io.rxtx.SerialPorts=<port>
            ModemThread modemThread = new ModemThread();
            // com is set by reflection instead of from config, so this ModemThread uses the pty.
            Field com = ModemThread.class.getDeclaredField("com");
            com.setAccessible(true);
            com.set(modemThread, port);

            // delivery.ini: on, numbers, no window, no online reports, 0 minutes wait; applied
            // again with another number, which replaces the first
            ModemThread.setDeliverySettings(new LinkedList<>(Arrays.asList("+", "+79990008029", "-", "-", "0")));
            ModemThread.setDeliverySettings(new LinkedList<>(Arrays.asList("+", NUMBER, "-", "-", "0")));
            // The device went offline one second ago and the wait is 0 minutes, so it is due for
            // reporting at once.
            ModemThread.addDevStateChanged(IMEI, System.currentTimeMillis() - 1000, false);
            Constructor<?> c = Class.forName("service.ModemThread$Delivery").getDeclaredConstructor();
            c.setAccessible(true);
            // Delivery is a private nested class. It runs in its own thread and fills the static
            // pduDeliverySMS queue that the loop below polls.
            delivery = new Thread((Runnable) c.newInstance());
            delivery.start();
            Field queue = ModemThread.class.getDeclaredField("pduDeliverySMS");
            queue.setAccessible(true);
            // Waits up to 5 s (50 × 100 ms) for the queue to hold a PDU before sending.
            for (int i = 0; i < 50 && ((LinkedList<?>) queue.get(null)).isEmpty(); i++) Thread.sleep(100);
            Method send = ModemThread.class.getDeclaredMethod("sendAllDeliveryPDU");
            send.setAccessible(true);
            // Sends the queued PDUs over the serial path; the assertions below expect the queue to
            // be empty afterwards.
            send.invoke(modemThread);

            String modemLog = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
            assertTrue(modemLog, modemLog.contains("SMS pdu to=" + NUMBER + " pdu="));
            assertTrue(modemLog, modemLog.contains("text=alert: " + DBHelper.language[73] + " "));
            // The number from the first settings must not appear, because applying settings
            // replaces the number list.
            assertFalse(modemLog, modemLog.contains("+79990008029"));
            assertTrue(((LinkedList<?>) queue.get(null)).isEmpty());
            st.executeUpdate("DELETE FROM devices WHERE imei='" + IMEI + "'");
        } finally {
            // The Delivery thread is interrupted, and the modem script is stopped and awaited
            // before its folder is deleted.
            if (delivery != null) delivery.interrupt();
            modem.destroy();
            modem.waitFor();
            FileUtils.deleteQuietly(dir);
        }
    }

    /** A device offline for less than the wait is reported later, also when two others were summed up. */
    @Test
    public void recentOfflineReportedAfterSummary() throws Exception {
        String[] imeis = {"868000000008022", "868000000008023", "868000000008028"}; // the last one iterates last
        Method form = ModemThread.class.getDeclaredMethod("formSMS");
        form.setAccessible(true);
        try (Connection cn = channelserver.RemoteServer.db(); Statement st = cn.createStatement()) {
            Method lang = Class.forName("channelserver.DBHelper").getDeclaredMethod("loadLanguage");
            lang.setAccessible(true);
            lang.invoke(null);
            ModemThread.setDeliverySettings(new LinkedList<>(Arrays.asList("+", NUMBER, "-", "-", "5")));
            for (String imei : imeis) {
                st.executeUpdate("DELETE FROM devices WHERE imei='" + imei + "'");
                st.executeUpdate("INSERT INTO devices (imei, description, type, delivery) VALUES ('" + imei + "', 'dev " + imei + "', 1, 1)");
                // The first two devices went offline 600000 ms (10 min) ago, past the 5-minute
                // wait. The last went offline only 60000 ms (1 min) ago, so it is not due yet.
                ModemThread.addDevStateChanged(imei, System.currentTimeMillis() - (imei.equals(imeis[2]) ? 60000 : 600000), false);
            }
            // formSMS is static and private. With two due devices it returns the summary,
            // language[72] with @@ replaced by the count 2.
            String sum = (String) form.invoke(null);
            assertTrue(sum, sum.startsWith(DBHelper.language[72].replace("@@", "2")));
            // With a 0-minute wait the remaining device is now due, and its line starts with its
            // description.
            ModemThread.setDeliverySettings(new LinkedList<>(Arrays.asList("+", NUMBER, "-", "-", "0")));
            String later = (String) form.invoke(null);
            assertTrue(later, later != null && later.startsWith("dev " + imeis[2] + ": "));
            for (String imei : imeis) {
                // removeDevState clears the device's entry from the static state, so nothing leaks
                // into other tests.
                ModemThread.removeDevState(imei);
                st.executeUpdate("DELETE FROM devices WHERE imei='" + imei + "'");
            }
        }
    }

    /** A window that crosses midnight holds the hours after midnight too. */
    @Test
    public void windowAcrossMidnight() throws Exception {
        // Each window is built around the current hour h with % 24, so the checks hold at any time
        // of day, including near midnight.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        Method may = ModemThread.class.getDeclaredMethod("maySendNow");
        may.setAccessible(true);
        // (h+2):00-(h+1):00 runs from yesterday or today (h+2):00 to (h+1):00 and holds now
        ModemThread.setDeliverySettings(new LinkedList<>(Arrays.asList("+", NUMBER,
                (h + 2) % 24 + ":00-" + (h + 1) % 24 + ":00", "-", "2")));
        // Example at h=10: the window 12:00-11:00 runs from 12:00 over midnight to 11:00, so 10:xx
        // lies inside it.
        assertTrue((boolean) may.invoke(null));
        ModemThread.setDeliverySettings(new LinkedList<>(Arrays.asList("+", NUMBER,
                (h + 1) % 24 + ":30-" + (h + 1) % 24 + ":10", "-", "2"))); // start and end in one hour
        // Example at h=10: 11:30-11:10 ends before it starts within one hour, so it wraps round
        // and leaves out only 11:10 to 11:30; now is inside.
        assertTrue((boolean) may.invoke(null));
        ModemThread.setDeliverySettings(new LinkedList<>(Arrays.asList("+", NUMBER,
                (h + 1) % 24 + ":00-" + (h + 2) % 24 + ":00", "-", "2")));
        // Example at h=10: 11:00-12:00 lies wholly ahead, so now is outside and sending is
        // refused.
        assertFalse((boolean) may.invoke(null));
    }
}
