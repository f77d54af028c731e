/*
 * Entry point that ignores its arguments and hands control to App.run.
 */
package app;

import gui.App;

public final class Main {

    private Main() {
    }

    public static void main(final String[] args) {
        App.run();
    }
}
