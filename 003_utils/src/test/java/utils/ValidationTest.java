/*
 * Checks the Validation rules at their boundaries; the working folder is prepared first, which
 * also skips the class on a headless machine.
 */
package utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The input rules the configuration and users windows rest on. */
public class ValidationTest {

    @org.junit.BeforeClass
    public static void display() throws Exception {
        gui.TrayWorkingFolder.prepare();
    }

    @Test
    public void portsDaysAndComStart() {
        // Ports stop at 65535 and reject letters, and history days reject 0 and 1097 while 1096
        // passes.
        assertTrue(Validation.isPort("65535"));
        assertFalse(Validation.isPort("65536"));
        assertFalse(Validation.isPort("50a0"));
        assertFalse(Validation.isHistDays("0"));
        assertTrue(Validation.isHistDays("1096"));
        assertFalse(Validation.isHistDays("1097"));
        assertFalse(Validation.isComStart("257"));
        // The cross-address check passes when the first value is 36000, equal to the third
        // argument, and fails for 5000, below the 35000 given second.
        assertTrue(Validation.checkCrossAddress("36000", "35000", "36000"));
        assertFalse(Validation.checkCrossAddress("5000", "35000", "36000"));
    }

    /** Only IP literals are addresses: no empty text or host name, every IPv4 part checked. */
    @Test
    public void ipAddresses() {
        assertTrue(Validation.isIP("192.168.10.1"));
        assertTrue(Validation.isIP("[2001:db8::1]"));
        assertFalse(Validation.isIP(""));
        assertFalse(Validation.isIP(null));
        assertFalse(Validation.isIP("localhost"));
        assertFalse(Validation.isIP("192.168.10.256"));
    }

    @Test
    public void userNamesAndPasswords() {
        // A name like oper1 passes, while one with an underscore or of three letters fails, and a
        // 17-character password is rejected.
        assertTrue(Validation.isUser("oper1"));
        assertFalse(Validation.isUser("op_1"));
        assertFalse(Validation.isUser("abc"));
        assertFalse(Validation.isUserPassword("12345678901234567"));
    }
}
