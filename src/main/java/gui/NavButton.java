/*
 * Full-width navigation button that shows its label upper-cased with letter spacing, stands 36 px
 * tall and starts in the given active state.
 */
package gui;

import java.awt.Dimension;

import javax.swing.SwingConstants;

final class NavButton extends ToolButton {

    NavButton(final String text, final boolean active) {
        super(NavButton.spaced(text));
        this.setHorizontalAlignment(SwingConstants.CENTER);
        this.setPreferredSize(new Dimension(1, 36));
        this.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        this.setActive(active);
    }

    /**
     * Upper-cases the text, puts one space between neighbouring letters and turns each space into
     * two, so "Go on" gives G, space, O, two spaces, O, space, N.
     */
    private static String spaced(final String text) {
        String upper = text.toUpperCase();
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < upper.length(); index++) {
            char character = upper.charAt(index);
            builder.append(character == ' ' ? "  " : Character.valueOf(character));
            if (index + 1 < upper.length() && character != ' ' && upper.charAt(index + 1) != ' ') {
                builder.append(' ');
            }
        }
        return builder.toString();
    }
}
