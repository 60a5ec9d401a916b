/*
 * Shows a list of remote report entries in four columns: date, IMEI, description and a status
 * text. The status comes from the entry type and its result code and is looked up in
 * MainWindow.language. Dates use one shared fixed pattern of day, month, year, hours, minutes and
 * seconds. A zero date or a null field shows as a blank cell. modelChanged re-reads the header
 * labels and then resets the header in the main window.
 */
package clientapp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

import reports.RemoteReportEntry;

public class RemoteReportTableModel extends AbstractTableModel {
    /**
     * The constructor and setDataVector take a raw list, so each element is cast to
     * RemoteReportEntry only when getValueAt reads it.
     */
    LinkedList<RemoteReportEntry> data;
    public static DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    int reportType;
    private String[] columnNames = {MainWindow.language[75], 
            MainWindow.language[77], 
            MainWindow.language[78], 
            MainWindow.language[191]};

    public RemoteReportTableModel(LinkedList data, int reportType) {
        this.data = data;
        this.reportType = reportType;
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
        RemoteReportEntry entry = data.get(row);
        switch (col) {
            // A zero date means no date and is shown blank.
            case 0: return entry.date != 0 ? df.format(new Date(entry.date)) : "";
            case 1: return entry.IMEI != null ? entry.IMEI : "";
            case 2: return entry.description != null ? entry.description : "";
            // Status text depends on the entry type. A CALL maps results 0 to 2, and any other
            // result goes on to the general mapping below. An UPDATE always uses the general mapping.
            case 3:
                switch (entry.entryType) {
                    case RemoteReportEntry.CALL:
                        switch (entry.result) {
                            case 0: return MainWindow.language[112]; //выполнено
                            case 1: return MainWindow.language[192]; //ошибка
                            case 2: return MainWindow.language[193]; //устройство недоступно
                        }
                        break;
                    case RemoteReportEntry.UPDATE:
                        break;
                    case RemoteReportEntry.SETTINGS:
                        // Any result other than 0 to 3 has no break, so it falls into the SMS
                        // mapping.
                        switch (entry.result) {
                            case 0: return MainWindow.language[112]; //выполнено
                            case 1: return MainWindow.language[192]; //ошибка
                            case 2: return MainWindow.language[196]; //ошибка средней мили
                            case 3: return MainWindow.language[185]; //задание прервано пользователем
                        }
                    // SMS maps only results 0 and 1. Any other result, including SETTINGS results
                    // that fall through into here, returns an empty string, so the general mapping
                    // is never reached from this branch.
                    case RemoteReportEntry.SMS:
                        switch (entry.result) {
                            case 0: return MainWindow.language[194]; //отправлено
                            case 1: return MainWindow.language[195]; //не отправлено
                        }
                        return "";
                    // Unknown entry types show an empty status.
                    default: return "";
                }
                // General mapping, reached only by UPDATE entries and by CALL results outside 0 to
                // 2. For example, UPDATE with result 2 gives language[112], and CALL with result 4
                // gives language[192].
                switch (entry.result) {
                    case 0: return MainWindow.language[194]; //отправлено
                    case 1: return MainWindow.language[195]; //не отправлено
                    case 2: return MainWindow.language[112]; //выполнено
                    case 3: return MainWindow.language[196]; //ошибка средней мили
                    case 4: return MainWindow.language[192]; //ошибка
                    case 5: return MainWindow.language[185]; //задание прервано пользователем
                }
            // A result outside 0 to 5 in the general mapping has no match and drops through to
            // this blank default.
            default: return "";
        }
    }

    @Override
    public Class getColumnClass(int c) {
        // Every cell is returned as a String, so each column reports String. This requires at
        // least one row, because row 0 is read.
        return getValueAt(0, c).getClass();
    }

    public void setDataVector(LinkedList data) {
        this.data = data;
        fireTableDataChanged();
    }

    /**
     * Returns the live list, not a copy.
     */
    public LinkedList getData() {
        return this.data;
    }

    void modelChanged() {
        columnNames[0] = MainWindow.language[75];
        columnNames[1] = MainWindow.language[77];
        columnNames[2] = MainWindow.language[78];
        columnNames[3] = MainWindow.language[191];
        fireTableStructureChanged();
        MainWindow.resetRemoteHeader();
    }
}
