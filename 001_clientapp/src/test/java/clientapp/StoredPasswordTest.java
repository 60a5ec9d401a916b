/*
 * Writes one service password for a fresh imei, checks the stored file's contents, reads the
 * password back and removes the file whether or not the checks pass.
 */
package clientapp;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Service passwords go through PasswordUtils into pass/<imei>.ini and come back unchanged. */
public class StoredPasswordTest {

    @Test
    public void servicePasswordRoundTrip() throws Exception {
        PlaceholderLanguage.init();
        // The nanoTime suffix gives each run its own imei, so no pass file left from an earlier
        // run can answer the read.
        String[] imeis = {"pwtest" + System.nanoTime()};
        try {
            ParseFiles.rememberServicePass(imeis, "pä55:wörd==");
            String stored = new String(Files.readAllBytes(new File("pass/" + imeis[0] + ".ini").toPath()), StandardCharsets.UTF_8);
            assertTrue(stored, stored.contains("==:"));          // the marker ParseFiles' readers look for
            assertFalse(stored.contains("pä55"));
            assertEquals("pä55:wörd==", ParseFiles.getServicePass(imeis)[0]);
        } finally {
            ParseFiles.deleteServicePass(imeis);
        }
    }
}
