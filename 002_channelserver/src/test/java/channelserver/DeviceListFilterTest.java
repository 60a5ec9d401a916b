/*
 * Serializes ArrayLists with ObjectOutputStream and passes the bytes to Device.deserializeDevices.
 * A list of a Device and a null must come back with imei and port parsed, and a list holding a
 * Date must be refused with InvalidClassException.
 */
package channelserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/** The allow-list of Device.deserializeDevices: the client's device lists pass, other classes do not. */
public class DeviceListFilterTest {
    static byte[] list(Object... items) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(new ArrayList<>(Arrays.asList(items)));
        }
        return out.toByteArray();
    }

    @Test
    public void deviceListsPassOtherClassesAreRefused() throws Exception {
        // The Device is built from key=value strings, and the port text 15209 comes back as an
        // Integer.
        ArrayList<Device> devs = Device.deserializeDevices(list(new Device(new String[]{"imei=990622000000001", "port=15209"}), null));
        assertEquals("990622000000001", devs.get(0).getImei());
        assertEquals(Integer.valueOf(15209), devs.get(0).getPort());
        // A null element passes the filter and stays null in the result.
        assertNull(devs.get(1));
        try {
            Device.deserializeDevices(list(new Date()));
            throw new AssertionError("Date accepted");
        } catch (InvalidClassException expected) {
            // refused by the filter
        }
    }
}
