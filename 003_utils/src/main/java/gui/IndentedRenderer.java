/*
 * List renderer that pads each cell by 5 pixels left and right and, when built with langIcons,
 * puts the picture at the same index of ConfigurationFrame.langpics on the row.
 */
package gui;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/* list cell renderer with a left indent; with langIcons the row's language picture (ConfigurationFrame.langpics) is shown */
class IndentedRenderer extends DefaultListCellRenderer {

    private final boolean langIcons;

    IndentedRenderer(boolean langIcons) {
        this.langIcons = langIcons;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        // DefaultListCellRenderer returns itself, a JLabel, so the cast holds.
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        label.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 5));
        // Index is -1 for a cell drawn outside the list rows; rows beyond the picture array get no
        // icon, and pictures are matched to rows by position only.
        if (langIcons && index >= 0 && ConfigurationFrame.langpics != null && index < ConfigurationFrame.langpics.length) {
            label.setIcon(ConfigurationFrame.langpics[index]);
        }
        return label;
    }
}
