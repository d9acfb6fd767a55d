/*
 * The game implements this interface. GameClient.receive maps a place line to startRunning and
 * then reset, "start" to startMatch, chat and notices to onMessage, and other numbered lines to
 * handleMessage.
 */
package unnamed;

import javax.microedition.lcdui.CommandListener;

/**
 * The calls that GameClient and Main make on the game; as a CommandListener it handles the game
 * menu's commands.
 */
public interface Listener extends CommandListener {
    void startRunning();

    void reset();

    void startMatch();

    void handleMessage(int msgType, String data);

    void onMessage(String msg, boolean isSystem);

    void buildMenu();

    void stop();
}
