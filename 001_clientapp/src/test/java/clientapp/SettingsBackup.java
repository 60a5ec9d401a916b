/*
 * Test helper whose save() copies the serv, acc and pass folders and config.properties into a
 * temporary folder, skipping missing ones; restore() copies them back and deletes that folder.
 */
package clientapp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/** Test helper: the tests run in the client's working folder; its settings files are put back after. */
class SettingsBackup {
    private static final String[] PATHS = {"serv", "acc", "pass", "config.properties"};

    static File save() throws IOException {
        File dir = Files.createTempDirectory("settings").toFile();
        for (String p : PATHS) {
            File f = new File(p);
            if (f.isDirectory()) {
                FileUtils.copyDirectory(f, new File(dir, p));
            } else if (f.exists()) {
                FileUtils.copyFile(f, new File(dir, p));
            }
        }
        return dir;
    }

    /**
     * Folders are emptied before the copy-back, and a file is deleted and restored only if it was
     * saved, so files created during the tests do not remain.
     */
    static void restore(File dir) throws IOException {
        for (String p : PATHS) {
            File f = new File(p);
            if (f.isDirectory()) {
                FileUtils.cleanDirectory(f);
                FileUtils.copyDirectory(new File(dir, p), f);
            } else {
                FileUtils.deleteQuietly(f);
                if (new File(dir, p).exists()) {
                    FileUtils.copyFile(new File(dir, p), f);
                }
            }
        }
        FileUtils.deleteQuietly(dir);
    }
}
