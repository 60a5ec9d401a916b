package ui;

import java.awt.Component;
import java.awt.Insets;

/**
 * The date picker's editor border: the round border with room for the text.
 */
public class CalendarFieldBorder extends RoundBorder {

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(2, 6, 2, 6);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.set(2, 6, 2, 6);
        return insets;
    }
}
