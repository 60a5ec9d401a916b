package ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTextFieldUI;

/**
 * A text field whose background is painted as a rounded rectangle (when round is true), so the
 * corners outside a round border stay transparent.
 */
public class RoundFieldUI extends BasicTextFieldUI {

    private final boolean round;

    public RoundFieldUI(boolean round) {
        this.round = round;
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        c.setOpaque(!round);
    }

    @Override
    protected void paintSafely(Graphics g) {
        JComponent c = getComponent();
        if (round) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(c.getBackground());
            g2.fillRoundRect(0, 0, c.getWidth() - 1, c.getHeight() - 1, 8, 8);
            g2.dispose();
        }
        super.paintSafely(g);
    }
}
