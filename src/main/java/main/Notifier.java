/*
 * Holds the text and deadline that Main.draw reads on each frame; show sets both and brings the
 * game screen forward so the message is seen.
 */
package main;

/**
 * A short message that Main.draw shows over the game.
 */
public class Notifier {
    private static final long DURATION = 2000L;
    private final Main app;
    String text;
    long until;

    Notifier(final Main app) {
        this.app = app;
    }

    /**
     * Shows text over the game for two seconds.
     */
    public void show(final String text) {
        this.text = text;
        this.until = System.currentTimeMillis() + DURATION;
        this.app.showGame();
    }
}
