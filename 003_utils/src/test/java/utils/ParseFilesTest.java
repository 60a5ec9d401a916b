package utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import gui.TrayWorkingFolder;

public class ParseFilesTest {

    @BeforeClass
    public static void prepareWorkingFolder() throws Exception {
        TrayWorkingFolder.prepare();
    }

    /** A missing config.properties, or one without the mode key, means main mode (as the server reads it), and the file is written so. */
    @Test
    public void missingModeFileIsMainMode() throws Exception {
        new File("config.properties").delete();
        assertTrue(ParseFiles.getMainMode());
        assertTrue(ParseFiles.getMainMode());
        java.nio.file.Files.write(new File("config.properties").toPath(), "x=1\n".getBytes());
        assertTrue(ParseFiles.getMainMode());
    }

    /** The licence is asked until it is accepted once. */
    @Test
    public void licenceAskedUntilAccepted() {
        new File("config/license.ini").delete();
        assertTrue(ParseFiles.needAskLicense());
        assertTrue(ParseFiles.getLicenseText("english").contains("Licence"));
        ParseFiles.licenseAsked();
        assertFalse(ParseFiles.needAskLicense());
    }
}
