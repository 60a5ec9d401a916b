package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import ui.GradientButton;

/**
 * Shows the cells of one column as buttons. A click stops editing and calls the action with the
 * clicked row's MODEL index as its action command. The renderer and editor are set on the column
 * itself (replacing any earlier ButtonColumn's), and no listener is added to the table, so making
 * a new ButtonColumn for the same column on every refresh piles nothing up.
 */
public class ButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener {

    private final JTable table;
    private final Action action;
    private final JButton renderButton;
    private final JButton editButton;
    private Object editorValue;

    /**
     * accept: true for the positive action (green button), false for the negative one (grey).
     */
    public ButtonColumn(JTable table, Action action, int column, boolean accept) {
        this.table = table;
        this.action = action;
        Color top = accept ? new Color(200, 235, 190) : new Color(239, 239, 239);
        Color bottom = accept ? new Color(140, 200, 120) : new Color(202, 202, 202);
        renderButton = new GradientButton("", null, top, bottom, false);
        editButton = new GradientButton("", null, top, bottom, false);
        renderButton.setFont(new Font("Arial", Font.BOLD, 11));
        editButton.setFont(renderButton.getFont());
        editButton.addActionListener(this);
        TableColumn tc = table.getColumnModel().getColumn(table.convertColumnIndexToView(column));
        tc.setCellRenderer(this);
        tc.setCellEditor(this);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        renderButton.setText(value == null ? "" : value.toString());
        return renderButton;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        editorValue = value;
        editButton.setText(value == null ? "" : value.toString());
        return editButton;
    }

    @Override
    public Object getCellEditorValue() {
        return editorValue;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        int row = table.getEditingRow();
        if (row < 0) {
            return;
        }
        int modelRow = table.convertRowIndexToModel(row);
        fireEditingStopped();
        action.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, String.valueOf(modelRow)));
    }
}
