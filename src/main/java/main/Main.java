/*
 * Runs the client's screens. startApp builds the TetrisBattle canvas, a game menu whose commands
 * go to the game, the Notifier and one room Form, then starts GameClient's reader thread and shows
 * the game. Each show method switches the Display and records the screen in currentScreen, and
 * refreshRoom reads it so that lines from the server redraw the room only while it is showing.
 * menu, currentScreen, notifier and roomMode are static, so other classes reach them without a
 * reference to this MIDlet.
 */
package main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseCanvas;
import unnamed.GameClient;
import unnamed.TetrisBattle;

/**
 * The MIDlet: starts the battle, connects to the server that the JAD property Game-Server names
 * and shows the game's screens.
 */
public class Main extends MIDlet implements CommandListener {
    /**
     * Indexed by a player's status, info[7]. Index 0 is blank, and a status outside 0..3 throws
     * when the user list is built.
     */
    private static final String[] STATUS_NAMES = {"", "就座", "准备", "游戏中"};
    public static int screenWidth;
    public static int screenHeight;
    public static List menu;
    /**
     * Takes the values "game", "gamemenu", "help", "room" and "confirm"; refreshRoom acts only on
     * "room".
     */
    public static String currentScreen = "game";
    public static Notifier notifier;
    /** What the room screen shows: 0 the user list, 1 the chat. */
    public static int roomMode;
    private Display display;
    private TetrisBattle game;
    private boolean visible;
    /**
     * One form serves both the user list and the chat. The send command is added for the chat and
     * removed again for the list.
     */
    private final Form room = new Form("");
    private final TextField chatField = new TextField("", "", 100, TextField.ANY);
    private final Command sendCommand = new Command("发送", Command.OK, 1);
    private Command yesCommand;
    private String confirmAction;

    protected void startApp() {
        this.visible = true;
        // startApp runs again after pauseApp; this guard keeps a resume from building a second
        // game and connection.
        if (this.game != null) {
            return;
        }
        this.display = Display.getDisplay(this);
        this.game = new TetrisBattle();
        screenWidth = this.game.canvasWidth;
        screenHeight = this.game.canvasHeight;
        menu = new List("游戏菜单", List.IMPLICIT);
        menu.setCommandListener(this.game);
        // Created before init and connect because draw reads notifier.text on every frame of the
        // game.
        notifier = new Notifier(this);
        this.room.addCommand(TetrisBattle.backCommand);
        this.room.setCommandListener(this);
        this.game.init(this);
        // Returns at once. The server's lines arrive later on the client's thread and call back
        // into the game and this MIDlet.
        GameClient.connect(this.getAppProperty("Game-Server"), this.game, this);
        this.showGame();
    }

    protected void pauseApp() {
        this.visible = false;
    }

    protected void destroyApp(final boolean unconditional) {
        if (GameClient.connected) {
            // With false, leave does not call notifyDestroyed, since the MIDlet is already being
            // destroyed.
            GameClient.leave(false);
        }
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Drawn last in every frame of the game: the notifier's message while it stands.
     */
    public void draw(final int w, final int h, final Graphics g) {
        if (notifier.text == null) {
            return;
        }
        if (System.currentTimeMillis() < notifier.until) {
            BaseCanvas.drawMessage(g, notifier.text, w / 2, h / 2);
        } else {
            // The first frame after the deadline drops the text, and clearPainted makes the game
            // repaint the area the box covered.
            notifier.text = null;
            this.game.clearPainted();
        }
    }

    /**
     * The game paints only what changed, so a game shown again redraws in full.
     */
    public void showGame() {
        this.game.clearPainted();
        currentScreen = "game";
        this.display.setCurrent(this.game);
    }

    public void goBack() {
        this.game.buildMenu();
        currentScreen = "gamemenu";
        this.display.setCurrent(menu);
    }

    public void showHelp() {
        final Form help = new Form("帮助");
        help.append("上: 旋转\n左/右: 移动\n下: 落到底\n#: 帮助\n* 或右软键: 游戏菜单\n");
        help.addCommand(TetrisBattle.backCommand);
        help.setCommandListener(this);
        currentScreen = "help";
        this.display.setCurrent(help);
    }

    /**
     * The players at the table with their level, points and status.
     */
    public void showUsers() {
        currentScreen = "room";
        this.room.setTitle("用户列表");
        this.room.removeCommand(this.sendCommand);
        this.room.deleteAll();
        // Runs for seats 1 and 2, and not at all until a place line has set roomId.
        for (int seat = 1; seat <= 2 && GameClient.roomId != null; ++seat) {
            final String[] record = (String[]) GameClient.dataStore.getRecord(Integer.parseInt(GameClient.roomId), seat);
            final String[] info = record == null ? null : (String[]) GameClient.playerInfo.get(record[0]);
            if (info != null) {
                // info[1] is the name, info[6] the level, info[2] the points and info[7] the
                // status, as GameClient fills them.
                this.room.append(info[1] + "  " + info[6] + "级  " + info[2] + "分  " + STATUS_NAMES[Integer.parseInt(info[7])] + "\n");
            }
        }
        this.display.setCurrent(this.room);
    }

    public void openChat() {
        currentScreen = "room";
        this.room.setTitle("聊天");
        this.room.addCommand(this.sendCommand);
        this.display.setCurrent(this.room);
    }

    /**
     * Fills the chat with the table's lines; the notices shown there count as read.
     */
    public void refreshChat() {
        this.room.deleteAll();
        for (int i = 0; i < GameClient.chatLines.size(); ++i) {
            this.room.append(GameClient.chatLines.elementAt(i) + "\n");
        }
        // The field goes last, so the item at size() - 1 is always the input field.
        this.room.append(this.chatField);
        GameClient.notices.removeAllElements();
    }

    /**
     * Brings the room screen up to date while it shows.
     */
    public void refreshRoom() {
        if (currentScreen.equals("room")) {
            if (roomMode == 0) {
                this.showUsers();
            } else {
                this.refreshChat();
            }
        }
    }

    public void showConfirm(final String title, final String text, final String yes, final String no, final String action, final boolean modal, final int timeout) {
        final Form confirm = new Form(title);
        confirm.append(text);
        // The command is made anew for each confirm, so only the latest confirm's yes can match in
        // commandAction.
        this.yesCommand = new Command(yes, Command.OK, 1);
        confirm.addCommand(this.yesCommand);
        confirm.addCommand(new Command(no, Command.BACK, 1));
        confirm.setCommandListener(this);
        this.confirmAction = action;
        currentScreen = "confirm";
        this.display.setCurrent(confirm);
    }

    /**
     * Send on the chat, yes on the confirm; every other command returns to the game.
     */
    public void commandAction(final Command c, final Displayable d) {
        if (c == this.sendCommand) {
            if (this.chatField.getString().length() > 0) {
                GameClient.sendChat(this.chatField.getString());
                this.chatField.setString("");
            }
        } else if (c == this.yesCommand && this.confirmAction.equals("leavegame")) {
            notifier.show("..正在退出游戏..");
            // The order matters: the message and game screen come first, then the request, then
            // the game loop stops.
            this.game.sendRequest(4, null);
            this.game.stopRunning();
        } else {
            this.game.commandAction(TetrisBattle.backCommand, d);
        }
    }
}
