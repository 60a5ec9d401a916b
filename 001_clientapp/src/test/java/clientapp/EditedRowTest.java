package clientapp;

import static org.junit.Assert.assertEquals;

import channelserver.Device;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** After an edit the table row keeps the device's last connection time, not the edited timetable. */
public class EditedRowTest {

    private static Device dev(String timeSlot) {
        return new Device("row", "127.0.0.1", "d", 0, 6801, true, 0, true, "", "", "", "", timeSlot,
                "pw12", false, false, null, false, 0, "-", "-", "", "", false);
    }

    @Test
    public void timeColumnKeepsConnectionTime() throws Exception {
        PlaceholderLanguage.init();
        ArrayList<Device> list = new ArrayList<>();
        list.add(dev("1700000000000"));
        DeviceTableModel model = new DeviceTableModel(list);
        model.updateRow(dev("7"));
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date(1700000000000L)),
                model.getValueAt(0, DeviceTableModel.timeColumn));
    }

    /** The time column shows the calendar year at the year's end, and blank for a never-online marker. */
    @Test
    public void timeColumnYearEndAndUnknown() {
        PlaceholderLanguage.init();
        ArrayList<Device> list = new ArrayList<>();
        list.add(dev("" + new GregorianCalendar(2024, 11, 30, 12, 0).getTimeInMillis()));
        list.add(dev("<unknown>"));
        DeviceTableModel model = new DeviceTableModel(list);
        assertEquals("2024.12.30 12:00", model.getValueAt(0, DeviceTableModel.timeColumn));
        assertEquals("", model.getValueAt(1, DeviceTableModel.timeColumn));
    }

    /** A search passes over a device without description and an IP device without an address. */
    @Test
    public void searchOverDevicesWithoutDescriptionOrAddress() {
        PlaceholderLanguage.init();
        ArrayList<Device> list = new ArrayList<>();
        list.add(new Device("deva", null, null, 0, 0, true, 0, true, "", "", "", "", "", "", false, false, null,
                false, 0, "-", "-", "", "", false));
        list.add(new Device(new String[]{"imei=devb", "type=1"}));
        assertEquals(0, new DeviceTableModel(list).search("zz").length);
    }
}
