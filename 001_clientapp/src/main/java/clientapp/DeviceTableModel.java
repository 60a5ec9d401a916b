/*
 * Backs the devices table with one static list of Device objects shared by every instance, turning
 * each device into nineteen cells of text or a status icon and parsing cell values back in
 * setValueAt. Changes made through hideRow and updateRow are posted to the Swing event thread
 * before a table change is fired. setDataVector swaps in a fresh list, counts total and online
 * devices for the status text of getCurText, and restores the user's selection and scroll position
 * afterwards. search returns the model row indexes whose enabled fields contain any of the given
 * words.
 */
package clientapp;

import channelserver.Device;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class DeviceTableModel extends AbstractTableModel {

    /**
     * COLUMN NAMES
     */
    private String[] columnNames = {
        MainWindow.language[22],//0 IMEI
        MainWindow.language[206],// 1 DESCRIPTION
        MainWindow.language[253],// 2 CONNECTION
        MainWindow.language[254],// 3 ADDRESS
        MainWindow.language[26],// 4 STATE
        MainWindow.language[255],// 5 SERVER
        MainWindow.language[417],// 6 CSQ
        MainWindow.language[256],// 7 SERVER ADDRESS
        MainWindow.language[95],// 8 FIRMWARE
        MainWindow.language[270],//9 HARDWARE
        MainWindow.language[271],//10 INTERFACE
        MainWindow.language[98],//11 FIRST SIM CARD
        MainWindow.language[101],//12 PHONE 1
        MainWindow.language[102],//13 PHONE 2
        MainWindow.language[209],//14 TIME
        MainWindow.language[208],//15 DEVICE TYPE
        MainWindow.language[258],//16 DELIVERY
        MainWindow.language[301],//17 ENCRYPTION
        MainWindow.language[400]//18 CALLBACK
    };

    /**
     * Static, so every model instance and every caller reads and replaces the same list; it is
     * null until the first model is built, and getRowCount and getValueAt need it set.
     */
    public static ArrayList<Device> devices = null;//actual data

    /**
     * TABLE ICONS
     */
    private static ImageIcon onlineIc = new ImageIcon("pic/on.png");
    private static ImageIcon offlineIc = new ImageIcon("pic/off.png");
    private static ImageIcon dataIc = new ImageIcon("pic/data.png");
    private static ImageIcon remoteIc = new ImageIcon("pic/remote.png");
    /**
     * Shown instead of offlineIc when ActualOn is selected and the device's last online time is
     * unknown or at least ParseFiles.sEset days old.
     */
    private static ImageIcon OldIc = new ImageIcon("pic/old.png");
    /**
     * Filled by setDataVector and read by getCurText; static, so the status text reflects the last
     * list passed to any instance.
     */
    private static int all = 0, online = 0;//counters for status panel
    /**
     * Minute-precision pattern for the time column, used both for stored timetables and for dates
     * read from the csq table.
     */
    private static final String DEVICE_TIME_FORMAT = "yyyy.MM.dd HH:mm";

    /**
     * Create table from list of devices
     *
     * @param devices
     */
    public DeviceTableModel(ArrayList<Device> devices) {
        // When a list already exists it is emptied before the new one takes its place, so code
        // still holding the old reference sees no devices.
        if (DeviceTableModel.devices == null) {
            DeviceTableModel.devices = devices;
        } else {
            DeviceTableModel.devices.clear();
            DeviceTableModel.devices = devices;
        }
    }
    /**
     * COLUMN NUMBERS
     */
    public static final int IMEIcolumn = 0;
    /**
     * Each index must equal the position of its header in columnNames, since getValueAt and
     * setValueAt switch on these values; csqColumn and servColumn are declared out of order but
     * still match the array (5 server, 6 CSQ).
     */
    public static final int descrColumn = 1;
    static final int conTypeColumn = 2;
    public static final int locAddrColumn = 3;
    static final int stateColumn = 4;
    public static final int csqColumn = 6;
    static final int servColumn = 5;
    static final int servAddrColumn = 7;
    static final int firmColumn = 8;
    static final int hardColumn = 9;
    public static final int intColumn = 10;
    public static final int simColumn = 11;
    public static final int phone1Column = 12;
    public static final int phone2Column = 13;
    static final int timeColumn = 14;
    public static final int devTypeColumn = 15;
    public static final int deliveryColumn = 16;
    public static final int protColumn = 17;
    static final int callbackColumn = 18;
    /*
     ON ACTIONS
     */
    public static final String imeiC = "imei";
    /**
     * One string key per column, in the same order as the indexes above.
     */
    public static final String descrC = "descr";
    public static final String conTypeC = "conn";
    public static final String locAdrC = "adress";
    public static final String stateC = "state";
    public static final String servC = "server";
    public static final String csqC = "csq";
    public static final String servAdrC = "servadr";
    public static final String firmC = "firm";
    public static final String hardC = "hard";
    public static final String intC = "interf";
    public static final String simC = "sim";
    public static final String phone1C = "phone1";
    public static final String phone2C = "phone2";
    public static final String timeC = "time";
    public static final String devTypeC = "dev";
    public static final String deliveryC = "delivery";
    public static final String protC = "prot";
    public static final String callbackC = "call";

    /**
     * Hide devices from table
     *
     * @param rows - rows to hide
     */
    void hideRow(final int[] rows) {
        // Rows are model indexes. The devices are gathered first and then removed together,
        // because removing by index one at a time would shift every later index; the work runs on
        // the event thread so the list does not change while the table is painting.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Device> d = new ArrayList<>(rows.length);
                    for (int row : rows) {
                        d.add(devices.get(row));
                    }
                    devices.removeAll(d);
                } catch (ArrayIndexOutOfBoundsException e) {
                    MainWindow.log(e);
                }
                fireTableDataChanged();
            }
        });
    }

    /**
     * update this row
     *
     * @param dev - device
     */
    void updateRow(final Device dev) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // A device already listed under the same IMEI is replaced in place, keeping its
                // stored firmware, SIM choice, status and time and discarding the incoming values
                // for those four fields; an unknown IMEI is appended.
                Device old = getDevice(dev.getImei());
                if (old != null) {
                    dev.setFirmware(old.getFirmware());
                    dev.setFirstSim(old.getFirstSim());
                    dev.setStatus(old.getStatus());
                    dev.setTimetable(old.getTimetable()); // the table's slot holds con_time, not the timetable
                    devices.set(devices.lastIndexOf(old), dev);
                } else {
                    devices.add(dev);
                }
                fireTableDataChanged();
            }
        });
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return devices.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        // An empty list yields null for every cell, which getColumnClass turns into String.class.
        if (devices.isEmpty()) {
            return null;
        }
        Device dev = devices.get(row);
        switch (col) {
            case IMEIcolumn:
                if (dev.getImei() == null) {
                    return "";
                } else {
                    return dev.getImei();
                }
            case descrColumn:
                if (dev.getDescription() == null) {
                    return "";
                } else {
                    return dev.getDescription();
                }
            case conTypeColumn:
                // isIp false shows language entry 36 and true shows 35; setValueAt and search use
                // the same pair.
                if (!dev.isIp()) {
                    return MainWindow.language[36];
                } else {
                    return MainWindow.language[35];
                }
            case locAddrColumn:
                if (dev.getAddress() == null) {
                    return "";
                } else if (dev.isIp()) {
                    return dev.getAddress().toString();
                } else {
                    return dev.getIP() + " (" + dev.getPort() + ")";
                }
            case stateColumn:
                switch (dev.getStatus()) {
                    case Device.OFFLINE:
                        if (MainWindow.ActualOn.isSelected()) {
                            try {
                                // Age in days is whole seconds now minus whole seconds of the last
                                // online time, divided by 86400 and rounded: a gap of 302400
                                // seconds is 3.5 days and rounds to 4, so with sEset "4" the
                                // device gets OldIc. A timetable that is not a number, or a
                                // non-numeric sEset, reaches the catch and also shows OldIc.
                                Double sub = (MainWindow.currentTimeMillis() / 1000 - Long.parseLong(dev.getTimetable()) / 1000) / 86400.0;
                                int days = (int) Math.round(sub);//days from today
                                if (days >= Integer.parseInt(ParseFiles.sEset)) {// device offline too long
                                    return OldIc;
                                } else {// offline but can connect
                                    return offlineIc;
                                }
                            } catch (NumberFormatException e) {// time is <unknown> (never online)
                                return OldIc;
                            }
                        } else {
                            // With ActualOn cleared, every offline device shows the plain offline
                            // icon, whatever its age.
                            return offlineIc;
                        }
                    case Device.DATA:// with data
                        return dataIc;
                    case Device.REMOTE:// with data and remoteonly
                        return remoteIc;
                    // Any status other than OFFLINE, DATA and REMOTE shows as online.
                    default:
                        return onlineIc;
                }
            case servColumn:
                if (dev.isServerMode()) {
                    return "+";
                } else {
                    return "";
                }
            case csqColumn:
                return dev.getCSQ();
            case servAddrColumn:
                if (dev.getServAddress() != null) {
                    return dev.getServAddress();
                } else {
                    return "";
                }
            case firmColumn:
                // Firmware 0 stands for unknown and shows "?"; otherwise firmware and revision are
                // joined with a dot, so 12 and 3 give "12.3".
                if (dev.getFirmware() == 0) {
                    return "?";
                } else {
                    return (dev.getFirmware().toString()) + "." + dev.getRevision();
                }
            case hardColumn:
                return dev.getHardware();
            case intColumn:
                return dev.getInterface();
            case simColumn:
                // setValueAt reads back only "1" as the first SIM.
                if (dev.useFirstSim()) {
                    return "1";
                } else {
                    return "2";
                }
            case phone1Column:
                if (dev.getPhone1() == null) {
                    return "";
                }
                return dev.getPhone1();
            case phone2Column:
                // TC65 devices show "-" for the second phone whatever is stored.
                if (dev.isTC65()) {
                    return "-";
                }
                if (dev.getPhone2() == null) {
                    return "";
                } else {
                    return dev.getPhone2();
                }
            case timeColumn:
                // A blank timetable is filled from the newest csq row for this IMEI, whose date
                // column holds epoch milliseconds as text; the query runs on every call for such a
                // cell, and only while allowUpdateTimeColumnFlag is set, otherwise the cell stays
                // blank.
                if (dev.getTimetable().trim().isEmpty()) {// last online date from db
                    if (MainWindow.allowUpdateTimeColumnFlag) {
                        try (PreparedStatement csqImeisSt = DBHelper.cn.prepareStatement("select * from `csq` WHERE `imei`=? ORDER BY `id` DESC LIMIT 1;")) {
                            csqImeisSt.setString(1, dev.getImei());
                            try (ResultSet csqImeisRs = csqImeisSt.executeQuery()) {
                                if (csqImeisRs.next()) {
                                    return new SimpleDateFormat(DEVICE_TIME_FORMAT).format(new Date(Long.parseLong(csqImeisRs.getString("date"))));
                                } else {
                                    return "";
                                }
                            }
                        } catch (SQLException ex) {
                            MainWindow.log(ex);
                            // On a database error the cell shows the device's CSQ value in place
                            // of a time.
                            return dev.getCSQ();
                        }
                    } else {
                        return "";
                    }
                }
                // Any other timetable is epoch milliseconds as text; other text (never online) shows blank.
                try {
                    return new SimpleDateFormat(DEVICE_TIME_FORMAT).format(new Date(Long.parseLong(dev.getTimetable())));
                } catch (NumberFormatException e) {// time is <unknown> (never online)
                    return "";
                }
            case devTypeColumn:
                // TC65 devices show language entry 189; others show their own type, or entry 190
                // when it is null or empty.
                if (dev.isTC65()) {
                    return MainWindow.language[189];
                }
                if (dev.getDevType() == null || dev.getDevType().isEmpty()) {
                    return MainWindow.language[190];
                } else {
                    return (dev.getDevType());
                }
            case deliveryColumn:
                if (dev.getDelivery()) {
                    return "+";
                } else {
                    return "";
                }
            case protColumn:
                if (dev.getEncProt() == null) {
                    return "";
                } else {
                    return (dev.getEncProt());
                }
            case callbackColumn:
                if (dev.getCallback()) {
                    return "+";
                } else {
                    return "";
                }
            default:
                return "";
        }
    }

    @Override
    @SuppressWarnings({"rawtypes"})
    public Class getColumnClass(int c) {
        // The state column is declared as ImageIcon so the table renders icons; every other column
        // takes its class from the value in row 0, falling back to String when the list is empty
        // and getValueAt returns null.
        if (c == stateColumn) {
            return ImageIcon.class;
        }
        if (getValueAt(0, c) == null) {
            return String.class;
        }
        return getValueAt(0, c).getClass();
    }

    /**
     * Inverse of getValueAt, column by column.
     */
    @Override
    public void setValueAt(Object value, int row, int col) throws IllegalArgumentException {
        switch (col) {
            case IMEIcolumn:
                devices.get(row).setImei(value.toString());
                break;
            case descrColumn:
                devices.get(row).setDescription(value.toString());
                break;
            case conTypeColumn:
                if (value.toString().equalsIgnoreCase(MainWindow.language[36])) {//udp
                    devices.get(row).setIp(false);
                } else if (value.toString().equalsIgnoreCase(MainWindow.language[35])) {//ip
                    devices.get(row).setIp(true);
                }
                break;
            case locAddrColumn:
                // Text with a colon is split at the last colon, with the port before it and the IP
                // after it, so "5000:" followed by an IP sets port 5000; text without a colon is
                // stored whole as the IP and the port is left unchanged. A non-numeric port throws
                // NumberFormatException.
                if (((String) value).contains(":")) {//UDP
                    devices.get(row).setPort(Integer.parseInt(((String) value).substring(0, ((String) value).lastIndexOf(":"))));
                    devices.get(row).setIP(((String) value).substring(((String) value).lastIndexOf(":") + 1));
                } else {//IP
                    devices.get(row).setIP((String) value);
                }
                break;
            case stateColumn:
                // Icons map back by equality: onlineIc to ONLINE, offlineIc to OFFLINE, dataIc to
                // DATA, and any other value to REMOTE.
                devices.get(row).setStatus(value.equals(onlineIc) ? Device.ONLINE : (value.equals(offlineIc) ? Device.OFFLINE : (value.equals(dataIc) ? Device.DATA : Device.REMOTE)));
                break;
            case servColumn:
                if (value.toString().equals("+")) {
                    devices.get(row).setServMode(true);
                } else {
                    devices.get(row).setServMode(false);
                }
                break;
            case csqColumn:
                devices.get(row).setCSQ(value.toString());
                break;
            case servAddrColumn:
                // A null value leaves the server address unchanged; the other columns call
                // toString on the value and so need it non-null.
                if (value != null) {
                    devices.get(row).setServAddress(value.toString());
                }
                break;
            case firmColumn:
                // Expects an Integer, not the "?" or dotted text that getValueAt shows, or the
                // cast fails.
                devices.get(row).setFirmware((Integer) value);
                break;
            case hardColumn:
                devices.get(row).setHardware(value.toString());
                break;
            case intColumn:
                devices.get(row).setInterface(value.toString());
                break;
            case simColumn:
                // Only "1" selects the first SIM; any other text selects the second.
                if (value.toString().equals("1")) {
                    devices.get(row).setFirstSim(true);
                } else {
                    devices.get(row).setFirstSim(false);
                }
                break;
            case phone1Column:
                devices.get(row).setPhone1(value.toString());
                break;
            case phone2Column:
                devices.get(row).setPhone2(value.toString());
                break;
            case timeColumn:
                devices.get(row).setTimetable(value.toString());
                break;
            case devTypeColumn:
                // Any text except language entry 190 marks the device as TC65.
                devices.get(row).setTC65(!value.toString().equals(MainWindow.language[190]));
                break;
            case deliveryColumn:
                devices.get(row).setDelivery(value.toString().equals("+"));
                break;
            case protColumn:
                devices.get(row).setEncProt(value.toString());
                break;
            case callbackColumn:
                devices.get(row).setCallback(value.toString().equals("+"));
                break;
        }
        // Fired even when the column number matches no case and nothing changed.
        fireTableCellUpdated(row, col);
    }

    /**
     * Update table model with new data
     *
     * @param devices new list of devices
     */
    public void setDataVector(final ArrayList<Device> devices) {
        // Counters come from the argument even when the check below keeps the current list; a
        // status above 0 counts as online, so a list of 10 with 4 such devices gives all 10 and
        // online 4.
        all = devices.size();
        online = 0;
        for (int i = 0; i < all; i++) {
            if (devices.get(i).getStatus() > 0) {
                online++;
            }
        }
        final int scroll = MainWindow.jScrollPane1.getVerticalScrollBar().getValue();//save scroll position
        final int horScroll = MainWindow.jScrollPane1.getHorizontalScrollBar().getValue();//save scroll position
        final int[] rows = MainWindow.devicesTable.getSelectedRows();//save rows
        // Selected rows are converted from view to model indexes so they still name the same
        // devices after sorting changes the view order.
        for (int i = 0; i < rows.length; i++) {//rows - from view to model
            rows[i] = MainWindow.devicesTable.convertRowIndexToModel(rows[i]);
        }
        // Once a connection has been made, an empty list is ignored and the table keeps the rows
        // it had; before that, even an empty list replaces them.
        if (!devices.isEmpty() || !HostConnection.wasConnectedOnce) {
            DeviceTableModel.devices = devices;
        }
        fireTableDataChanged();
        // The restore is posted to the event thread so that it runs after the current refresh;
        // model indexes beyond the new row count are skipped, and a row that fails to convert back
        // to the view is logged.
        new Thread() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        for (int row : rows) {//restore selected rows
                            if (row > -1 && row < MainWindow.devicesTable.getRowCount()) {
                                try {
                                    MainWindow.devicesTable.addRowSelectionInterval(MainWindow.devicesTable.convertRowIndexToView(row), MainWindow.devicesTable.convertRowIndexToView(row));
                                } catch (Exception e) {//row was deleted
                                    MainWindow.log(e);
                                }
                            }
                        }
                        try {//restore scroll position
                            MainWindow.jScrollPane1.getVerticalScrollBar().setValue(scroll);
                            MainWindow.jScrollPane1.getHorizontalScrollBar().setValue(horScroll);
                        } catch (Exception e) {
                            MainWindow.log(e);
                        }
                    }
                });
            }
        }.
                start();
    }

    /**
     * @return status panel text from static fields
     */
    static String getCurText() {
        // With all 10 and online 4 this joins language entry 71, then entry 28 with 10, then entry
        // 27 with 4, ending with a period.
        return MainWindow.language[71] + ". " + MainWindow.language[28] + ": " + all + ", " + MainWindow.language[27] + ": " + online + ".";
    }

    /**
     * Find device by IMEI
     *
     * @param imei IMEI to find
     * @return Device with this IMEI or null
     */
    public Device getDevice(String imei) {
        // Linear scan returning the first device whose IMEI equals the argument, or null when none
        // does.
        for (Device device : devices) {
            if (device.getImei().equals(imei)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Get all devices that match the search mask in fields, defined in settings
     *
     * @param search String with spaces for multiple searching masks
     * @return Array of row numbers (in model) that match the search
     */
    public Integer[] search(String search) {
        // Flags from ParseFiles.getSearch pick which fields are checked, from index 0 (IMEI) to 10
        // (device type); words come from splitting the search text on single spaces.
        ArrayList<Integer> res = new ArrayList<>();
        boolean[] set = ParseFiles.getSearch();
        String[] words = search.split(" ", 0);
        String address, type, time, sim, dur, per;
        for (int i = 0; i < devices.size(); i++) {
            Device dev = devices.get(i);
            // A row is added on its first matching word and field, and break then leaves the word
            // loop, so each row index appears at most once and the result is in ascending model
            // order.
            for (String word : words) {
                if ((set[0]) && (dev.getImei().contains(word))) {
                    res.add(i);
                    break;
                }
                // The description is lowercased but the word is not, so a word containing capital
                // letters never matches it; IMEI, addresses and phones are compared with case as
                // given.
                if ((set[1]) && (dev.getDescription() != null) && (dev.getDescription().toLowerCase().contains(word))) {
                    res.add(i);
                    break;
                }
                if (set[2]) {
                    if (!dev.isIp()) {
                        // The word must contain the whole lowercased connection label of the
                        // device, not merely part of it.
                        if (word.contains(MainWindow.language[36].toLowerCase())) {
                            res.add(i);
                            break;
                        }
                    } else {
                        if (word.contains(MainWindow.language[35].toLowerCase())) {
                            res.add(i);
                            break;
                        }
                    }
                }
                // The address is built the same way as in the table's address column, whether or
                // not its flag is set.
                if (dev.isIp()) {
                    address = dev.getAddress().toString();
                } else {
                    address = dev.getIP() + " (" + dev.getPort() + ")";
                }
                if ((set[3]) && (address.contains(word))) {
                    res.add(i);
                    break;
                }
                if ((set[4]) && (dev.getServAddress() != null) && (dev.getServAddress().contains(word))) {
                    res.add(i);
                    break;
                }
                if ((set[5]) && (dev.getFirmware().toString().contains(word))) {
                    res.add(i);
                    break;
                }
                if (set[6]) {
                    sim = "1";
                    if (!dev.getFirstSim()) {
                        sim = "2";
                    }
                    if (sim.contains(word)) {
                        res.add(i);
                        break;
                    }
                }
                if (set[7]) {
                    if ((dev.getPhone1() != null) && (dev.getPhone1().contains(word))) {
                        res.add(i);
                        break;
                    }
                    if ((dev.getPhone2() != null) && (dev.getPhone2().contains(word))) {
                        res.add(i);
                        break;
                    }
                }
                if (set[8]) {
                    time = dev.getTimetable();
                    // A timetable with a dot is period.duration and is rewritten as
                    // duration/period before matching, so "10.12" becomes "12/10"; one without a
                    // dot is matched as stored.
                    if (dev.getTimetable().contains(".")) {//UDP, 10.12
                        per = time.substring(0, time.indexOf("."));
                        dur = time.substring(time.indexOf(".") + 1);
                        time = dur + "/" + per;
                    }//IP, 1/12
                    if (time.contains(word)) {
                        res.add(i);
                        break;
                    }

                }
                // OTAP text is lowercased before the match, like the description.
                if ((set[9]) && (dev.getOTAP().toLowerCase().contains(word))) {
                    res.add(i);
                    break;
                }
                if (set[10]) {
                    type = MainWindow.language[190].toLowerCase();
                    if (dev.isTC65()) {
                        type = MainWindow.language[189].toLowerCase();
                    }
                    if (type.contains(word)) {
                        res.add(i);
                        break;
                    }
                }
            }
        }
        Integer[] i = new Integer[res.size()];
        res.toArray(i);
        return i;
    }
}
