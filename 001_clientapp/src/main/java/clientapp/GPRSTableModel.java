/*
 * Presents a list of GPRS report entries as an eight-column Swing table, followed by one totals
 * row that holds the overall traffic and overall connection time supplied with the list.
 * getValueAt builds each cell on request, mostly as text. It shows zero fields as blank cells and
 * formats times with a shared date-time format or with formatTimeLength. modelChanged re-reads the
 * header labels from MainWindow.language and then has the main window reset the header on the
 * event thread.
 */
package clientapp;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import reports.GPRSReportEntry;

public class GPRSTableModel extends AbstractTableModel {

    /**
     * Header labels are indexes into MainWindow.language, and modelChanged overwrites this array
     * in place when the language changes.
     */
    private String[] columnNames = {MainWindow.language[116], 
            MainWindow.language[160], 
            MainWindow.language[117], 
            MainWindow.language[98], 
            MainWindow.language[95], 
            MainWindow.language[118], 
            MainWindow.language[134], 
            MainWindow.language[387]};
    private ArrayList<GPRSReportEntry> gprs;
    private static DateFormat dt = DateFormat.getDateTimeInstance();
    private long allTraffic;
    private long allTime;

    public GPRSTableModel(ArrayList<GPRSReportEntry> gprs, long allTraffic, long allTime) {
        this.gprs = gprs;
        this.allTime = allTime;
        this.allTraffic = allTraffic;
    }

    long getAllTraffic() {
        return this.allTraffic;
    }

    long getAllTime() {
        return this.allTime;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        // One extra row is added for the totals, so an empty list still gives a row count of 1,
        // and that row is the totals row.
        return gprs.size() + 1;
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col) {		
        // The row index equal to the list size is the totals row, which only fills the label,
        // traffic and time columns.
        if(row == gprs.size())
        {
            switch(col)
            {
                case 0:
                    return MainWindow.language[388];
                case 6:
                    // Returned as a boxed number, not as text like the other cells.
                    return allTraffic;
                case 7:
                    return formatTimeLength(allTime);
                default:
                    return "";
            }
        }
        GPRSReportEntry entry = gprs.get(row);
        switch (col) {
            case 0:
                return GPRSReportEntry.getSignalLabel(entry.signal) + " (" + entry.signal + ")";
            case 1:
                // A zero value here, and in the columns below, is shown as a blank cell.
                // Text, as the zero case: a Float in row 0 would give the column a number renderer that fails on "".
                return entry.balance == 0 ? "" : String.valueOf(entry.balance);
            case 2:
                return entry.connected == 0 ? "" : dt.format(new Date(entry.connected));
            case 3:
                // A true flag shows SIM "1" and a false flag shows SIM "2".
                return entry.sim ? "1" : "2";
            case 4:
                return entry.firm == 0 ? ""
                        : entry.firm + "." + entry.revision;
            case 5:
                return entry.disconnected == 0 ? "" : dt.format(new Date(
                        entry.disconnected));
            case 6:
                return entry.traffic == 0 ? "" : entry.traffic;
            case 7:
                if (entry.connected == 0 || entry.disconnected == 0) {
                    return "";
                }
                // The duration is disconnected minus connected, in milliseconds, and is shown only
                // when both timestamps are set.
                return formatTimeLength(entry.disconnected - entry.connected);
        }
        return "";
    }
    
    /**
     * Splits a millisecond length into zero-padded hours, minutes and seconds. For example,
     * 3723000 ms gives h=1, m=2, s=3, which is "01:02:03". Hours are not wrapped at 24, so
     * 90000000 ms gives "25:00:00".
     */
    public static String formatTimeLength(long l)
    {
        int hourInMs = 3600000;
        long h = l / hourInMs;
        int minuteInMs = 60000;
        long m = (l - h * hourInMs) / minuteInMs;
        long s = (l - h * hourInMs - m * minuteInMs) / 1000;
        return (h < 10 ? ("0" + h) : ("" + h)) + ":" + (m < 10 ? ("0" + m) : ("" + m)) + ":" + (s < 10 ? ("0" + s) : ("" + s));
    }

    @Override
    public Class getColumnClass(int c) {
        // The column class comes from the runtime class of the row 0 value. When the list is
        // empty, row 0 is the totals row.
        if(getValueAt(0, c) == null)
            return String.class;
        return getValueAt(0, c).getClass();
    }

    /**
     * The argument order here is allTime and then allTraffic, which is the reverse of the
     * constructor's order.
     */
    public void setDataVector(ArrayList<GPRSReportEntry> gprs, long allTime, long allTraffic) {
        this.gprs = gprs;
        this.allTime = allTime;
        this.allTraffic = allTraffic;
        fireTableDataChanged();
    }

    void modelChanged() {
        columnNames[0] = MainWindow.language[116];
        columnNames[1] = MainWindow.language[160];
        columnNames[2] = MainWindow.language[117];
        columnNames[3] = MainWindow.language[98];
        columnNames[4] = MainWindow.language[95];
        columnNames[5] = MainWindow.language[118];
        columnNames[6] = MainWindow.language[134];
        columnNames[7] = MainWindow.language[387];
        fireTableStructureChanged();
        // The header reset is posted to the event queue, so it runs after the structure-changed
        // event has been handled.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                MainWindow.resetGPRSHeader();
            }
        });
    }

    /**
     * Returns the list itself, so changes made through it show up in the table without any event.
     */
    public ArrayList<GPRSReportEntry> getData() {
        return gprs;
    }
}
