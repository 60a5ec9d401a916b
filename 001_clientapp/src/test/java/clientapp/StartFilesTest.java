package clientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The files the client's start rests on, read from its working folder: the licence shows until it
 * has been accepted once, the language table falls back to русский.ini with every index present,
 * and the main-mode check answers "main" when config.properties is missing or has no mode.
 */
public class StartFilesTest {
    private File saved;

    @Before
    public void setUp() throws Exception {
        saved = SettingsBackup.save();
        MainWindow.loggers = "0";
    }

    @After
    public void tearDown() throws Exception {
        SettingsBackup.restore(saved);
    }

    @Test
    public void licenceIsAskedUntilAccepted() throws Exception {
        FileUtils.deleteQuietly(new File("serv/license.ini"));
        MainWindow.selectedLang = "русский";
        assertTrue(ParseFiles.askLicense());
        assertTrue(ParseFiles.getLicenseText().startsWith("Лицензионное соглашение"));
        ParseFiles.licenseAsked();
        assertFalse(ParseFiles.askLicense());
    }

    @Test
    public void unknownLanguageFallsBackWithEveryIndex() {
        String[] l = MainWindow.loadLanguage("klingon");
        assertTrue(l.length >= 446);
        assertEquals("Войти", l[6]);
        for (int i = 0; i < 446; i++) {
            assertFalse("index " + i, l[i].isEmpty());
        }
        assertEquals("Enter", MainWindow.loadLanguage("english")[6]);
    }

    @Test
    public void mainModeWhenConfigIsMissingOrHasNoMode() throws Exception {
        File config = new File("config.properties");
        FileUtils.deleteQuietly(config);
        assertTrue(ParseFiles.irzCollectorMainModeEnabled());
        assertTrue(FileUtils.readFileToString(config, StandardCharsets.UTF_8).contains("mode=main"));
        FileUtils.writeStringToFile(config, "other=1\n", StandardCharsets.UTF_8);
        assertTrue(ParseFiles.irzCollectorMainModeEnabled());
        FileUtils.writeStringToFile(config, "mode=secondary\n", StandardCharsets.UTF_8);
        assertFalse(ParseFiles.irzCollectorMainModeEnabled());
    }
}
