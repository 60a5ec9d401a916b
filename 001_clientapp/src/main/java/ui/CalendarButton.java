package ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * The date picker's pop-up button: a small flat button with a drawn calendar sign.
 */
public class CalendarButton extends JButton {

    public CalendarButton() {
        setPreferredSize(new Dimension(26, 22));
        setContentAreaFilled(false);
        setFocusPainted(false);
        setBorder(BorderFactory.createEmptyBorder());
        setBackground(new Color(239, 239, 239));
    }

    @Override
    protected void paintComponent(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(getModel().isPressed() ? new Color(202, 202, 202) : getBackground());
        g.fillRect(0, 0, w, h);
        int x = (w - 14) / 2, y = (h - 12) / 2;
        g.setColor(new Color(17, 79, 143));
        g.fillRect(x, y, 14, 3);
        g.setColor(new Color(112, 112, 112));
        g.drawRect(x, y, 13, 11);
        super.paintComponent(g);
    }
}
