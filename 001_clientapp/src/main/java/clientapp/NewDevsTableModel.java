/*
 * Backs an eight-column editable Swing table of new devices, where each row is an Object array and
 * element 0 is matched against an IMEI by getRow and getObject. The row list is static, so every
 * instance shares it, and both the constructor and setData replace it. Columns 0, 1 and 7 are
 * read-only. Column 6 is editable only while column 5 of the same row holds true. hideRow removes
 * rows later on the event thread and switches away from the third tab once the list is empty.
 */
package clientapp;

import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

class NewDevsTableModel extends AbstractTableModel {

    /**
     * Static, so it is shared by every instance. A new instance or a call to setData replaces the
     * rows for all of them.
     */
    private static ArrayList<Object[]> _rows = new ArrayList<>();

    public NewDevsTableModel(ArrayList<Object[]> l) {
        _rows = l;
    }
    /**
     * Header labels are indexes into MainWindow.language, and modelChanged overwrites this array
     * in place.
     */
    private String columns[] = {MainWindow.language[22], MainWindow.language[220], MainWindow.language[180], 
            MainWindow.language[4], MainWindow.language[206], MainWindow.language[221],
            MainWindow.language[46], MainWindow.language[188]};

    @Override
    public String getColumnName(int column) {
        return columns[column];
    }

    @Override
    public int getRowCount() {
        return _rows.size();
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    /**
     * The index is captured now but used later on the event thread. If the list has shrunk by
     * then, the removal fails and the error is logged, and the empty-list tab check still runs.
     */
    void hideRow(final int row) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    _rows.remove(row);
                    fireTableDataChanged();
                    // When the last row is gone and the third tab is showing, the view moves to
                    // the first tab and the third tab is disabled.
                    if (_rows.isEmpty() && MainWindow.jTabbedPane1.getSelectedIndex() == 2) {
                        MainWindow.jTabbedPane1.setSelectedIndex(0);
                        MainWindow.jTabbedPane1.setEnabledAt(2, false);
                    }
                }
                catch (IndexOutOfBoundsException ex) {
                    MainWindow.log(ex);
                    if (_rows.isEmpty() && MainWindow.jTabbedPane1.getSelectedIndex() == 2) {
                        MainWindow.jTabbedPane1.setSelectedIndex(0);
                        MainWindow.jTabbedPane1.setEnabledAt(2, false);
                    }
                }
            }
        });
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (column == 5) {
            return _rows.get(row)[column];
        }
        else {
            return _rows.get(row)[column];
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        if (column != 1 & column != 0 && column != 7) {
            if (column == 6) {
                // Column 5 must hold a non-null Boolean, because the cast result is unboxed here.
                return (Boolean) getValueAt(row, 5);
            }
            return true;
        }
        return false;
    }

    @Override
    public Class getColumnClass(int column) {
        // Column 5 is fixed to Boolean so it renders as a check box. Other columns take the class
        // of the row 0 value, which requires at least one row and non-null values there.
        if (column == 5) {
            return Boolean.class;
        }
        else {
            return getValueAt(0, column).getClass();
        }
    }

    public void setData(ArrayList<Object[]> rows) {
        _rows = rows;
        fireTableDataChanged();
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        _rows.get(rowIndex)[columnIndex] = aValue;
        // Only edits to column 5 or column 6 fire events. Other columns store the value silently.
        if (columnIndex == 5) {
            fireTableChanged(new TableModelEvent(this, rowIndex, rowIndex, columnIndex));
        }
        if (columnIndex == 6) {
            fireTableCellUpdated(rowIndex, columnIndex);
        }
    }

    /**
     * Linear scan that returns the index of the first row whose element 0 equals the IMEI, or -1
     * if none does. Element 0 must be non-null.
     */
    int getRow(String imei) {
        for (int i = 0; i < _rows.size(); i++) {
            Object[] o = _rows.get(i);
            if (!o[0].equals(imei)) {
                continue;
            }
            return i;
        }
        return -1;
    }

    /**
     * Returns the row array itself, so writing into it changes table data without firing an event.
     */
    Object[] getObject(String imei) {
        for (Object[] o : _rows) {
            if (!o[0].equals(imei)) {
                continue;
            }
            return o;
        }
        return null;
    }

    void modelChanged() {
        columns[0] = MainWindow.language[22];
        columns[1] = MainWindow.language[220];
        columns[2] = MainWindow.language[180];
        columns[3] = MainWindow.language[4];
        columns[4] = MainWindow.language[206];
        columns[5] = MainWindow.language[221];
        columns[6] = MainWindow.language[46];
        columns[7] = MainWindow.language[188];
        fireTableStructureChanged();
        MainWindow.resetNewDevsHeader();
    }
}
