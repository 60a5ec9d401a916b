/*
 * Date-picker look that supplies a CalendarButton as the popup trigger and restyles the editor
 * field. The field gets a white background, centred grey 13-point Arial text, RoundFieldUI and
 * CalendarFieldBorder.
 */
package ui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.plaf.basic.BasicDatePickerUI;

public class MyDatePickerUI extends BasicDatePickerUI {
    
    protected JButton createPopupButton() {
        return new CalendarButton();
    }

    @Override
    protected JFormattedTextField createEditor() {
        JFormattedTextField editor = super.createEditor();
        editor.setBackground(Color.WHITE);
        editor.setUI(new RoundFieldUI(true));
        editor.setBorder(new CalendarFieldBorder());
        editor.setFont(new Font("Arial", Font.PLAIN, 13));
        editor.setForeground(new Color(112, 112, 112));
        editor.setHorizontalAlignment(SwingConstants.CENTER);
        return editor;
    }

    @Override
    public int getBaseline(int width, int height) {
        // Reports the baseline one pixel lower than the parent's value; a parent result of -1
        // comes back as 0.
        int baseline = super.getBaseline(width, height);
        return baseline + 1;
    }
}
