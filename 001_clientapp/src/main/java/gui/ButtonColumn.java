package gui;

import javax.swing.Action;
import javax.swing.JTable;

public class ButtonColumn {

    public ButtonColumn(JTable table, Action action, int column, boolean add) {
    }
}
