package service;

import static channelserver.RemoteServer.frame;
import static channelserver.RemoteServer.readFrame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import channelserver.RemoteServer;

import enums.ServiceMessageType;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FIRMWAREUPDATE cuts the image into pages ("NNNN" size, up to 1024 bytes, CR, then the
 * boot-end page); the device logging in gets MOD=FRM and asks page by page; `firm` row 2 and
 * UPDREPORTREADY at the end.
 */
public class FirmwareUpdateTest {
    static final String DEV = RemoteServer.PREFIX + "0000021";

    @BeforeClass
    public static void start() throws Exception {
        RemoteServer.start();
        RemoteServer.addDevice(DEV, 13, "1.0");
    }

    @AfterClass
    public static void clean() throws Exception {
        RemoteServer.clean();
    }

    @Test
    public void imageSentPageByPage() throws Exception {
        byte[] image = new byte[1500];
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes((DEV + "=5555;@@@").getBytes());
        int head = body.size();
        body.writeBytes(image);
        // a page request while no update is pending is ignored (the logins below need the worker)
        Socket idle = RemoteServer.login(DEV, "COLPROT=1.0,", new StringBuilder());
        idle.getOutputStream().write(frame(4, "PASSOK".getBytes()));
        idle.close();
        Socket svc = RemoteServer.service();
        assertEquals(ServiceMessageType.OK, RemoteServer.request(svc, ServiceMessageType.FIRMWAREUPDATE, body.toByteArray(), head).getType());

        StringBuilder reply = new StringBuilder();
        Socket dev = RemoteServer.login(DEV, "VER=20,COLPROT=1.0,", reply);
        assertEquals(",MOD=FRM,PSW=5555,PAG=0000,", reply.substring(14));
        OutputStream out = dev.getOutputStream();
        out.write(frame(4, "PASSOK".getBytes()));
        byte[] page = readFrame(dev, 4);
        assertEquals("1024", new String(page, 0, 4));
        assertArrayEquals(Arrays.copyOf(image, 1024), Arrays.copyOfRange(page, 4, 1028));
        out.write(frame(4, "OK%%%1".getBytes()));
        page = readFrame(dev, 4);
        assertEquals("0476", new String(page, 0, 4));
        assertArrayEquals(Arrays.copyOfRange(image, 1024, 1500), Arrays.copyOfRange(page, 4, 480));
        out.write(frame(4, "OK%%%2".getBytes()));
        assertEquals("0011at$boot end\r", new String(readFrame(dev, 4)));
        out.write(frame(4, "OK\r\n".getBytes()));
        assertEquals("2", RemoteServer.await("2", "SELECT result FROM firm WHERE imei=?", DEV));
        assertEquals(ServiceMessageType.UPDREPORTREADY, RemoteServer.pollNew(svc).getType());
        svc.close();
    }

    /** An image of one page or less gets the size header and the boot-end page like any other. */
    @Test
    public void smallImageCutLikeOthers() {
        ArrayList<byte[]> pages = FirmUpdate.cutToPages("abc".getBytes());
        assertEquals("0003abc\r", new String(pages.get(0)));
        assertEquals("0011at$boot end\r", new String(pages.get(1)));
        assertEquals(2, pages.size());
    }
}
