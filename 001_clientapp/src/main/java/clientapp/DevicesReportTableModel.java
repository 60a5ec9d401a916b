/*
 * Table model for the devices report: each DevicesReportEntry row is shown across eleven columns,
 * from date and action to OTAP, with nulls and empty values turned into blank text and flags
 * turned into language labels. setValueAt parses the same display forms back into the entry and
 * fires a cell update. setDataVector swaps the whole list and fires a full refresh, while
 * modelChanged reloads the headers from the current language and asks the main window to rebuild
 * the report header on the event thread.
 */
package clientapp;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import reports.DevicesReportEntry;

@SuppressWarnings("ClassWithoutLogger")
public class DevicesReportTableModel extends AbstractTableModel {

    private String[] columnNames = {
        MainWindow.language[75],//0 DATE
        MainWindow.language[76],// 1 ACTION
        MainWindow.language[77],// 2 IMEI
        MainWindow.language[78],// 3 DESCRIPTION
        MainWindow.language[208],// 4 TYPE TC65
        MainWindow.language[207],//5 TYPE IP
        MainWindow.language[80],//6 ADDRESS
        MainWindow.language[101],//7 PHONE1
        MainWindow.language[102],//8 PHONE2
        MainWindow.language[209],//9 TIME
        MainWindow.language[128]//10 OTAP
    };
    /**
     * Held by reference: the constructor and setDataVector store the caller's list and getData
     * hands out that same list, so edits made through either side are shared.
     */
    private ArrayList<DevicesReportEntry> data;
    /**
     * Default-locale date and time format, shared by all instances, used both to show dates and to
     * parse them back in setValueAt.
     */
    private static DateFormat dt = DateFormat.getDateTimeInstance();

    public DevicesReportTableModel(ArrayList<DevicesReportEntry> data) {
        this.data = data;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        DevicesReportEntry entry = data.get(row);
        //second subsequent update action with the same date as the previous one
        boolean secondEdit = row != 0
                && entry.action == DBHelper.EDIT//this is update
                && entry.date == data.get(row - 1).date//with same time
                && data.get(row - 1).action == DBHelper.EDIT;//previous one is also update
        switch (col) {
            case 0:
                // A date of 0 shows blank; setValueAt stores 0 when text fails to parse, so an
                // unreadable date comes back blank.
                if (entry.date == 0) {
                    return "";
                } else {
                    return dt.format(new Date(entry.date));
                }
            case 1:
                // ADD, DELETE and EDIT map to language entries 82, 83 and 84. setValueAt maps them
                // back and leaves the action unchanged for any other text.
                switch (entry.action) {
                    case DBHelper.ADD:
                        return MainWindow.language[82];
                    case DBHelper.DELETE:
                        return MainWindow.language[83];
                    case DBHelper.EDIT:
                        return MainWindow.language[84];
                    default:
                        return "";
                }
            case 2:
                if (entry.IMEI != null) {
                    return entry.IMEI;
                } else {
                    return "";
                }
            case 3:
                // A description holding the literal text "null" is treated like a missing one.
                if (entry.description == null || entry.description.equals("null")) {
                    return "";
                } else {
                    return entry.description;
                }
            case 4:
                if (entry.tc65) {
                    return MainWindow.language[189];
                }
                if (entry.devType == null || entry.devType.isEmpty()) {
                    return MainWindow.language[190];
                } else {
                    return (entry.devType);
                }
            case 5:
                // type false shows language entry 36 and true shows 35; setValueAt maps only these
                // two labels back and leaves type unchanged for any other text.
                if (!entry.type) {
                    return MainWindow.language[36];
                } else {
                    return MainWindow.language[35];
                }
            case 6:
                // Returned as stored, null included, unlike the neighbouring columns.
                return entry.address;
            case 7:
                return (entry.phone1 == null || entry.phone1.isEmpty()) ? "" : entry.phone1;
            case 8:
                return (entry.phone2 == null || entry.phone2.isEmpty()) ? "" : entry.phone2;
            case 9:
                if (entry.timetable == null) {
                    return "";
                } else {
                    return entry.timetable;
                }
            case 10:
                if (entry.otap == null) {
                    return "";
                } else {
                    return entry.otap;
                }
        }
        // Columns outside 0 to 10 give null.
        return null;
    }

    @Override
    @SuppressWarnings({"rawtypes"})
    public Class getColumnClass(int c) {
        // Takes each column's class from the first row's value, so it needs at least one row and a
        // non-null value in that cell.
        return getValueAt(0, c).getClass();
    }

    @Override
    public void setValueAt(Object value, int row, int col) throws IllegalArgumentException {
        switch (col) {
            case 0:
                try {
                    // Parsing uses the same format as display, so text shown in column 0 parses
                    // back to a time.
                    data.get(row).date = dt.parse(value.toString()).getTime();
                } catch (ParseException ex) {
                    MainWindow.log(ex);
                    data.get(row).date = 0;
                }
                break;
            case 1:
                if (value.toString().equals(MainWindow.language[82])) {
                    data.get(row).action = DBHelper.ADD;
                } else if (value.toString().equals(MainWindow.language[83])) {
                    data.get(row).action = DBHelper.DELETE;
                } else if (value.toString().equals(MainWindow.language[84])) {
                    data.get(row).action = DBHelper.EDIT;
                }
                break;
            case 2:
                data.get(row).IMEI = value.toString();
                break;
            case 3:
                data.get(row).description = value.toString();
                break;
            case 4:
                // tc65 is cleared only by the text "0"; any other text, including the labels shown
                // in column 4, sets it.
                data.get(row).tc65 = !(value.toString().equals("0"));
                break;
            case 5:
                if (value.toString().equals(MainWindow.language[35])) {
                    data.get(row).type = true;
                } else if (value.toString().equals(MainWindow.language[36])) {
                    data.get(row).type = false;
                }
                break;
            case 6:
                data.get(row).address = value.toString();
                break;
            case 7:
                data.get(row).phone1 = value.toString();
                break;
            case 8:
                data.get(row).phone2 = value.toString();
                break;
            case 9:
                data.get(row).timetable = value.toString();
                break;
            case 10:
                data.get(row).otap = value.toString();
                break;
        }
        fireTableCellUpdated(row, col);
    }

    public void setDataVector(ArrayList<DevicesReportEntry> data) {
        // No copy is made; the table shows the caller's list directly.
        this.data = data;
        fireTableDataChanged();

    }

    public ArrayList<DevicesReportEntry> getData() {
        return data;
    }

    void modelChanged() {
        // Indexes and language entries must match the initial columnNames array;
        // fireTableStructureChanged makes the table rebuild its columns from the new names.
        columnNames[0] = MainWindow.language[75];
        columnNames[1] = MainWindow.language[76];
        columnNames[2] = MainWindow.language[77];
        columnNames[3] = MainWindow.language[78];
        columnNames[4] = MainWindow.language[208];
        columnNames[5] = MainWindow.language[207];
        columnNames[6] = MainWindow.language[80];
        columnNames[7] = MainWindow.language[101];
        columnNames[8] = MainWindow.language[102];
        columnNames[9] = MainWindow.language[209];
        columnNames[10] = MainWindow.language[128];
        fireTableStructureChanged();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                MainWindow.resetDevicesReportHeader();
            }
        });
    }
}
