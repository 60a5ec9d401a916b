package reports;

/**
 * A report table that can be exported: its headers and cell values.
 */
public interface GeneralTableModel {

    String[] getHeaders();

    int getColumnCount();

    int getRowCount();

    Object getValueAt(int row, int col);
}
