/*
 * Starts a server through RemoteServer once per class with two test devices, of types 11 and 12.
 * After a REMOTESETTINGS request on a service socket, each test plays the device's side of the
 * settings exchange by hand. The plain device sends and receives raw bytes, while the COLPROT
 * device uses frames of type 6. Each exchange is checked at three points: the login reply, the
 * result of the newest `set` row, and the report-ready type that NEW returns on the service
 * socket.
 */
package service;

import static channelserver.RemoteServer.await;
import static channelserver.RemoteServer.frame;
import static channelserver.RemoteServer.login;
import static channelserver.RemoteServer.readFrame;
import static channelserver.RemoteServer.request;
import static org.junit.Assert.assertEquals;

import channelserver.RemoteServer;

import enums.ServiceMessageType;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * REMOTESETTINGS queues a TC65 file or an ATM list; the device logging in gets MOD=SET with the
 * service password, the exchange ends in a `set` row (0 ok, 3 wrong password) and SETTINGSREPORTREADY.
 */
public class RemoteSettingsTest {
    static final String ATM = RemoteServer.PREFIX + "0000011", TC65 = RemoteServer.PREFIX + "0000012";
    /**
     * Takes the newest row only, because the first test writes two rows for ATM.
     */
    static final String RESULT = "SELECT result FROM `set` WHERE imei=? ORDER BY id DESC LIMIT 1";

    @BeforeClass
    public static void start() throws Exception {
        RemoteServer.start();
        RemoteServer.addDevice(ATM, 11, null);
        RemoteServer.addDevice(TC65, 12, "1.0");
    }

    @AfterClass
    public static void clean() throws Exception {
        RemoteServer.clean();
    }

    /**
     * readFully blocks until exactly n bytes arrive, so a command is read whole even if it comes
     * in parts.
     */
    static String read(Socket s, int n) throws Exception {
        byte[] b = new byte[n];
        new DataInputStream(s.getInputStream()).readFully(b);
        return new String(b);
    }

    /** A plain (not encapsulated) device runs the list to its end, then refuses a wrong password. */
    @Test
    public void atmListAppliedThenWrongPassword() throws Exception {
        Socket svc = RemoteServer.service();
        assertEquals(ServiceMessageType.OK, request(svc, ServiceMessageType.REMOTESETTINGS,
                (ATM + "=5555;@@@0@@@AT+A=1%%%OK^^^AT+B=2%%%ok").getBytes(), -1).getType());
        StringBuilder reply = new StringBuilder();
        Socket dev = login(ATM, "", reply);
        // The first 14 characters of the reply are skipped; the rest gives the mode and the
        // service password from the request.
        assertEquals(",MOD=SET,PSW=5555,", reply.substring(14));
        OutputStream out = dev.getOutputStream();
        // A plain device uses no frames, so the bytes go raw.
        out.write("PASSOK".getBytes());
        // Each command ends with a CR; the device answers OK%%% followed by the step number.
        assertEquals("AT+A=1\r", read(dev, 7));
        out.write("OK%%%1".getBytes());
        assertEquals("AT+B=2\r", read(dev, 7));
        out.write("OK%%%2".getBytes());
        // End of stream after the last answer means the server closed the connection.
        assertEquals(-1, dev.getInputStream().read());
        assertEquals("0", await("0", RESULT, ATM));
        assertEquals(ServiceMessageType.SETTINGSREPORTREADY, RemoteServer.pollNew(svc).getType());

        // A second job with password 9999, which the device then refuses.
        request(svc, ServiceMessageType.REMOTESETTINGS, (ATM + "=9999;@@@0@@@AT+A=1%%%OK").getBytes(), -1);
        dev = login(ATM, "", reply = new StringBuilder());
        assertEquals(",MOD=SET,PSW=9999,", reply.substring(14));
        dev.getOutputStream().write("PASSWRONG".getBytes());
        assertEquals(-1, dev.getInputStream().read());
        // Result 3 marks the wrong password.
        assertEquals("3", await("3", RESULT, ATM));
        assertEquals(ServiceMessageType.SETTINGSREPORTREADY, RemoteServer.pollNew(svc).getType());
        svc.close();
    }

    /** A COLPROT TC65 device gets its settings file in a type-6 frame. */
    @Test
    public void tc65FileApplied() throws Exception {
        Socket svc = RemoteServer.service();
        // 1 selects the file form; APN=internet is the file content, expected back in one frame.
        request(svc, ServiceMessageType.REMOTESETTINGS, (TC65 + "=5555;@@@1@@@APN=internet").getBytes(), -1);
        StringBuilder reply = new StringBuilder();
        Socket dev = login(TC65, "TYP=TC65,COLPROT=1.0,", reply);
        assertEquals(",MOD=SET,PSW=5555,", reply.substring(14));
        dev.getOutputStream().write(frame(6, "PASSOK".getBytes()));
        assertEquals("APN=internet", new String(readFrame(dev, 6)));
        // SETTINGSOK ends the exchange, which must store result 0.
        dev.getOutputStream().write(frame(6, "SETTINGSOK".getBytes()));
        assertEquals("0", await("0", RESULT, TC65));
        assertEquals(ServiceMessageType.SETTINGSREPORTREADY, RemoteServer.pollNew(svc).getType());
        svc.close();
    }
}
