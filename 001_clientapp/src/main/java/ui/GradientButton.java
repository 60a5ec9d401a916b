package ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button filled with a vertical gradient from top to bottom colour (reversed while pressed);
 * rounded corners when round is true.
 */
public class GradientButton extends JButton {

    private final Color top;
    private final Color bottom;
    private final boolean round;

    public GradientButton(String text, Icon icon, Color top, Color bottom, boolean round) {
        super(text, icon);
        this.top = top;
        this.bottom = bottom;
        this.round = round;
        setContentAreaFilled(false);
        setFocusPainted(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        boolean pressed = getModel().isPressed();
        g2.setPaint(new GradientPaint(0, 0, pressed ? bottom : top, 0, getHeight(), pressed ? top : bottom));
        if (round) {
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
        } else {
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
        g2.dispose();
        super.paintComponent(g);
    }
}
