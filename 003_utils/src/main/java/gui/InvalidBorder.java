package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;

/* red rounded border that marks invalid input; combo = true for combo boxes (no inner padding is added there) */
class InvalidBorder extends RoundBorder {

    private final boolean combo;

    InvalidBorder() {
        this(false);
    }

    InvalidBorder(boolean combo) {
        this.combo = combo;
        color = new Color(255, 0, 0);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return combo ? new Insets(1, 1, 1, 1) : super.getBorderInsets(c);
    }
}
