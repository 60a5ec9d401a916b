package channelserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import enums.ServiceMessageType;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import service.ServiceMessage;

/**
 * Commands rows + SENDCOMMANDS reach a COLPROT device in type-12 frames, the answer frames
 * (first payload byte = last-packet flag) land in commands; GETDEVSETTINGS comes back as
 * DEVSETTINGSLOADED; CSQUPDATETASK and device-initiated type-11 reports land in csq / commands.
 */
public class CommandsTest {
    static final String DEV = RemoteServer.PREFIX + "0000001", CSQDEV = RemoteServer.PREFIX + "0000002";
    static final String ANSWER = "SELECT answer FROM commands WHERE imei=? AND command=?";

    @BeforeClass
    public static void start() throws Exception {
        RemoteServer.start();
        RemoteServer.addDevice(DEV, 1, "1.0");
        RemoteServer.addDevice(CSQDEV, 2, "1.0");
    }

    @AfterClass
    public static void clean() throws Exception {
        RemoteServer.clean();
    }

    static void insertCommand(String imei, String command, int commandId) throws Exception {
        RemoteServer.sql("INSERT INTO commands (imei, queued, interrupt, command, command_id, encapsulation) VALUES (?, ?, 0, ?, ?, '1.0')",
                imei, System.currentTimeMillis(), command.getBytes(), commandId);
    }

    /** Reads the next type-12 command and writes its answer parts to out, the last one flagged. */
    static byte[] answer(Socket dev, OutputStream out, String... parts) throws Exception {
        byte[] p = RemoteServer.readFrame(dev, 12);
        byte[] cmd = Arrays.copyOfRange(p, 5, p.length); // interrupt flag, password "1234"
        for (int i = 0; i < parts.length; i++) {
            byte[] payload = ((char) (i == parts.length - 1 ? 1 : 0) + new String(cmd) + parts[i]).getBytes();
            out.write(RemoteServer.frame(12, payload));
        }
        return cmd;
    }

    @Test
    public void commandRowsAnsweredAndSettingsLoaded() throws Exception {
        StringBuilder reply = new StringBuilder();
        Socket dev = RemoteServer.login(DEV, "COLPROT=1.0,", reply);
        assertEquals(reply.toString(), ",MOD=DAT,", reply.substring(14));
        // two rows for one device: both are sent; answered back to back, one of them in two packets
        insertCommand(DEV, "1234$set_gpio=1,1\r", 1);
        insertCommand(DEV, "1234$get_gpio?\r", 6);
        Socket svc = RemoteServer.service();
        assertEquals(ServiceMessageType.OK, RemoteServer.request(svc, ServiceMessageType.SENDCOMMANDS, null, 0).getType());
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        byte[] first = answer(dev, frames, "O", "K");
        byte[] second = answer(dev, frames, "GPIO=0101");
        dev.getOutputStream().write(frames.toByteArray());
        assertEquals("OK", RemoteServer.await("OK", ANSWER, DEV, "1234" + new String(first)));
        assertEquals("GPIO=0101", RemoteServer.await("GPIO=0101", ANSWER, DEV, "1234" + new String(second)));

        assertEquals(ServiceMessageType.OK, RemoteServer.request(svc, ServiceMessageType.GETDEVSETTINGS,
                (DEV + ",1234").getBytes(), -1).getType());
        assertArrayEquals(Command.GETALLSETTINGS, answer(dev, dev.getOutputStream(), "IPR=115200;", "APN=internet;"));
        ServiceMessage loaded = RemoteServer.pollNew(svc);
        assertEquals(ServiceMessageType.DEVSETTINGSLOADED, loaded.getType());
        assertEquals(DEV + ";24;IPR=115200;APN=internet;;", new String(loaded.getData()));
        dev.close();
        svc.close();
    }

    /** A CSQ answer for a device with nothing queued is stored and does not spoil the next answer. */
    @Test
    public void csqTaskThenCommandAndDeviceReport() throws Exception {
        Socket dev = RemoteServer.login(CSQDEV, "COLPROT=1.0,", new StringBuilder());
        Socket svc = RemoteServer.service();
        RemoteServer.send(svc, ServiceMessageType.CSQUPDATETASK, null, 0); // no answer of its own
        assertArrayEquals(new byte[]{0, 0x40, 0x01}, RemoteServer.readFrame(dev, 12));
        dev.getOutputStream().write(RemoteServer.frame(12, new byte[]{1, 0x40, 0x01, 23}));
        assertEquals("23", RemoteServer.await("23", "SELECT csq FROM csq WHERE imei=?", CSQDEV));

        insertCommand(CSQDEV, "1234$get_gpio?\r", 6);
        RemoteServer.request(svc, ServiceMessageType.SENDCOMMANDS, null, 0);
        answer(dev, dev.getOutputStream(), "GPIO=1");
        assertEquals("GPIO=1", RemoteServer.await("GPIO=1", ANSWER, CSQDEV, "1234$get_gpio?\r"));

        // device-initiated GPIO change: GPIO 3 went to 1 one second after the protocol's time origin
        dev.getOutputStream().write(RemoteServer.frame(11, new byte[]{1, 0x40, 0x06, 3, 1, 0, 0, 0, 0, 0x03, (byte) 0xE8}));
        assertEquals("0301", RemoteServer.await("0301", "SELECT hex(answer) FROM commands WHERE imei=? AND command_id=8", CSQDEV));

        // an incoming SMS (text as UCS2 hex), then a USSD reply whose text only looks like hex
        String sms = String.format("%-68s", "+CMGR: \"REC UNREAD\",\"+79001234567\"\r\n") + "00480069\r\n\r\nOK\r\n";
        dev.getOutputStream().write(RemoteServer.frame(11, ("\1$ussd=\r\1" + sms).getBytes()));
        assertEquals("Hi", RemoteServer.await("Hi", "SELECT answer FROM commands WHERE imei=? AND command='ussd_sms'", CSQDEV));
        dev.getOutputStream().write(RemoteServer.frame(11, "\1$ussd=\r\2+CUSD: 0,\"123\",15".getBytes()));
        assertEquals("123", RemoteServer.await("123", "SELECT answer FROM commands WHERE imei=? AND command_id=21", CSQDEV));
        dev.close();
        svc.close();
    }
}
