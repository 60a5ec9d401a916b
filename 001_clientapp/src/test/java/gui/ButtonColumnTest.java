/*
 * Builds a three-row table sorted on its first column, creates ButtonColumn 41 times over it, and
 * checks that the listener counts stay put and that clicking the button in the first view row
 * reports a model row.
 */
package gui;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.junit.Test;

/** Re-created on every poll: nothing piles up on the table; a click names the MODEL row. */
public class ButtonColumnTest {

    @Test
    public void noPileUpAndModelRowCommand() {
        DefaultTableModel m = new DefaultTableModel(new Object[][]{
            {"1", "p", "Add", "Reject"}, {"2", "p", "Add", "Reject"}, {"3", "p", "Add", "Reject"}}, new Object[]{"a", "b", "c", "d"});
        JTable t = new JTable(m);
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(m);
        t.setRowSorter(sorter);
        // A fresh sorter is unsorted: the first toggle sorts column 0 ascending and the second
        // flips it.
        sorter.toggleSortOrder(0);
        sorter.toggleSortOrder(0); // descending: view row 0 = model row 2
        final List<String> got = new ArrayList<>();
        AbstractAction a = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                got.add(e.getActionCommand());
            }
        };
        new ButtonColumn(t, a, 2, true);
        // The counts are taken after the first ButtonColumn, so whatever it adds is in the
        // baseline and the 40 later ones must add nothing.
        int mouse = t.getMouseListeners().length, props = t.getPropertyChangeListeners().length, model = m.getTableModelListeners().length;
        for (int i = 0; i < 20; i++) {
            new ButtonColumn(t, a, 2, true);
            new ButtonColumn(t, a, 3, false);
        }
        assertEquals(mouse, t.getMouseListeners().length);
        assertEquals(props, t.getPropertyChangeListeners().length);
        assertEquals(model, m.getTableModelListeners().length);
        assertTrue(t.editCellAt(0, 2));
        ((JButton) t.getEditorComponent()).doClick();
        // The command is the model row index as text, not the view row 0 that was clicked.
        assertEquals("[2]", got.toString());
        assertFalse(t.isEditing());
    }
}
