package gui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

import channelserver.DBHelper;

/** Fills the tests' working folder (target/wd, set by surefire) like 002_channelserver/, and connects the DB once. */
public class TrayWorkingFolder {

    public static final Path DIR = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
    public static final Path REPO = DIR.resolve("../../..").normalize();
    private static boolean ready = false;

    public static synchronized void prepare() throws Exception {
        // the tray's classes need a display (Tray's static popup menu), e.g. Xvfb
        org.junit.Assume.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
        if (ready) {
            return;
        }
        Path cs = REPO.resolve("002_channelserver");
        for (String d : new String[]{"config", "lang", "src"}) {
            FileUtils.deleteDirectory(DIR.resolve(d).toFile());
        }
        FileUtils.copyDirectory(cs.resolve("lang").toFile(), DIR.resolve("lang").toFile(), f -> !f.getName().equals("selected.ini"));
        FileUtils.copyDirectory(cs.resolve("src/DB").toFile(), DIR.resolve("src/DB").toFile());
        Files.createDirectories(DIR.resolve("config"));
        Files.copy(cs.resolve("config/db.ini"), DIR.resolve("config/db.ini"), StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(DIR.resolve("config.properties"));
        link(DIR.resolve("pic"), cs.resolve("pic"));
        link(DIR.resolve("../license"), REPO.resolve("license"));
        link(DIR.resolve("../com0com"), REPO.resolve("stubs/com0com"));
        String[] db = utils.ParseFiles.getDbParams();
        DBHelper.connectMySqlDb(db[0], db[1], db[2], db[3]);
        try {
            DBHelper.addColumnsToUsersTable(); // the users' rights columns, as the tray's start adds them on a new database
        } catch (java.sql.SQLException e) {
            // added before
        }
        ready = true;
    }

    private static void link(Path at, Path to) throws IOException {
        if (!Files.exists(at, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            Files.createSymbolicLink(at, to);
        }
    }

    static File file(String name) {
        return DIR.resolve(name).toFile();
    }
}
