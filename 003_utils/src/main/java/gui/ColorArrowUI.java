/*
 * Combo box UI whose arrow button is drawn in the same greens and greys as the configuration
 * windows.
 */
package gui;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

/* combo box UI with an arrow button in the frame's colours */
class ColorArrowUI extends BasicComboBoxUI {

    /**
     * Static factory of the form Swing's UI lookup calls; each call gives a new instance.
     */
    public static ComboBoxUI createUI(JComponent c) {
        return new ColorArrowUI();
    }

    @Override
    protected JButton createArrowButton() {
        // Arguments are background, shadow, dark shadow and highlight of the arrow button.
        return new BasicArrowButton(SwingConstants.SOUTH, new Color(242, 245, 236),
                new Color(172, 168, 153), new Color(88, 99, 105), new Color(251, 251, 251));
    }
}
