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
public class TrayWd {

    public static final Path WD = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
    public static final Path REPO = WD.resolve("../../..").normalize();
    private static boolean ready = false;

    public static synchronized void prepare() throws Exception {
        // the tray's classes need a display (Tray's static popup menu), e.g. Xvfb
        org.junit.Assume.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
        if (ready) {
            return;
        }
        Path cs = REPO.resolve("002_channelserver");
        for (String d : new String[]{"config", "lang", "src"}) {
            FileUtils.deleteDirectory(WD.resolve(d).toFile());
        }
        FileUtils.copyDirectory(cs.resolve("lang").toFile(), WD.resolve("lang").toFile(), f -> !f.getName().equals("selected.ini"));
        FileUtils.copyDirectory(cs.resolve("src/DB").toFile(), WD.resolve("src/DB").toFile());
        Files.createDirectories(WD.resolve("config"));
        Files.copy(cs.resolve("config/db.ini"), WD.resolve("config/db.ini"), StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(WD.resolve("config.properties"));
        link(WD.resolve("pic"), cs.resolve("pic"));
        link(WD.resolve("../license"), REPO.resolve("license"));
        link(WD.resolve("../com0com"), REPO.resolve("stubs/com0com"));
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
        return WD.resolve(name).toFile();
    }
}
