/*
 * Custom-painted button with three looks: active, set by callers through setActive; hover, tracked
 * by a mouse listener; and inactive otherwise. Swing's own background and border painting is
 * switched off, so paintComponent draws a filled rounded box with a 2 px outline and then lets
 * JButton draw the label on top in the chosen color.
 */
package gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

class ToolButton extends JButton {

    /**
     * active outranks hover, so while active, hovering changes nothing that is painted.
     */
    private boolean active;
    private boolean hover;

    ToolButton(final String text) {
        super(text);
        this.setup();
        this.setFont(new Font("Segoe UI", Font.BOLD, 11));
        this.setMargin(new Insets(0, 7, 0, 7));
    }

    void setActive(final boolean active) {
        this.active = active;
        this.repaint();
    }

    private void setup() {
        this.setFocusPainted(false);
        this.setBorderPainted(false);
        this.setContentAreaFilled(false);
        this.setOpaque(false);
        this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.setForeground(Theme.BTN_INACTIVE_TXT);
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(final MouseEvent event) {
                ToolButton.this.hover = true;
                ToolButton.this.repaint();
            }

            @Override
            public void mouseExited(final MouseEvent event) {
                ToolButton.this.hover = false;
                ToolButton.this.repaint();
            }
        });
    }

    @Override
    protected void paintComponent(final Graphics graphics) {
        Graphics2D g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Colors are picked active first, then hover, then inactive; being disabled then overrides
        // all three, and being pressed overrides only the fill, so a pressed active button keeps
        // its active border and text.
        Color fill = this.active ? Theme.TOOLBAR_ON_BG : this.hover ? Theme.BTN_HOVER_BG : Theme.BTN_INACTIVE_BG;
        Color border = this.active ? Theme.TOOLBAR_ON_BDR : this.hover ? Theme.BTN_ACTIVE_BDR : Theme.BTN_INACTIVE_BDR;
        Color textColor = this.active ? Theme.TOOLBAR_ON_TXT : this.hover ? Theme.BTN_ACTIVE_TXT : Theme.BTN_INACTIVE_TXT;

        if (!this.isEnabled()) {
            fill = Theme.STATUS_BG;
            border = Theme.PANEL_OUTER_BDR;
            textColor = Theme.STATUS_TXT;
        }
        if (this.getModel().isPressed()) {
            fill = Theme.STATUS_BG;
        }

        g2.setColor(fill);
        g2.fillRoundRect(0, 0, this.getWidth() - 1, this.getHeight() - 1, 10, 10);
        g2.setStroke(new BasicStroke(2f));
        g2.setColor(border);
        // The outline is inset 1 px and drawn 2 px smaller than the fill, so the 2 px stroke,
        // centered on its path, stays inside the component.
        g2.drawRoundRect(1, 1, this.getWidth() - 3, this.getHeight() - 3, 10, 10);
        g2.dispose();

        // Foreground is set before super.paintComponent because that call draws the label in the
        // current foreground color.
        this.setForeground(textColor);
        super.paintComponent(graphics);
    }
}
