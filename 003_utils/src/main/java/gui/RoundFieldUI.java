/*
 * Makes a text field non-opaque and paints a rounded background under the normal text painting:
 * white when the field is enabled, light grey when it is disabled.
 */
package gui;

import java.awt.Graphics;

import javax.swing.plaf.basic.BasicTextFieldUI;

/* text field UI painting a white background with rounded corners */
class RoundFieldUI extends BasicTextFieldUI {

    @Override
    protected void installDefaults() {
        super.installDefaults();
        // With opacity off, the basic UI no longer fills the whole rectangle, which would cover
        // the rounded corners.
        getComponent().setOpaque(false);
    }

    @Override
    protected void paintSafely(Graphics g) {
        g.setColor(getComponent().isEnabled() ? java.awt.Color.WHITE : new java.awt.Color(242, 242, 242));
        // The background is filled before super.paintSafely, so the text and caret are drawn over
        // it.
        g.fillRoundRect(0, 0, getComponent().getWidth() - 1, getComponent().getHeight() - 1, 8, 8);
        super.paintSafely(g);
    }
}
