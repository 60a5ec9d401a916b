/*
 * Opens a DataBaseFrame with texts "text 0" to "text 119" and drives its export and import by
 * reflection: choose sets a file on a private chooser and fires the approve action on the matching
 * private listener. Before that, open points Tray.dbParams at the prepared configuration,
 * optionally with another password, and runs Tray's search for mysqldump. Results show up later
 * than the listener call, so the tests poll with short sleeps.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFileChooser;

import org.junit.Assume;
import org.junit.Test;

import channelserver.DBHelper;
import utils.ParseFiles;

/** Needs a display: export with the mysqldump found under SystemDrive/Program Files, import with cmd + mysql. */
public class DataBaseFrameTest {

    private static Object get(Object o, String name) throws Exception {
        Field f = DataBaseFrame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Imitates approving a file in the named chooser by calling its listener with an
     * APPROVE_SELECTION command.
     */
    private static void choose(DataBaseFrame frame, String chooser, String listener, File file) throws Exception {
        ((JFileChooser) get(frame, chooser)).setSelectedFile(file);
        ((ActionListener) get(frame, listener)).actionPerformed(
                new ActionEvent(frame, 0, JFileChooser.APPROVE_SELECTION));
    }

    private static DataBaseFrame open(String password) throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        TrayWorkingFolder.prepare();
        Tray.dbParams = ParseFiles.getDbParams();
        // null keeps the configured password. Any other value replaces it, in Tray.dbParams only.
        Tray.dbParams[3] = password == null ? Tray.dbParams[3] : password;
        Method search = Tray.class.getDeclaredMethod("SearchMysqlDump", String.class, int.class);
        search.setAccessible(true);
        // Runs Tray's private SearchMysqlDump over the Program Files folder of the system drive.
        search.invoke(null, System.getenv("SystemDrive") + "/Program Files/", 0);
        // Each entry i of the text table reads "text i".
        String[] texts = new String[120];
        java.util.Arrays.setAll(texts, i -> "text " + i);
        return new DataBaseFrame(texts);
    }

    /** An export or import that fails (wrong DB password) shows no done text. */
    @Test
    public void failedExportAndImportNotDone() throws Exception {
        DataBaseFrame frame = open("wrong");
        String before = frame.jLabel1.getText();
        File in = new File(TrayWorkingFolder.DIR.toFile(), "bad.sql");
        Files.write(in.toPath(), "SELECT 1;\n".getBytes(StandardCharsets.UTF_8));
        choose(frame, "ExportDB", "SaveListener", new File(TrayWorkingFolder.DIR.toFile(), "baddump.sql"));
        choose(frame, "ImportDB", "OpenListener", in);
        // For three seconds the label is checked every 100 ms and must stay unchanged.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            assertEquals(before, frame.jLabel1.getText());
        }
    }

    @Test
    public void exportAndImport() throws Exception {
        DataBaseFrame frame = open(null);

        File dump = new File(TrayWorkingFolder.DIR.toFile(), "dump.sql");
        dump.delete();
        choose(frame, "ExportDB", "SaveListener", dump);
        // Waits up to 10 seconds for the dump file to contain "Dump completed", the line mysqldump
        // writes once it finishes.
        for (int i = 0; i < 100 && !(dump.exists() && Files.readString(dump.toPath()).contains("Dump completed")); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(dump.toPath()).contains("CREATE TABLE `users`"));

        // nanoTime modulo 10000 keeps the suffix to at most four digits.
        String name = "imported" + (System.nanoTime() % 10000);
        File in = new File(TrayWorkingFolder.DIR.toFile(), "import.sql");
        Files.write(in.toPath(), ("INSERT INTO users (name, password, access) VALUES ('" + name + "', 'x', 1);\n")
                .getBytes(StandardCharsets.UTF_8));
        choose(frame, "ImportDB", "OpenListener", in);
        boolean found = false;
        for (int i = 0; i < 100 && !found; i++) {
            Thread.sleep(100);
            found = DBHelper.getUsers().stream().anyMatch(u -> u[0].equals(name));
        }
        // The row is deleted before the assertion, so it is removed even when the check fails.
        DBHelper.deleteUser(name);
        assertTrue(found);
    }
}
