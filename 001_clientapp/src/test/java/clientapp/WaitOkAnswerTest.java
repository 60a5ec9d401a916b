package clientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import enums.ServiceMessageType;

import java.awt.Window;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.SwingUtilities;

import org.junit.Test;

import service.ServiceMessage;

/**
 * A request sent without an error text of its own (SENDCOMMANDS, EDITDEVICE, UNREGISTERDEVICE:
 * their callers report the failure themselves) shows no error dialog when the server does not
 * answer OK. A service port played by the test (port 15719) grants the login and
 * refuses the request. Needs a display (CI: Xvfb on :99).
 */
public class WaitOkAnswerTest {

    @Test
    public void refusedRequestWithoutErrorTextShowsNoDialog() throws Exception {
        MainWindow.loggers = "0";
        MainWindow.language = MainWindow.loadLanguage("русский");
        try (ServerSocket server = new ServerSocket(15719, 5, InetAddress.getByName("127.0.0.1"))) {
            Thread service = new Thread(() -> {
                try (Socket s = server.accept()) {
                    for (ServiceMessageType answer : new ServiceMessageType[]{ServiceMessageType.ACCESS,
                            ServiceMessageType.REJECT}) {
                        new ObjectInputStream(s.getInputStream()).readObject();
                        s.getOutputStream().write(new ServiceMessage(answer, 0, null).serialize());
                    }
                    Thread.sleep(2000);
                } catch (Exception e) {
                    MainWindow.log(e);
                }
            });
            service.start();
            HostConnection.IP = InetAddress.getByName("127.0.0.1");
            HostConnection.PORT = 15719;
            HostConnection.setResponseWait(5);
            HostConnection.rememberLoginData("admin", "5492");
            new HostConnection.LoginThread("admin", "5492", false).call();
            assertEquals(HostConnection.OK, HostConnection.loginResult);
            assertFalse(new HostConnection.CommandDevicesTask().call());
            Thread.sleep(500);
            boolean[] shown = new boolean[1];
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    shown[0] |= w.isShowing();
                }
            });
            assertFalse("no error dialog", shown[0]);
            service.join();
        }
    }
}
