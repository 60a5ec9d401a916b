/*
 * Builds a ConfigurationFrame over a prepared working folder and drives its private handlers by
 * reflection. formComponentShown loads the settings into the fields, and okButtonActionPerformed
 * checks them and writes the properties and ini files. Tray.conf is replaced by a dialog that
 * answers every question with false. The tests are skipped on a headless system.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JTextField;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** Needs a display: the frame shows the settings, OK validates and writes them (restart declined here). */
public class ConfigurationFrameTest {

    private static ConfigurationFrame frame;

    @BeforeClass
    public static void build() throws Exception {
        // Assume marks the tests as skipped, not failed, when there is no display.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        TrayWorkingFolder.prepare();
        frame = new ConfigurationFrame();
        // The anonymous subclass answers every showDialog call with false without showing any
        // window.
        Tray.conf = new ConfDialog(null, true) {
            @Override
            boolean showDialog(String message, String title) {
                return false;
            }
        };
        call("formComponentShown");
    }

    /**
     * A handler whose name starts with "ok" is looked up with an ActionEvent parameter, any other
     * with a ComponentEvent. null is passed as that single event argument.
     */
    private static void call(String method) throws Exception {
        Method m = ConfigurationFrame.class.getDeclaredMethod(method,
                method.startsWith("ok") ? java.awt.event.ActionEvent.class : java.awt.event.ComponentEvent.class);
        m.setAccessible(true);
        m.invoke(frame, (Object) null);
    }

    /**
     * Reads a private text field of the frame by its name.
     */
    private static JTextField field(String name) throws Exception {
        Field f = ConfigurationFrame.class.getDeclaredField(name);
        f.setAccessible(true);
        return (JTextField) f.get(frame);
    }

    /**
     * Loads a properties file from the working folder, and the stream is closed afterwards.
     */
    private static Properties props(String file) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(TrayWorkingFolder.file(file))) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void okSavesSettings() throws Exception {
        // The host shown comes from the prepared configuration.
        assertEquals("127.0.0.1", field("dbHostField").getText());
        field("devicesAddressField").setText("5123");
        field("histDaysField").setText("12");
        call("okButtonActionPerformed");
        assertEquals("5123", props("config/mainConfig.properties").getProperty("LOCAL_PORT"));
        assertEquals("12", props("config/config.properties").getProperty("histDays"));
        assertEquals("main", props("config.properties").getProperty("mode"));
        // db.ini is expected to hold four lines after saving.
        assertEquals(4, Files.readAllLines(TrayWorkingFolder.file("config/db.ini").toPath()).size());
        assertTrue(TrayWorkingFolder.file("config/sockets.ini").exists() && TrayWorkingFolder.file("config/ipport.ini").exists());
    }

    @Test
    public void invalidPortRefused() throws Exception {
        call("formComponentShown");
        String before = props("config/mainConfig.properties").getProperty("LOCAL_PORT");
        field("devicesAddressField").setText("70000");
        // 70000 is above the highest TCP port, 65535, so the handler shows an ErrorDialog that may
        // block this thread. The closer checks every 100 ms for up to 10 seconds, hides the first
        // visible ErrorDialog it finds and stops.
        Thread closer = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof ErrorDialog && w.isVisible()) {
                        w.setVisible(false);
                        return;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        closer.start();
        call("okButtonActionPerformed");
        // join waits for the closer, so the assertions run only after the dialog has gone.
        closer.join();
        // A refused field is expected to carry an InvalidBorder as the outer part of its compound
        // border.
        assertTrue(field("devicesAddressField").getBorder().toString(),
                ((javax.swing.border.CompoundBorder) field("devicesAddressField").getBorder()).getOutsideBorder() instanceof InvalidBorder);
        // The stored port must be unchanged, since nothing was written.
        assertEquals(before, props("config/mainConfig.properties").getProperty("LOCAL_PORT"));
    }
}
