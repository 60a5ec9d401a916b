/*
 * Starts NIOServer as its own JVM in a temporary folder with DEVICE_LOCAL_COM_PORT=COM7, while the
 * modem script serves a pty of that name. The test then drives the server over the service port as
 * the dispatcher client would: AUTHORIZATION, then CALLDEVICES, SMSDEVICES and PDUSMSDEVICES,
 * polling NEW until each report-ready type arrives. The script's log and the result columns of the
 * calls, sms and firm rows show what reached the modem. ask and waitReport use the is and os
 * fields, so they only work inside the socket block that sets them. A second test checks that the
 * generated main config leaves the modem port empty.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import enums.ServiceMessageType;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import org.apache.commons.io.FileUtils;
import org.junit.Test;
import utils.ParseFiles;

/**
 * The server started with the modem stand-in on COM7 (socat pty + responder) dials a
 * device on CALLDEVICES and sends a text SMS (SMSDEVICES) and a PDU SMS (PDUSMSDEVICES); the
 * stand-in logs each, the calls/sms/firm rows are written and the report-ready flags come, while a
 * COM-type device's bridge thread runs beside it.
 */
public class ModemTest {
    /**
     * Device and service ports written into the child server's mainConfig.properties.
     */
    static final int DEVICE_PORT = 15402, SERVICE_PORT = 15403;
    static final String IMEI = "868000000008011", IMEI2 = "868000000008012", PHONE = "+79990008011";
    /**
     * Sent unchanged as PDUSMSDEVICES data and expected verbatim in the modem log.
     */
    static final String PDU = "0011000B919799008010F17D15AA050102030405";
    /**
     * Streams of the current service socket; they are set before the first ask.
     */
    InputStream is;
    OutputStream os;

    @Test
    public void callTextSmsAndPduSmsReachTheModem() throws Exception {
        File dir = Files.createTempDirectory("modem").toFile();
        FileUtils.copyDirectory(new File("src/DB"), new File(dir, "src/DB"));
        FileUtils.copyDirectory(new File("lang"), new File(dir, "lang"));
        // db.ini is copied from the project config, so the child server uses the same database as
        // the test's own connection.
        FileUtils.copyFile(new File("config/db.ini"), new File(dir, "config/db.ini"));
        FileUtils.writeStringToFile(new File(dir, "config/mainConfig.properties"), "LOCAL_PORT=" + DEVICE_PORT
                + "\nCLIENT_ADDRESS=127.0.0.1\nCLIENT_PORT=" + SERVICE_PORT + "\nDEVICE_LOCAL_COM_PORT=COM7\n",
                StandardCharsets.UTF_8);
        new File(dir, "serv").mkdir();
        File log = new File(dir, "modem.log");
        Process modem = new ProcessBuilder("sh", new File("../stubs/modem/modem.sh").getAbsolutePath(),
                dir.getPath(), "COM7", log.getPath()).start();
        Process server = null;
        try (Connection cn = channelserver.RemoteServer.db(); Statement st = cn.createStatement()) {
            // Removes rows left by an earlier run before inserting new ones.
            clean(st);
            // The device reached through the modem; PHONE must appear in the log for the call and
            // both SMS.
            st.executeUpdate("INSERT INTO devices (imei, description, type, phone1, sim, password) VALUES ('" + IMEI
                    + "', 'modem test', 1, '" + PHONE + "', 1, '1234')");
            // a COM-type device: its SingleVCOMThread runs beside the modem and waits for COM11
            st.executeUpdate("INSERT INTO devices (imei, type, ip, port) VALUES ('" + IMEI2 + "', 0, '10', 11)");
            // Waits up to 5 s for the script's .COM7.modem marker, so the pty exists before the
            // server starts.
            for (int i = 0; i < 50 && !new File(dir, ".COM7.modem").exists(); i++) Thread.sleep(100);
            String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            // Only COM7 is listed for RXTX, matching DEVICE_LOCAL_COM_PORT in the config.
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
                    "-Dgnu.io.rxtx.SerialPorts=COM7", "channelserver.NIOServer")
                    .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
            Socket s = null;
            // Up to 80 tries, 250 ms apart (20 s), while the child JVM starts and opens the
            // service port.
            for (int i = 0; i < 80 && s == null; i++) {
                try {
                    s = new Socket("127.0.0.1", SERVICE_PORT);
                } catch (Exception e) {
                    Thread.sleep(250);
                }
            }
            try (Socket sock = s) {
                is = sock.getInputStream();
                os = sock.getOutputStream();
                // Called with the test's database connection before the server is asked to
                // authorize admin.
                channelserver.RemoteServer.admin(cn);
                // AUTHORIZATION data is user@@@password; ACCESS means accepted.
                assertEquals(ServiceMessageType.ACCESS, type(ask(ServiceMessageType.AUTHORIZATION, "admin@@@5492")));
                assertEquals(ServiceMessageType.OK, type(ask(ServiceMessageType.CALLDEVICES, IMEI + ";")));
                // Up to 40 NEW polls, one second apart, for the call report.
                assertTrue("call report", waitReport(ServiceMessageType.CALLREPORTREADY, 40));
                assertEquals(ServiceMessageType.OK, type(ask(ServiceMessageType.SMSDEVICES, "test text^^^" + PHONE)));
                // GETSMSPROGRESS reads "1" while the text SMS job is running and "0" once its
                // report is ready, as the checks around the wait show.
                assertEquals("1", new String(ServiceMessage.deserialize(ask(ServiceMessageType.GETSMSPROGRESS, null)).getData()));
                assertTrue("raw sms report", waitReport(ServiceMessageType.RAWSMSREPORTREADY, 60));
                // The raw report must hold PHONE followed by an empty field and 0.
                assertTrue(new String(ask(ServiceMessageType.RAWSMSREPORT, null)).contains(";" + PHONE + ";;0"));
                assertEquals("0", new String(ServiceMessage.deserialize(ask(ServiceMessageType.GETSMSPROGRESS, null)).getData()));
                assertEquals(ServiceMessageType.OK, type(ask(ServiceMessageType.PDUSMSDEVICES, PDU)));
                assertTrue("update report", waitReport(ServiceMessageType.UPDREPORTREADY, 60));
            }
            String modemLog = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
            assertTrue(modemLog, modemLog.contains("CALL " + PHONE));
            assertTrue(modemLog, modemLog.contains("SMS text to=" + PHONE + " text=test text"));
            assertTrue(modemLog, modemLog.contains("SMS pdu to=" + PHONE + " pdu=" + PDU));
            // result() fails when a table has no row for IMEI, so each of the three jobs must have
            // stored one.
            assertEquals(1, result(st, "calls"));
            assertEquals(0, result(st, "sms"));
            assertEquals(0, result(st, "firm"));
            clean(st);
        } finally {
            // Forced stop and wait, so the server has exited before the modem script and the
            // folder are removed.
            if (server != null) server.destroyForcibly().waitFor();
            modem.destroy();
            modem.waitFor();
            FileUtils.deleteQuietly(dir);
        }
    }

    /** The default main config names no modem port, so the server answers NOMODEM. */
    @Test
    public void defaultConfigHasNoModemPort() throws Exception {
        // createTempFile only provides a free name; deleting the file lets
        // createMainConfigFileIfNotExist write the default config there.
        File f = File.createTempFile("mainConfig", ".properties");
        f.delete();
        ParseFiles.createMainConfigFileIfNotExist(f.getPath());
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        f.delete();
        // An empty value, not a missing key: getProperty would return null if the key were absent.
        assertEquals("", p.getProperty("DEVICE_LOCAL_COM_PORT"));
    }

    /**
     * Sends one serialized ServiceMessage, with length 0 for null data. It waits up to 20 s (400 ×
     * 50 ms) for the first bytes, then 100 ms more for the rest, and returns whatever is available
     * as the whole answer.
     */
    byte[] ask(ServiceMessageType t, String data) throws Exception {
        byte[] b = data == null ? null : data.getBytes(StandardCharsets.UTF_8);
        os.write(new ServiceMessage(t, b == null ? 0 : b.length, b).serialize());
        for (int i = 0; i < 400 && is.available() == 0; i++) Thread.sleep(50);
        Thread.sleep(100);
        byte[] r = new byte[is.available()];
        is.read(r);
        return r;
    }

    static ServiceMessageType type(byte[] r) throws Exception {
        return ServiceMessage.deserialize(r).getType();
    }

    /**
     * Each poll sends NEW and compares the answer's type; there are up to `seconds` polls, one
     * second apart.
     */
    boolean waitReport(ServiceMessageType ready, int seconds) throws Exception {
        for (int i = 0; i < seconds; i++) {
            if (type(ask(ServiceMessageType.NEW, null)) == ready) return true;
            Thread.sleep(1000);
        }
        return false;
    }

    /**
     * Returns the result column of the first row for IMEI; the table name is quoted with
     * backticks.
     */
    static int result(Statement st, String table) throws Exception {
        try (ResultSet rs = st.executeQuery("SELECT result FROM `" + table + "` WHERE imei='" + IMEI + "'")) {
            assertTrue(table, rs.next());
            return rs.getInt(1);
        }
    }

    /**
     * Deletes both test IMEIs from all four tables; it is used before and after the test.
     */
    static void clean(Statement st) throws Exception {
        for (String t : new String[] {"devices", "calls", "sms", "firm"}) {
            st.executeUpdate("DELETE FROM `" + t + "` WHERE imei IN ('" + IMEI + "', '" + IMEI2 + "')");
        }
    }
}
