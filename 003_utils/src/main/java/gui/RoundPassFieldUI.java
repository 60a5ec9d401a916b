/*
 * Gives password fields the same non-opaque, rounded background, but always white, whether the
 * field is enabled or not.
 */
package gui;

import java.awt.Graphics;

import javax.swing.plaf.basic.BasicPasswordFieldUI;

/* password field UI painting a white background with rounded corners */
class RoundPassFieldUI extends BasicPasswordFieldUI {

    @Override
    protected void installDefaults() {
        super.installDefaults();
        getComponent().setOpaque(false);
    }

    @Override
    protected void paintSafely(Graphics g) {
        g.setColor(java.awt.Color.WHITE);
        // The background is filled before the echo characters and caret are painted on top by
        // super.paintSafely.
        g.fillRoundRect(0, 0, getComponent().getWidth() - 1, getComponent().getHeight() - 1, 8, 8);
        super.paintSafely(g);
    }
}
