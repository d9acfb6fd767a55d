/*
 * Runs a two-player falling-block match on a fixed 176x208 canvas. The game thread moves the
 * player's piece down on a timer, clears lines and turns them into attacks for the other player,
 * while handleMessage applies incoming garbage rows, opponent board snapshots, loss notices and
 * score and statistics updates. Progress is held in the static state code: -1 waits for init data,
 * -2 waits for the other player after ready, 1 is a round in play, 3 shows the round result and 0
 * shows both players' summary. Outgoing work goes through sendRequest, which queues a timer task
 * whose result comes back through onResponse, where the real sends happen. init must run first
 * because it stores the app and starts the worker threads.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import main.Main;

/**
 * 俄罗斯方块对战
 */
public class TetrisBattle extends BaseCanvas implements Runnable, Callback, Listener {
    /**
     * Set by restart and cleared by onResume; isPlaying needs it false, while isFinished treats it
     * as finished.
     */
    public static boolean ended = false;
    private static Thread gameThread;
    /**
     * Milliseconds per gravity step; 300 after a reset and lowered by 10 per speed level in run.
     */
    private static int frameDelay;
    /**
     * Shared by the key handlers, the game thread and paint, and used as the monitor for every
     * piece move so a move and a redraw never interleave.
     */
    private static final Board board;
    public static boolean ready;
    /**
     * Last value painted for each own-field cell, indexed [row][column]; -1 marks a cell as
     * unknown, so paint redraws it on the next pass.
     */
    public static final byte[][] drawnCells;
    public static final byte[][] drawnOpponentCells;
    /**
     * False forces paint to do a full redraw: background, avatars and every cached cell.
     */
    public static boolean painted;
    public static boolean[][] previewGrid;
    public static int speed;
    private final KeyHandler keyHandler;
    /**
     * Round outcome per seat index (0 or 1), read by the result and summary screens.
     */
    public static final boolean[] wins;
    /**
     * Rounds won per seat; raised locally on a loss and overwritten by 2010 messages.
     */
    public static final int[] scores;
    public static final int[] drops;
    public static final int[] clears;
    /**
     * Maps a menu position to an action code: 0 start, 1 user list, 2 chat, 3 leave; filled by
     * buildMenu.
     */
    public static final byte[] menuActions;
    public static Main app;
    public static Command backCommand;
    public static Command selectCommand;
    private static boolean stopped;
    /**
     * The single timer that all sendRequest tasks are queued on, so requests run one after
     * another.
     */
    private static final Timer requestTimer;
    /**
     * Guards paint against resetGame, so a frame never draws a half-cleared board or cache.
     */
    public static final Object lock;
    /**
     * Makes the garbage rows; also used as the monitor in onResponse, so response handling is
     * serialized.
     */
    public static final Random random;
    /**
     * Lines cleared by the last lock; sent to the peer by request 1 and then reset to zero.
     */
    public static int pendingAttack;
    /**
     * True makes myIndex the player's own seat; false swaps the two seats on the summary and field
     * views.
     */
    public static boolean playerOrder;
    public static int myIndex;
    public static int otherIndex;
    public static int state;
    /**
     * Time of the last state send; run compares against it to send a state every ten seconds at
     * most.
     */
    public static long lastPingTime;
    /**
     * Loop flag for run; startRunning sets it and stopRunning clears it.
     */
    public boolean running;
    public int canvasWidth;
    public int canvasHeight;

    public void setFrameDelay(final int delay) {
        frameDelay = delay;
    }

    /**
     * Switches the board's block type and zeroes its pieceTicks counter, so the new type starts
     * from a fresh count.
     */
    public void setBlockType(final int blockType) {
        board.blockType = blockType;
        board.pieceTicks = 0;
    }

    /**
     * A server state is accepted only while no round is active (-1, -2, 3 or 0). A 2010 message
     * arriving in state 1 therefore leaves the round untouched. A non-numeric string throws
     * NumberFormatException.
     */
    public void setState(final String s) {
        if (state == -1 || state == -2 || state == 3 || state == 0) {
            state = Integer.parseInt(s);
        }
    }

    /**
     * Moves from any waiting or result state to the summary state 0. It has no effect during play.
     */
    public void markReady() {
        if (state == -1 || state == -2 || state == 3) {
            state = 0;
        }
    }

    /**
     * Draws one frame under lock. It repaints only the cells whose board value differs from the
     * drawn caches, plus scores and piece previews. On a full redraw it first resets the caches,
     * so every cell counts as changed.
     */
    public void paint(final Graphics g) {
        // Nothing is drawn while the app is hidden, the client is disconnected or the loop is not
        // running.
        if (!app.isVisible() || this.isInactive()) {
            return;
        }
        synchronized (TetrisBattle.lock) {
            try {
                if (!TetrisBattle.painted) {
                    // A full redraw paints background sprite 800 and resets both caches to -1, so
                    // the cell loops below redraw all 200 cells of each field.
                    SpriteDrawer.draw(g, 800, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
                    for (int cx = 0; cx < 10; ++cx) {
                        for (int ry = 0; ry < 20; ++ry) {
                            TetrisBattle.drawnCells[ry][cx] = -1;
                            TetrisBattle.drawnOpponentCells[ry][cx] = -1;
                        }
                    }
                    String[] pInfo = null;
                    String[] oInfo = null;
                    // Room records 1 and 2 are the two seats. The first field is the key into
                    // playerInfo, and field 11 plus one picks the avatar frame, with frame 1 as
                    // the default.
                    final String[] room1 = (String[]) GameClient.dataStore.getRecord(Integer.parseInt(GameClient.roomId), 1);
                    final String[] room2 = (String[]) GameClient.dataStore.getRecord(Integer.parseInt(GameClient.roomId), 2);
                    if (room1 != null) {
                        pInfo = (String[]) GameClient.playerInfo.get(room1[0]);
                        if (pInfo != null) {
                            SpriteDrawer.draw(g, 11, Integer.parseInt(pInfo[11]) + 1, 8, 9, Graphics.TOP | Graphics.LEFT);
                        } else {
                            SpriteDrawer.draw(g, 11, 1, 8, 9, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (room2 != null) {
                        oInfo = (String[]) GameClient.playerInfo.get(room2[0]);
                        if (oInfo != null) {
                            SpriteDrawer.draw(g, 11, Integer.parseInt(oInfo[11]) + 1, 98, 9, Graphics.TOP | Graphics.LEFT);
                        } else {
                            SpriteDrawer.draw(g, 11, 1, 98, 9, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                // The fields are drawn in every state except 0, 3 and -1. The -2 wait message is
                // drawn on top of them further down.
                if (TetrisBattle.state != 0) {
                    if (TetrisBattle.state != 3) {
                        if (TetrisBattle.state != -1) {
                            g.setColor(0, 0, 0);
                            synchronized (TetrisBattle.board) {
                                // The board grids use 1-based rows 1..20 and columns 1..10, while
                                // the caches are 0-based. For example, column 1 and row 1 map to
                                // cache [0][0] and screen point (8, 50).
                                for (int cx2 = 1; cx2 <= 10; ++cx2) {
                                    for (int ry2 = 1; ry2 <= 20; ++ry2) {
                                        if (TetrisBattle.drawnCells[ry2 - 1][cx2 - 1] != TetrisBattle.board.grids[TetrisBattle.myIndex][ry2][cx2]) {
                                            // An empty cell (-1) is erased by clipping to its 7x7
                                            // square and redrawing the background, then restoring
                                            // the full-screen clip. A filled cell draws frame
                                            // value+1 of block sprite 809.
                                            if (TetrisBattle.board.grids[TetrisBattle.myIndex][ry2][cx2] == -1) {
                                                g.setClip(cx2 * 7 + 1, ry2 * 7 + 43, 7, 7);
                                                SpriteDrawer.draw(g, 800, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
                                                g.setClip(0, 0, 176, 208);
                                            } else {
                                                SpriteDrawer.draw(g, 809, 1 + TetrisBattle.board.grids[TetrisBattle.myIndex][ry2][cx2], cx2 * 7 + 1, ry2 * 7 + 43, Graphics.TOP | Graphics.LEFT);
                                            }
                                            TetrisBattle.drawnCells[ry2 - 1][cx2 - 1] = TetrisBattle.board.grids[TetrisBattle.myIndex][ry2][cx2];
                                        }
                                        if (TetrisBattle.drawnOpponentCells[ry2 - 1][cx2 - 1] != TetrisBattle.board.grids[TetrisBattle.otherIndex][ry2][cx2]) {
                                            if (TetrisBattle.board.grids[TetrisBattle.otherIndex][ry2][cx2] == -1) {
                                                // The opponent's field uses the same layout shifted
                                                // 90 pixels right, so column 1 starts at x 98.
                                                g.setClip(cx2 * 7 + 91, ry2 * 7 + 43, 7, 7);
                                                SpriteDrawer.draw(g, 800, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
                                                g.setClip(0, 0, 176, 208);
                                            } else {
                                                SpriteDrawer.draw(g, 809, 1 + TetrisBattle.board.grids[TetrisBattle.otherIndex][ry2][cx2], cx2 * 7 + 91, ry2 * 7 + 43, Graphics.TOP | Graphics.LEFT);
                                            }
                                            TetrisBattle.drawnOpponentCells[ry2 - 1][cx2 - 1] = TetrisBattle.board.grids[TetrisBattle.otherIndex][ry2][cx2];
                                        }
                                    }
                                }
                            }
                            // Scores are drawn digit by digit, right-aligned so the last digit
                            // ends at x 95. For "12", the '1' is at x 81 and the '2' at x 88,
                            // using digit sprite frame digit+1.
                            final String str1 = Integer.toString(TetrisBattle.scores[TetrisBattle.board.ownIndex]);
                            final String str2 = Integer.toString(TetrisBattle.scores[TetrisBattle.board.opponentIndex]);
                            if (str1 != null && !str1.equals("")) {
                                for (int i = 0; i < str1.length(); ++i) {
                                    SpriteDrawer.draw(g, 819, str1.charAt(i) - '0' + 1, 95 - (str1.length() - i) * 7, 64, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            if (str2 != null && !str2.equals("")) {
                                for (int j = 0; j < str2.length(); ++j) {
                                    SpriteDrawer.draw(g, 819, str2.charAt(j) - '0' + 1, 95 - (str2.length() - j) * 7, 144, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            // The current piece's 4x4 grid goes in the 25x25 box at (47, 9), which
                            // is erased first. Its cells are 6 pixels apart and indexed [x][y].
                            TetrisBattle.previewGrid = TetrisBattle.board.getPieceGrid();
                            g.setClip(47, 9, 25, 25);
                            SpriteDrawer.draw(g, 800, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, 176, 208);
                            for (int x1 = 0; x1 < 4; ++x1) {
                                for (int y1 = 0; y1 < 4; ++y1) {
                                    if (TetrisBattle.previewGrid[x1][y1]) {
                                        SpriteDrawer.draw(g, 801, -1, x1 * 6 + 47, y1 * 6 + 9, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                            TetrisBattle.previewGrid = null;
                            // The next piece uses the same drawing in the box at (137, 9).
                            TetrisBattle.previewGrid = TetrisBattle.board.getNextGrid();
                            g.setClip(137, 9, 25, 25);
                            SpriteDrawer.draw(g, 800, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, 176, 208);
                            for (int x2 = 0; x2 < 4; ++x2) {
                                for (int y2 = 0; y2 < 4; ++y2) {
                                    if (TetrisBattle.previewGrid[x2][y2]) {
                                        SpriteDrawer.draw(g, 801, -1, x2 * 6 + 137, y2 * 6 + 9, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                            TetrisBattle.previewGrid = null;
                        } else {
                            BaseCanvas.drawMessage(g, "..\u8bf7\u7a0d\u5019..", Main.screenWidth / 2, Main.screenHeight / 2);
                        }
                    } else {
                        BaseCanvas.drawBackground(g, Main.screenWidth, Main.screenHeight);
                        // The result screen reads both seat records. In mode 6 it names the winner
                        // by the record's first field; otherwise it shows a personal win or loss
                        // message.
                        final String[] self = (String[]) GameClient.dataStore.getRecord(Integer.parseInt(GameClient.roomId), TetrisBattle.board.ownIndex + 1);
                        final String[] winner = (String[]) GameClient.dataStore.getRecord(Integer.parseInt(GameClient.roomId), TetrisBattle.board.opponentIndex + 1);
                        if (TetrisBattle.wins[TetrisBattle.board.ownIndex]) {
                            if (GameClient.mode == 6) {
                                g.drawString(new StringBuffer().append(self[0]).append(" \u8d62\u4e86\uff01").toString(), Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                g.drawString("\u606d\u559c\uff01\u4f60\u8d62\u4e86\uff01", Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
                            }
                        } else if (GameClient.mode == 6) {
                            g.drawString(new StringBuffer().append(winner[0]).append(" \u8d62\u4e86\uff01").toString(), Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            g.drawString("\u62b1\u6b49\uff01\u4f60\u8f93\u4e86\uff01", Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
                if (TetrisBattle.state == -2) {
                    BaseCanvas.drawMessage(g, "..\u7b49\u5f85\u5bf9\u65b9\u5f00\u59cb..", Main.screenWidth / 2, Main.screenHeight / 2);
                }
                if (TetrisBattle.state == 0) {
                    BaseCanvas.drawBackground(g, Main.screenWidth, Main.screenHeight);
                    // The win marker is shown only once at least one round has been scored. It
                    // sits beside the upper row when myIndex won, otherwise beside the lower row.
                    if (TetrisBattle.scores[TetrisBattle.board.ownIndex] + TetrisBattle.scores[TetrisBattle.board.opponentIndex] != 0) {
                        g.setColor(255, 0, 0);
                        if (TetrisBattle.wins[TetrisBattle.myIndex]) {
                            g.drawString("\u80dc", 30, 50, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawString("\u80dc", 30, 135, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    String[] myInfo = null;
                    String[] otherInfo = null;
                    // Room records are looked up by myIndex and otherIndex, so the upper row
                    // follows playerOrder. Missing records leave the info null and fall back to
                    // default text, "0" values and avatar frame 1.
                    if (GameClient.dataStore != null) {
                        final String[] meRecord = (String[]) GameClient.dataStore.getRecord(Integer.parseInt(GameClient.roomId), TetrisBattle.myIndex + 1);
                        final String[] otherRecord = (String[]) GameClient.dataStore.getRecord(Integer.parseInt(GameClient.roomId), TetrisBattle.otherIndex + 1);
                        myInfo = (meRecord == null) ? null : (String[]) GameClient.playerInfo.get(meRecord[0]);
                        otherInfo = (otherRecord == null) ? null : (String[]) GameClient.playerInfo.get(otherRecord[0]);
                    }
                    g.setColor(0, 0, 0);
                    // A player whose info field 7 equals "5" is listed in grey instead of black.
                    if (myInfo != null && myInfo[7].equals("5")) {
                        g.setColor(128, 128, 128);
                    }
                    if (myInfo != null) {
                        SpriteDrawer.draw(g, 11, Integer.parseInt(myInfo[11]) + 1, 23, 23, Graphics.TOP | Graphics.LEFT);
                    } else {
                        SpriteDrawer.draw(g, 11, 1, 23, 23, Graphics.TOP | Graphics.LEFT);
                    }
                    g.drawString((myInfo == null) ? "\u672a\u77e5" : myInfo[1], 50, 23, Graphics.TOP | Graphics.LEFT);
                    g.drawString(new StringBuffer().append((myInfo == null) ? "0" : myInfo[6]).append("\u7ea7").toString(), 50, 43, Graphics.TOP | Graphics.LEFT);
                    g.drawString(new StringBuffer().append((myInfo == null) ? "0" : myInfo[2]).append("\u5206").toString(), 86, 43, Graphics.TOP | Graphics.LEFT);
                    g.drawString(new StringBuffer().append("\u80dc:").append(TetrisBattle.scores[TetrisBattle.myIndex]).toString(), 50, 63, Graphics.TOP | Graphics.LEFT);
                    g.drawString(new StringBuffer().append("\u4e0b\u843d:").append(TetrisBattle.drops[TetrisBattle.myIndex]).toString(), 86, 63, Graphics.TOP | Graphics.LEFT);
                    g.drawString(new StringBuffer().append("\u6d88:").append(TetrisBattle.clears[TetrisBattle.myIndex]).toString(), 50, 83, Graphics.TOP | Graphics.LEFT);
                    g.drawString(new StringBuffer().append("\u80dc\u7387:").append((myInfo == null) ? "0" : new StringBuffer().append(myInfo[5]).append("%").toString()).toString(), 86, 83, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0, 0, 0);
                    if (otherInfo != null && otherInfo[7].equals("5")) {
                        g.setColor(128, 128, 128);
                    }
                    if (otherInfo != null) {
                        SpriteDrawer.draw(g, 11, Integer.parseInt(otherInfo[11]) + 1, 23, 108, Graphics.TOP | Graphics.LEFT);
                    } else {
                        SpriteDrawer.draw(g, 11, 1, 23, 108, Graphics.TOP | Graphics.LEFT);
                    }
                    g.drawString((otherInfo == null) ? "\u672a\u77e5" : otherInfo[1], 50, 108, Graphics.TOP | Graphics.LEFT);
                    g.drawString(new StringBuffer().append((otherInfo == null) ? "0" : otherInfo[6]).append("\u7ea7").toString(), 50, 128, Graphics.TOP | Graphics.LEFT);
                    g.drawString(new StringBuffer().append((otherInfo == null) ? "0" : otherInfo[2]).append("\u5206").toString(), 86, 128, Graphics.TOP | Graphics.LEFT);
                    g.drawString(new StringBuffer().append("\u80dc:").append(TetrisBattle.scores[TetrisBattle.otherIndex]).toString(), 50, 148, Graphics.TOP | Graphics.LEFT);
                    g.drawString(new StringBuffer().append("\u4e0b\u843d:").append(TetrisBattle.drops[TetrisBattle.otherIndex]).toString(), 86, 148, Graphics.TOP | Graphics.LEFT);
                    g.drawString(new StringBuffer().append("\u6d88:").append(TetrisBattle.clears[TetrisBattle.otherIndex]).toString(), 50, 168, Graphics.TOP | Graphics.LEFT);
                    g.drawString(new StringBuffer().append("\u80dc\u7387:").append((otherInfo == null) ? "0" : new StringBuffer().append(otherInfo[5]).append("%").toString()).toString(), 86, 168, Graphics.TOP | Graphics.LEFT);
                }
                // An indicator icon is drawn in the bottom-left corner while notices are queued.
                if (GameClient.notices.size() > 0) {
                    SpriteDrawer.draw(g, 210, -1, 3, Main.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
                }
                // The app then draws its own overlay on top of this frame.
                TetrisBattle.app.draw(this.canvasWidth, this.canvasHeight, g);
                if (!TetrisBattle.painted) {
                    TetrisBattle.painted = true;
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Help and back keys work in every state. Piece control applies only outside mode 6 and only
     * in state 1. Each handled move repaints at once, so the field shows it before the next key
     * event.
     */
    protected void keyPressed(final int keyCode) {
        if (keyCode == KEY_POUND) {
            TetrisBattle.app.showHelp();
        }
        if (keyCode == KEY_STAR || keyCode == -7) {
            TetrisBattle.app.goBack();
        }
        if (GameClient.mode != 6) {
            if (TetrisBattle.state != 1) {
                return;
            }
            synchronized (TetrisBattle.board) {
                switch (this.getGameAction(keyCode)) {
                    case UP: {
                        if (TetrisBattle.board.canRotate()) {
                            TetrisBattle.board.rotate();
                            break;
                        }
                        break;
                    }
                    case LEFT: {
                        if (TetrisBattle.board.canMove(-1, 0)) {
                            TetrisBattle.board.move(-1, 0);
                            break;
                        }
                        break;
                    }
                    case RIGHT: {
                        if (TetrisBattle.board.canMove(1, 0)) {
                            TetrisBattle.board.move(1, 0);
                            break;
                        }
                        break;
                    }
                    case DOWN: {
                        // A hard drop: the piece keeps moving down one row until canMove reports
                        // it is blocked. Locking is still left to the game thread's next step.
                        while (TetrisBattle.board.canMove(0, 1)) {
                            TetrisBattle.board.move(0, 1);
                        }
                        break;
                    }
                }
            }
            this.repaint();
            this.serviceRepaints();
            // On devices without repeat events, KeyHandler is told which action is held and does
            // its own repeating. keyReleased tells it to stop.
            if (!this.hasRepeatEvents()) {
                this.keyHandler.onKeyHeld(this.getGameAction(keyCode));
            }
        }
    }

    protected void keyReleased(final int keyCode) {
        if (!this.hasRepeatEvents()) {
            this.keyHandler.onKeyReleased(this.getGameAction(keyCode));
        }
    }

    /**
     * With platform repeat events, a held key moves the piece through moveByAction, which handles
     * only left and right.
     */
    protected void keyRepeated(final int keyCode) {
        if (this.hasRepeatEvents()) {
            this.moveByAction(this.getGameAction(keyCode));
        }
    }

    /**
     * The two commands are static but are created again for each new instance.
     */
    public TetrisBattle() {
        this.keyHandler = new KeyHandler(this);
        this.running = false;
        this.canvasWidth = 176;
        this.canvasHeight = 208;
        backCommand = new Command("\u8fd4\u56de", Command.BACK, 2);
        selectCommand = new Command("\u9009\u5b9a", Command.SCREEN, 1);
    }

    /**
     * Builds random garbage rows; a row that came out completely filled is rolled again.
     */
    public byte[] generateBoard(final int rows) {
        // Garbage is returned row by row, 10 bytes per row. With rows = 2, the second row is
        // stored at indices 10 to 19.
        final byte[] cells = new byte[rows * 10];
        for (int ry = 0; ry < rows; ++ry) {
            boolean reroll = true;
            int count = 0;
            final int rowStart = ry * 10;
            while (reroll) {
                for (int j = 0; j < 10; ++j) {
                    // A value of 0 or 8..11 becomes empty, so a cell gets block type 1..7 with
                    // odds 7 in 12. Count tracks the filled cells of the attempt, and the row is
                    // drawn again only when all 10 are filled.
                    byte type = (byte) (Math.abs(TetrisBattle.random.nextInt()) % 12);
                    if (type == 0 || type >= 8) {
                        type = 0;
                    }
                    cells[rowStart + j] = type;
                    if (type > 0) {
                        ++count;
                    }
                }
                if (count < 10) {
                    reroll = false;
                }
                count = 0;
            }
        }
        return cells;
    }

    public void buildMenu() {
        // Deletes index 0 once for each entry, which empties the menu before it is rebuilt.
        for (int size = Main.menu.size(), i = 0; i < size; ++i) {
            Main.menu.delete(0);
        }
        // Mode 6 offers no start entry, so its three entries map to action codes 1 to 3. Otherwise
        // the four entries map to 0 to 3.
        if (GameClient.mode == 6) {
            Main.menu.insert(0, "用户列表", null);
            Main.menu.insert(1, "聊天", null);
            Main.menu.insert(2, "离开游戏", null);
            TetrisBattle.menuActions[0] = 1;
            TetrisBattle.menuActions[1] = 2;
            TetrisBattle.menuActions[2] = 3;
        } else {
            Main.menu.insert(0, "开始", null);
            Main.menu.insert(1, "用户列表", null);
            Main.menu.insert(2, "聊天", null);
            Main.menu.insert(3, "离开游戏", null);
            TetrisBattle.menuActions[0] = 0;
            TetrisBattle.menuActions[1] = 1;
            TetrisBattle.menuActions[2] = 2;
            TetrisBattle.menuActions[3] = 3;
        }
        // Removing each command before adding it keeps exactly one copy attached however often the
        // menu is rebuilt.
        Main.menu.removeCommand(TetrisBattle.selectCommand);
        Main.menu.addCommand(TetrisBattle.selectCommand);
        Main.menu.removeCommand(TetrisBattle.backCommand);
        Main.menu.addCommand(TetrisBattle.backCommand);
    }

    public void onMessage(final String msg, final boolean isSystem) {
    }

    /**
     * Menu choices act only while the game menu screen is current, and they dispatch on
     * menuActions rather than on the raw index.
     */
    public void commandAction(final Command cmd, final Displayable d) {
        if ((cmd == List.SELECT_COMMAND || cmd == TetrisBattle.selectCommand) && Main.currentScreen.equals("gamemenu")) {
            final int idx = Main.menu.getSelectedIndex();
            // Leaving is ignored while waiting for init data or for the other player. An
            // unfinished match outside mode 6 first asks for confirmation under the "leavegame"
            // tag. Otherwise it sends request 4 and ends the loop.
            if (TetrisBattle.menuActions[idx] == 3 && !this.isWaiting()) {
                if (!this.isFinished() && GameClient.mode != 6) {
                    TetrisBattle.app.showConfirm("确认", "游戏尚未结束将会被双倍扣分是否强行退出游戏", "是", "否", "leavegame", false, 10);
                } else {
                    Main.notifier.show("..正在退出游戏..");
                    this.sendRequest(4, null);
                    this.stopRunning();
                }
            }
            if (TetrisBattle.menuActions[idx] == 0) {
                // Start sends ready only from the summary or result state before a restart; in
                // every case the game screen is shown.
                if (this.isPlaying()) {
                    this.sendReady();
                }
                TetrisBattle.app.showGame();
            }
            if (TetrisBattle.menuActions[idx] == 1) {
                Main.roomMode = 0;
                TetrisBattle.app.showUsers();
            }
            if (TetrisBattle.menuActions[idx] == 2) {
                Main.roomMode = 1;
                TetrisBattle.app.openChat();
                TetrisBattle.app.refreshChat();
            }
        }
        if (cmd == TetrisBattle.backCommand) {
            // Back clears painted, so the game screen does a full redraw after the menu covered
            // it.
            this.clearPainted();
            TetrisBattle.app.showGame();
        }
    }

    /**
     * Stores the app, clears the board, sets the 300 ms delay and starts the loop thread and the
     * key handler. Every other method that reaches app depends on this call.
     */
    public void init(final Main main) {
        TetrisBattle.app = main;
        TetrisBattle.board.clear();
        this.setFrameDelay(300);
        (TetrisBattle.gameThread = new Thread(this)).start();
        this.keyHandler.start();
    }

    /**
     * Only left and right steps apply here, under the same mode and state guard as keyPressed.
     */
    public void moveByAction(final int action) {
        if (GameClient.mode == 6 || TetrisBattle.state != 1) {
            return;
        }
        synchronized (TetrisBattle.board) {
            switch (action) {
                case LEFT: {
                    if (TetrisBattle.board.canMove(-1, 0)) {
                        TetrisBattle.board.move(-1, 0);
                        break;
                    }
                    break;
                }
                case RIGHT: {
                    if (TetrisBattle.board.canMove(1, 0)) {
                        TetrisBattle.board.move(1, 0);
                        break;
                    }
                    break;
                }
            }
        }
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Under lock, resets the board, the drawn caches and the delay for a new round. It also sets
     * the seat indexes when a seat number is known.
     */
    public void resetGame() {
        synchronized (TetrisBattle.lock) {
            if (GameClient.seatNumber != null && !GameClient.seatNumber.equals("")) {
                if (GameClient.mode == 6) {
                    TetrisBattle.board.ownIndex = 0;
                } else {
                    // Seat numbers are 1-based strings, so seat "2" becomes ownIndex 1 and
                    // opponentIndex 0. In mode 6 own is always index 0.
                    TetrisBattle.board.ownIndex = Integer.parseInt(GameClient.seatNumber) - 1;
                }
                if (TetrisBattle.board.ownIndex == 0) {
                    TetrisBattle.board.opponentIndex = 1;
                } else {
                    TetrisBattle.board.opponentIndex = 0;
                }
                // playerOrder decides whether the "my" row and field show the own seat or the
                // opponent's seat.
                if (TetrisBattle.playerOrder) {
                    TetrisBattle.myIndex = TetrisBattle.board.ownIndex;
                    TetrisBattle.otherIndex = TetrisBattle.board.opponentIndex;
                } else {
                    TetrisBattle.myIndex = TetrisBattle.board.opponentIndex;
                    TetrisBattle.otherIndex = TetrisBattle.board.ownIndex;
                }
            }
            TetrisBattle.board.clear();
            for (int cx = 0; cx < 10; ++cx) {
                for (int ry = 0; ry < 20; ++ry) {
                    TetrisBattle.drawnCells[ry][cx] = -1;
                    TetrisBattle.drawnOpponentCells[ry][cx] = -1;
                }
            }
            // A cleared painted flag makes the next paint redraw everything from the reset caches.
            TetrisBattle.painted = false;
            this.setFrameDelay(300);
        }
    }

    public void startRunning() {
        // The running check stops a second loop thread from being started while one is live.
        if (!this.running) {
            this.running = true;
            new Thread(this).start();
        }
    }

    public void stopRunning() {
        this.running = false;
    }

    /**
     * Returns to state -1, so paint shows the wait message, and asks the server for the game's
     * init data.
     */
    public void requestInitData() {
        TetrisBattle.state = -1;
        GameClient.sendData("gameinidata", null, null);
    }

    public boolean isInactive() {
        return !GameClient.connected || !this.running;
    }

    /**
     * Runs the request 50 ms later on the one request timer, and the result arrives in onResponse
     * with the code as response. Codes: 0 send state, 1 send pending attack, 2 ready, 3 own loss,
     * 4 leave, 5 loss reported by the peer.
     */
    public void sendRequest(final int gameRequest, final String valuePrefix) {
        // The "m" parameter is attached only when a prefix is given.
        final Hashtable params = new Hashtable();
        RequestTask task;
        if (valuePrefix != null) {
            params.put("m", valuePrefix);
            task = new RequestTask(this, RequestTask.GAME_TYPE, Integer.toString(gameRequest), params);
        } else {
            task = new RequestTask(this, RequestTask.GAME_TYPE, Integer.toString(gameRequest), null);
        }
        TetrisBattle.requestTimer.schedule(task, 50L);
    }

    /**
     * Handles the timer callback for game requests. The response string carries the request code
     * that sendRequest passed in, and each code maps to one send or refresh.
     */
    public void onResponse(final int requestType, final String response, final Hashtable extra) {
        if (requestType == RequestTask.GAME_TYPE) {
            final int gameRequest = Integer.parseInt(response);
            synchronized (TetrisBattle.random) {
                if (gameRequest == 0) {
                    // Code 0 sends the board state and records the real send time. This replaces
                    // the later time that run stored to prevent repeat sends.
                    this.sendPlayerState();
                    TetrisBattle.lastPingTime = System.currentTimeMillis();
                } else if (gameRequest == 1) {
                    // Code 1 sends the cleared-line count only if one is still pending, then
                    // resets it, so a later lock starts from zero.
                    if (TetrisBattle.pendingAttack > 0) {
                        this.sendAttack(TetrisBattle.pendingAttack);
                        TetrisBattle.pendingAttack = 0;
                    }
                } else if (gameRequest == 2) {
                    GameClient.refreshUsers();
                } else if (gameRequest == 3) {
                    GameClient.refreshMenu();
                    // Code 3 refreshes the menu, then reports the end of the game only while still
                    // connected and running.
                    if (this.isInactive()) {
                        return;
                    }
                    GameClient.sendData("gameenddata", null, null);
                } else if (gameRequest == 4) {
                    GameClient.leave(true);
                } else if (gameRequest == 5) {
                    GameClient.sendData("gameenddata", null, null);
                }
            }
        }
    }

    /**
     * Runs until the client goes inactive, stop is called or running is cleared. During play it
     * does one gravity step per frame; otherwise it repaints every 500 ms.
     */
    public void run() {
        while (GameClient.active && !TetrisBattle.stopped) {
            if (!this.running) {
                break;
            }
            if (TetrisBattle.state == 1 && GameClient.mode != 6) {
                synchronized (this) {
                    try {
                        final long frameStart = System.currentTimeMillis();
                        synchronized (TetrisBattle.board) {
                            // A piece that can still fall moves one row. A piece that cannot has
                            // its cleared lines counted as an attack and is then locked. When
                            // isGameOver is true this player has lost the round.
                            if (TetrisBattle.board.canMove(0, 1)) {
                                TetrisBattle.board.move(0, 1);
                            } else if (!TetrisBattle.board.isGameOver()) {
                                TetrisBattle.pendingAttack = TetrisBattle.board.clearLines();
                                if (TetrisBattle.pendingAttack >= 1) {
                                    this.sendRequest(1, null);
                                }
                                TetrisBattle.board.lockPiece();
                                final long frameEnd = System.currentTimeMillis();
                                // Sends a state after more than 10 s without one. The stored time
                                // is pushed 20 s ahead, so no second request is queued before
                                // onResponse stores the actual send time.
                                if (frameEnd - TetrisBattle.lastPingTime > 10000L) {
                                    this.sendRequest(0, null);
                                    TetrisBattle.lastPingTime = frameEnd + 20000L;
                                }
                                // Speed grows by one every 100 progress points. With progress 250,
                                // speed is 3 and the delay is 270 ms; from speed 30 on the delay
                                // is zero or negative and the loop stops sleeping.
                                TetrisBattle.speed = TetrisBattle.board.getProgress() / 100 + 1;
                                this.setFrameDelay(300 - TetrisBattle.speed * 10);
                            } else {
                                // A local loss ends the round at once: the opponent gets the win
                                // and a point, and request 3 reports it.
                                TetrisBattle.state = 3;
                                TetrisBattle.wins[TetrisBattle.board.ownIndex] = false;
                                TetrisBattle.wins[TetrisBattle.board.opponentIndex] = true;
                                ++TetrisBattle.scores[TetrisBattle.board.opponentIndex];
                                this.sendRequest(3, null);
                            }
                        }
                        this.repaint();
                        this.serviceRepaints();
                        // Sleeps only for what is left of the frame. With a 270 ms delay and 40 ms
                        // of work, it sleeps 230 ms.
                        final long elapsed = System.currentTimeMillis() - frameStart;
                        if (TetrisBattle.frameDelay - elapsed > 0L) {
                            Thread.sleep(TetrisBattle.frameDelay - elapsed);
                        }
                    } catch (InterruptedException ex) {
                    }
                }
            } else {
                this.repaint();
                this.serviceRepaints();
                try {
                    Thread.sleep(500L);
                } catch (Exception ex2) {
                }
            }
        }
    }

    /**
     * Sends message 2002 with the line count as "n"; the peer handles it in handleMessage case
     * 2002.
     */
    public void sendAttack(final int value) {
        if (!GameClient.connected) {
            return;
        }
        GameClient.sendMessage(new StringBuffer().append("2002?n=").append(value).append("\n").toString(), 9999);
    }

    /**
     * Sends message 2003 with the own seat number as "p" and the board's state string as "m"; the
     * peer applies it in case 2003.
     */
    public void sendPlayerState() {
        if (!GameClient.connected) {
            return;
        }
        GameClient.sendMessage(new StringBuffer().append("2003?p=").append(GameClient.seatNumber).append("&m=").append(TetrisBattle.board.getStateString()).append("\n").toString(), 9999);
    }

    /**
     * Applies server and peer messages by type; all of them are dropped while the client is
     * disconnected or not running.
     */
    public void handleMessage(final int msgType, final String data) {
        if (this.isInactive()) {
            return;
        }
        switch (msgType) {
            case 2002: {
                if (TetrisBattle.state != 1) {
                    break;
                }
                // Incoming attacks apply only during play. Negative counts are dropped, and counts
                // above 20 rows (the field height) are capped at 20 before garbage is made.
                int attackPower = Integer.parseInt(QueryParser.getParam(data, "n"));
                if (attackPower < 0) {
                    break;
                }
                if (attackPower > TetrisBattle.drawnCells.length) {
                    attackPower = TetrisBattle.drawnCells.length;
                }
                TetrisBattle.board.setBoard(this.generateBoard(attackPower), GameClient.seatIndex);
                this.repaint();
                this.serviceRepaints();
                break;
            }
            case 2003: {
                if (TetrisBattle.state != 1) {
                    break;
                }
                final String str = QueryParser.getParam(data, "m");
                // "p" is a 1-based seat; only seats that map to index 0 or 1 are accepted.
                final int idx = Integer.parseInt(QueryParser.getParam(data, "p")) - 1;
                if (idx < 0 || idx >= TetrisBattle.wins.length) {
                    break;
                }
                TetrisBattle.board.setOpponentState(str, idx);
                break;
            }
            case 2006: {
                int winnerIdx = 0;
                // "p" names the loser's 1-based seat, and the winner is the other index. A loser
                // at index 0 makes index 1 the winner.
                int loserIdx = Integer.parseInt(QueryParser.getParam(data, "p")) - 1;
                if (loserIdx < 0 || loserIdx >= TetrisBattle.wins.length) {
                    break;
                }
                if (loserIdx == 0) {
                    winnerIdx = 1;
                }
                ++TetrisBattle.scores[winnerIdx];
                TetrisBattle.state = 3;
                TetrisBattle.wins[winnerIdx] = true;
                TetrisBattle.wins[loserIdx] = false;
                this.sendRequest(5, null);
                this.repaint();
                this.serviceRepaints();
                break;
            }
            case 2010: {
                // A missing or empty "s" counts as state "0". The w1 and w2 values overwrite both
                // seats' round wins.
                String stateStr = QueryParser.getParam(data, "s");
                if (stateStr == null || stateStr.equals("")) {
                    stateStr = "0";
                }
                this.setState(stateStr);
                TetrisBattle.scores[0] = Integer.parseInt(QueryParser.getParam(data, "w1"));
                TetrisBattle.scores[1] = Integer.parseInt(QueryParser.getParam(data, "w2"));
                break;
            }
            case 2011: {
                // Per-seat statistics are stored as sent; paint shows them on the summary screen.
                TetrisBattle.drops[0] = Integer.parseInt(QueryParser.getParam(data, "d1"));
                TetrisBattle.drops[1] = Integer.parseInt(QueryParser.getParam(data, "d2"));
                TetrisBattle.clears[0] = Integer.parseInt(QueryParser.getParam(data, "c1"));
                TetrisBattle.clears[1] = Integer.parseInt(QueryParser.getParam(data, "c2"));
                break;
            }
        }
    }

    public void clearPainted() {
        TetrisBattle.painted = false;
    }

    /**
     * Marks the session ended, resets the round and asks for fresh init data.
     */
    public void restart() {
        TetrisBattle.ended = true;
        this.resetGame();
        this.requestInitData();
    }

    /**
     * Forces a full redraw and clears the ended mark when the canvas becomes current again.
     */
    public void onResume(final int returnCode) {
        this.clearPainted();
        TetrisBattle.ended = false;
        this.repaint();
    }

    public boolean isWaiting() {
        return TetrisBattle.state == -1 || TetrisBattle.state == -2;
    }

    public boolean isPlaying() {
        // True only in the summary or result state and only before restart has set ended.
        return (TetrisBattle.state == 0 || TetrisBattle.state == 3) && !TetrisBattle.ended;
    }

    public boolean isFinished() {
        return TetrisBattle.state == 0 || TetrisBattle.state == 3 || TetrisBattle.ended;
    }

    /**
     * Queues the ready request, then switches to the -2 wait message with a full redraw.
     */
    public void sendReady() {
        this.sendRequest(2, null);
        TetrisBattle.state = -2;
        TetrisBattle.painted = false;
        this.repaint();
    }

    public void reset() {
        this.resetGame();
        this.requestInitData();
    }

    /**
     * Ignored while init data is pending or a round is already active (state 1 or 2). Otherwise it
     * resets the board and starts play in state 1.
     */
    public void startMatch() {
        if (TetrisBattle.state == -1 || TetrisBattle.state == 1 || TetrisBattle.state == 2) {
            return;
        }
        TetrisBattle.painted = false;
        this.resetGame();
        TetrisBattle.state = 1;
        this.repaint();
    }

    public void stop() {
        // The flag is static, so every loop thread leaves at its next check, and none can run
        // again.
        TetrisBattle.stopped = true;
    }

    static {
        board = new Board();
        TetrisBattle.ready = false;
        drawnCells = new byte[20][10];
        drawnOpponentCells = new byte[20][10];
        TetrisBattle.painted = false;
        // A placeholder only; paint replaces it with the board's 4x4 grids and clears it after
        // each use.
        TetrisBattle.previewGrid = new boolean[4][2];
        TetrisBattle.speed = 1;
        wins = new boolean[]{false, false};
        scores = new int[]{0, 0};
        drops = new int[]{0, 0};
        clears = new int[]{0, 0};
        menuActions = new byte[10];
        TetrisBattle.stopped = false;
        requestTimer = new Timer();
        lock = new Object();
        // Seeded from the clock, so garbage rows differ from one run to the next.
        random = new Random(System.currentTimeMillis());
        playerOrder = true;
        // Starts in the wait state until init data or a state message moves it on.
        state = -1;
        TetrisBattle.lastPingTime = 0L;
    }
}
