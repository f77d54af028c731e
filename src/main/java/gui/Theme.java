/*
 * Shared palette and font factory for the Swing views: colors are parsed once from hex strings
 * into static constants, while each font method builds a new Font on every call.
 */
package gui;

import java.awt.Color;
import java.awt.Font;

final class Theme {

    /**
     * Prefixes group the colors by role: window and panel backgrounds, inactive, hover and active
     * button parts, toolbar on-state, status text, and good and danger states; some roles share a
     * value, such as SIDEBAR_BG and TOOLBAR_BG.
     */
    static final Color WIN_BG = Color.decode("#070E19");
    static final Color SIDEBAR_BG = Color.decode("#0B1424");
    static final Color CANVAS_BG = Color.decode("#09111F");
    static final Color CANVAS_PANEL = Color.decode("#121F35");
    static final Color BTN_ACTIVE_BG = Color.decode("#243D6B");
    static final Color BTN_ACTIVE_BDR = Color.decode("#5D8ECC");
    static final Color BTN_ACTIVE_TXT = Color.decode("#DDEFFF");
    static final Color BTN_INACTIVE_BG = Color.decode("#182B4D");
    static final Color BTN_INACTIVE_BDR = Color.decode("#345381");
    static final Color BTN_INACTIVE_TXT = Color.decode("#9CC4F2");
    static final Color BTN_HOVER_BG = Color.decode("#274C7D");
    static final Color PANEL_BG = Color.decode("#0E192A");
    static final Color PANEL_OUTER_BDR = Color.decode("#274369");
    static final Color PANEL_INNER_BDR = Color.decode("#1A3152");
    static final Color STATUS_BG = Color.decode("#070D17");
    static final Color STATUS_TXT = Color.decode("#496A92");
    static final Color STATUS_VAL = Color.decode("#99BFEA");
    static final Color HEADER_TXT = Color.decode("#A8CDF6");
    static final Color TOOLBAR_BG = Color.decode("#0B1424");
    static final Color TOOLBAR_ON_BG = Color.decode("#28598B");
    static final Color TOOLBAR_ON_BDR = Color.decode("#84C5FA");
    static final Color TOOLBAR_ON_TXT = Color.decode("#E2F4FF");
    static final Color LIST_SELECTED_BG = Color.decode("#243E6E");
    static final Color GOOD_BG = Color.decode("#123C18");
    static final Color GOOD_BDR = Color.decode("#2B852D");
    static final Color GOOD_TXT = Color.decode("#75E57B");
    static final Color DANGER_BG = Color.decode("#5A2020");
    static final Color DANGER_BDR = Color.decode("#813B33");
    static final Color DANGER_TXT = Color.decode("#FF8989");
    static final Color SELECT_YELLOW = Color.decode("#FFE76A");

    private Theme() {
    }

    /**
     * Each call returns a new bold 13-point font, the only size above 12 here.
     */
    static Font title() {
        return new Font("Segoe UI", Font.BOLD, 13);
    }

    /**
     * button and smallBold return identical bold 12-point fonts, so changing one leaves the other
     * as it is.
     */
    static Font button() {
        return new Font("Segoe UI", Font.BOLD, 12);
    }

    static Font smallBold() {
        return new Font("Segoe UI", Font.BOLD, 12);
    }

    static Font small() {
        return new Font("Segoe UI", Font.PLAIN, 12);
    }
}
