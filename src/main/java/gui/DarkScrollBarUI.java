/*
 * Scroll bar look with no arrow buttons, a flat track and a rounded thumb, taking both colors from
 * Theme.
 */
package gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicScrollBarUI;

final class DarkScrollBarUI extends BasicScrollBarUI {

    @Override
    protected void configureScrollBarColors() {
        this.thumbColor = Theme.PANEL_OUTER_BDR;
        this.trackColor = Theme.STATUS_BG;
    }

    @Override
    protected JButton createDecreaseButton(final int orientation) {
        return this.zeroButton();
    }

    @Override
    protected JButton createIncreaseButton(final int orientation) {
        return this.zeroButton();
    }

    /**
     * Both arrow buttons come from here, sized zero for preferred, minimum and maximum size, so
     * layout gives them no room and the track spans the whole bar.
     */
    private JButton zeroButton() {
        JButton button = new JButton();
        button.setPreferredSize(new Dimension(0, 0));
        button.setMinimumSize(new Dimension(0, 0));
        button.setMaximumSize(new Dimension(0, 0));
        return button;
    }

    @Override
    protected void paintThumb(final Graphics graphics, final JComponent component, final Rectangle bounds) {
        // Draws on a copy of the Graphics so the color change does not carry over; paintTrack sets
        // the color on the passed Graphics directly.
        Graphics2D g2 = (Graphics2D) graphics.create();
        g2.setColor(Theme.PANEL_OUTER_BDR);
        // Insets the thumb 2 px on each side but keeps each side at least 4 px, so a 6 px wide
        // bounds gives max(4, 2) = 4; the 8, 8 arguments round the corners.
        g2.fillRoundRect(bounds.x + 2, bounds.y + 2, Math.max(4, bounds.width - 4), Math.max(4, bounds.height - 4), 8, 8);
        g2.dispose();
    }

    @Override
    protected void paintTrack(final Graphics graphics, final JComponent component, final Rectangle bounds) {
        graphics.setColor(Theme.STATUS_BG);
        graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }
}
