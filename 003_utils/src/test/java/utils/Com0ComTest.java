package utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import gui.ComDialog;
import gui.TrayWorkingFolder;

/** COM pairs against the setupc stand-in (../com0com/setupc.exe): add a pair, list it, remove it. */
public class Com0ComTest {

    @BeforeClass
    public static void prepareWorkingFolder() throws Exception {
        TrayWorkingFolder.prepare();
    }

    /**
     * True only if a listed pair has these exact numbers in this order.
     */
    private static boolean listed(int a, int b) throws Exception {
        for (ComDialog.ComPair p : Com0Com.getComs()) {
            if (p.com0 == a && p.com1 == b) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void addListRemovePair() throws Exception {
        String out = Com0Com.install(241, 242);
        assertFalse(out, out.contains("null"));
        assertTrue(listed(241, 242));
        assertTrue(Com0Com.remove(241, 242));
        assertFalse(listed(241, 242));
        assertFalse(Com0Com.remove(241, 242));
    }
}
