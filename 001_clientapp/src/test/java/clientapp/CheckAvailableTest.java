package clientapp;

import static org.junit.Assert.*;

import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.junit.Test;

/** A search filter hides rows from the view; a duplicate address must still be refused. */
public class CheckAvailableTest {

    @Test
    public void duplicateAddressFoundWhileFiltered() {
        DefaultTableModel m = new DefaultTableModel(new Object[][]{
            {"111", "a", "IP", "10.0.0.1:7001"},
            {"222", "b", "IP", "10.0.0.2:7002"},
            {"333", "c", "IP", "127.0.0.1:7003"}}, new Object[]{"imei", "d", "t", "addr"});
        JTable t = new JTable(m);
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(m);
        sorter.setRowFilter(RowFilter.regexFilter("^111$", 0));
        t.setRowSorter(sorter);
        MainWindow.devicesTable = t;
        assertFalse(SetAddress.checkAvailable("127.0.0.1", 7003, "111"));
        assertTrue(SetAddress.checkAvailable("127.0.0.1", 7003, "333"));
    }
}
