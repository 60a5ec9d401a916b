/*
 * Draws a one-pixel, anti-aliased, rounded grey outline around a component and reserves a
 * two-pixel inset on every side for it.
 */
package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/* thin border with rounded corners used by fields, combo boxes and buttons */
class RoundBorder extends AbstractBorder {

    Color color = new Color(172, 168, 153);

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Painting on a copy keeps the anti-aliasing hint and the colour out of the component's
        // own later painting. dispose then releases the copy.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        // width-1 and height-1 keep the right and bottom edges inside the component. 8 and 8 are
        // the corner arc sizes.
        g2.drawRoundRect(x, y, width - 1, height - 1, 8, 8);
        g2.dispose();
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(2, 2, 2, 2);
    }
}
