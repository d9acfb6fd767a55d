/*
 * onKeyHeld records LEFT or RIGHT and wakes the thread. run waits for a held action, then calls
 * moveByAction after 250 ms and every 100 ms after that, for as long as the same action stays
 * held. Only one action is tracked, so holding the other direction replaces it. heldAction is read
 * and written only under the object's lock.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Repeats a held LEFT or RIGHT through the game's moveByAction, for devices without key repeat.
 */
public class KeyHandler implements Runnable {
    private static final int FIRST_DELAY = 250;
    private static final int REPEAT_DELAY = 100;
    private final TetrisBattle game;
    private int heldAction;

    public KeyHandler(final TetrisBattle game) {
        this.game = game;
    }

    public void start() {
        new Thread(this).start();
    }

    public synchronized void onKeyHeld(final int action) {
        if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            this.heldAction = action;
            this.notify();
        }
    }

    public synchronized void onKeyReleased(final int action) {
        // Releasing a key other than the held one changes nothing.
        if (action == this.heldAction) {
            this.heldAction = 0;
        }
    }

    public void run() {
        try {
            while (true) {
                int action;
                synchronized (this) {
                    while (this.heldAction == 0) {
                        this.wait();
                    }
                    action = this.heldAction;
                }
                // The press itself already moved once; repeats start after a longer pause.
                int delay = FIRST_DELAY;
                while (this.isHeld(action)) {
                    Thread.sleep(delay);
                    // Checked again after the sleep, so a release during the pause causes no extra
                    // move.
                    if (this.isHeld(action)) {
                        this.game.moveByAction(action);
                    }
                    delay = REPEAT_DELAY;
                }
            }
        } catch (InterruptedException ex) {
        }
    }

    private synchronized boolean isHeld(final int action) {
        return this.heldAction == action;
    }
}
