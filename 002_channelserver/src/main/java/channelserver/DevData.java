package channelserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pending writes for one socket: the device's imei, whether the data comes from an app client,
 * and the arrays waiting to be written.
 */
public class DevData {
    public String imei;
    public boolean isData;
    public final List<byte[]> data = Collections.synchronizedList(new ArrayList<byte[]>());

    public DevData(String imei, boolean isData) {
        this.imei = imei;
        this.isData = isData;
    }
}
