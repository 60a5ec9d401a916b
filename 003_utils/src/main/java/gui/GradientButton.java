/*
 * Button that paints its own rounded vertical gradient and swaps the two colours while pressed.
 */
package gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.JButton;

/* button painted with a vertical gradient from start to end colour */
class GradientButton extends JButton {

    private final Color start;
    private final Color end;

    GradientButton(String text, Icon icon, Color start, Color end) {
        super(text, icon);
        this.start = start;
        this.end = end;
        // Stops the look and feel filling the background over the gradient.
        setContentAreaFilled(false);
        setFocusPainted(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Works on a copy so the paint set here does not leak into the text drawn by super.
        Graphics2D g2 = (Graphics2D) g.create();
        boolean pressed = getModel().isPressed();
        // While pressed the gradient runs from end to start, which makes the button look pushed
        // in.
        g2.setPaint(new GradientPaint(0, 0, pressed ? end : start, 0, getHeight(), pressed ? start : end));
        // Corner arcs of 8 pixels.
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
        g2.dispose();
        // Called last so text and icon are drawn on top of the gradient.
        super.paintComponent(g);
    }
}
