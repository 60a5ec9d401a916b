/*
 * Drives the real tray on a display. After the shared working folder is prepared, a new Tray must
 * build a 15-item popup and one tray icon. The licence dialog is then accepted, and the language
 * is switched twice through the language window, with labels, titles and lang/selected.ini checked
 * along the way.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.SystemTray;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;

import utils.ParseFiles;

/** Needs a display with a system tray, e.g. Xvfb + trayer: icon menu, licence, language switch. */
public class TrayTest {

    /**
     * Selects the language in the window's first component, cast to a JList, then runs its private
     * click handler by reflection with a null event.
     */
    private static void pick(String lang) throws Exception {
        LanguageFrame lf = Tray.tray.langFrame;
        javax.swing.JList<?> list = (javax.swing.JList<?>) lf.getContentPane().getComponent(0);
        list.setSelectedValue(lang, false);
        Method m = LanguageFrame.class.getDeclaredMethod("langListMouseClicked", java.awt.event.MouseEvent.class);
        m.setAccessible(true);
        m.invoke(lf, (Object) null);
    }

    @Test
    public void menuLicenceAndLanguage() throws Exception {
        Assume.assumeTrue(!java.awt.GraphicsEnvironment.isHeadless() && SystemTray.isSupported());
        TrayWorkingFolder.prepare();
        Tray.tray = new Tray();
        assertEquals(15, Tray.popup.getItemCount());
        assertEquals("Настройки сервера", Tray.popup.getItem(0).getLabel());
        assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);

        // With no licence file the dialog opens unaccepted, so OK stays disabled until the
        // checkbox is ticked.
        new java.io.File("config/license.ini").delete();
        LicenseDialog ld = new LicenseDialog(null, false);
        assertFalse(LicenseDialog.licenseOk.isEnabled());
        LicenseDialog.licenseBox.doClick();
        LicenseDialog.licenseOk.doClick();
        assertFalse(ParseFiles.needAskLicense());
        ld.dispose();

        pick("english");
        assertEquals("english", Files.readAllLines(TrayWorkingFolder.file("lang/selected.ini").toPath()).get(0));
        assertEquals("Server settings", Tray.popup.getItem(0).getLabel());
        assertEquals("Exit", Tray.popup.getItem(14).getLabel());
        assertEquals("Users", Tray.tray.usersFrame.getTitle());
        assertTrue(LicenseDialog.licensePane.getText().contains("Licence"));
        pick("русский");
        assertEquals("Выход", Tray.popup.getItem(14).getLabel());
    }
}
