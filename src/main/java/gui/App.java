package gui;

/** SKELETON: to be written (issue 7). */
public final class App {

    private App() {
    }

    public static void run() {
        throw new UnsupportedOperationException("TODO");
    }
}
