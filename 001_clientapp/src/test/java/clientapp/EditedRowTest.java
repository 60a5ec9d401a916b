package clientapp;

import static org.junit.Assert.assertEquals;

import channelserver.Device;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** After an edit the table row keeps the device's last connection time, not the edited timetable. */
public class EditedRowTest {

    private static Device dev(String timeSlot) {
        return new Device("h11row", "127.0.0.1", "d", 0, 6801, true, 0, true, "", "", "", "", timeSlot,
                "pw12", false, false, null, false, 0, "-", "-", "", "", false);
    }

    @Test
    public void timeColumnKeepsConnectionTime() throws Exception {
        H4Lang.init();
        ArrayList<Device> list = new ArrayList<>();
        list.add(dev("1700000000000"));
        DeviceTableModel model = new DeviceTableModel(list);
        model.updateRow(dev("7"));
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(new SimpleDateFormat("YYYY.MM.dd HH:mm").format(new Date(1700000000000L)),
                model.getValueAt(0, DeviceTableModel.timeColumn));
    }
}
