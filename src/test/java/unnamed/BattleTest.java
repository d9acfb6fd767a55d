/*
 * The test plays the game server. It opens a loopback ServerSocket, starts the MIDlet on that port
 * and takes the client's connection. The steps run in name order and share static state, so each
 * one continues from where the previous left off. send writes server lines, and expect reads
 * client lines until one matches. waitUntil polls because the client handles lines on its own
 * reader thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.Main;

/**
 * One client's way through a table, from joining to leaving: the MIDlet runs in this JVM and the
 * test plays the game server on a loopback port, line by line.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    private static final int DOWN_KEY = -2;
    private static final int LEFT_KEY = -3;
    private static Socket client;
    private static BufferedReader fromClient;
    private static OutputStream toClient;
    private static TetrisBattle game;
    private static Board board;

    @BeforeClass
    public static void startClient() throws Exception {
        // Port 0 takes any free port; the backlog of 1 suits the single client.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // accept gives up after 10 s, and each read after 5 s, so a missing line fails the test
        // instead of hanging it.
        server.setSoTimeout(10000);
        Emulator.start(server.getLocalPort());
        client = server.accept();
        client.setSoTimeout(5000);
        fromClient = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        toClient = client.getOutputStream();
        // The current screen is the game because startApp ends with showGame.
        game = (TetrisBattle) Display.getDisplay(TetrisBattle.app).getCurrent();
        final Field field = TetrisBattle.class.getDeclaredField("board");
        field.setAccessible(true);
        board = (Board) field.get(null);
    }

    @Test
    public void step1TakesItsPlaceAndShowsTheStatsWithASeatEmpty() throws Exception {
        // place comes first because the user lines need the roomId it sets.
        send("place?r=1&s=1&m=0");
        send("user?s=1&n=甲&p=3&r=75&l=1&t=1&a=0");
        send("user?s=2");
        expect("gameinidata");
        send("2010?s=0&w1=3&w2=1");
        send("2011?d1=4&d2=2&c1=2&c2=4");
        // The stats lines are handled on the client's thread, so the test waits for their effect
        // before asserting.
        waitUntil(() -> TetrisBattle.state == 0 && TetrisBattle.clears[1] == 4);
        assertEquals(3, TetrisBattle.scores[0]);
        assertEquals(1, TetrisBattle.scores[1]);
        assertEquals(2, TetrisBattle.drops[1]);
        final Image image = Image.createImage(176, 208);
        // clearPainted forces a full paint, so painted reports whether the stats screen drew to
        // the end.
        game.clearPainted();
        game.paint(image.getGraphics());
        assertTrue("the stats screen drew to the end", TetrisBattle.painted);
        final int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 30, 30, 1, 1);
        assertEquals("seat 1's avatar", 0x206020, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void step2StartFromTheMenuReportsReadyAndTheRoundStarts() throws Exception {
        TetrisBattle.app.goBack();
        assertEquals(4, Main.menu.size());
        select(0);
        expect("ready");
        assertEquals(-2, TetrisBattle.state);
        send("start");
        // pieceColumn(1) > 0 means a piece has appeared in the top ten rows.
        waitUntil(() -> TetrisBattle.state == 1 && pieceColumn(1) > 0);
    }

    @Test
    public void step3GarbageRisesMovesRepeatAndTheBoardsCross() throws Exception {
        send("2002?n=2");
        // The two lines of garbage reach rows 19 and 20 on the client's thread.
        waitUntil(() -> !rowEmpty(19) || !rowEmpty(20));
        game.keyPressed(DOWN_KEY);
        expect("2003?p=1&m=");
        // Created by the test itself so that a held RIGHT repeats until the piece's last column is
        // 10.
        final KeyHandler keys = new KeyHandler(game);
        keys.start();
        keys.onKeyHeld(Canvas.RIGHT);
        waitUntil(() -> pieceColumn(-1) == 10);
        keys.onKeyReleased(Canvas.RIGHT);
        // Nine presses are more than any unrotated piece needs to travel, and the assert expects
        // it to end against the left wall.
        for (int i = 0; i < 9; ++i) {
            game.keyRepeated(LEFT_KEY);
        }
        assertEquals(1, pieceColumn(1));
        final StringBuffer state = new StringBuffer();
        // Through setOpponentState, 199 '0's leave cells empty and the final '8' becomes block 7
        // at row 20, column 10, while row 1, column 1 stays -1.
        for (int i = 0; i < 199; ++i) {
            state.append('0');
        }
        send("2003?p=2&m=" + state + "8");
        waitUntil(() -> board.grids[1][20][10] == 7);
        assertEquals(-1, board.grids[1][1][1]);
    }

    @Test
    public void step4TheOpponentsLossIsAWin() throws Exception {
        send("2006?p=2");
        waitUntil(() -> TetrisBattle.state == 3);
        assertTrue(TetrisBattle.wins[0]);
        assertFalse(TetrisBattle.wins[1]);
        // Seat 1's score rises from the 3 set in step 1 to 4.
        assertEquals(4, TetrisBattle.scores[0]);
        expect("gameenddata");
    }

    @Test
    public void step5ChatShowsTheNoticesAndSends() throws Exception {
        send("notice 乙 进入了房间");
        waitUntil(() -> GameClient.notices.size() == 1);
        TetrisBattle.app.goBack();
        // Menu entry 2 opens the chat, and refreshChat marks the notice as read.
        select(2);
        assertEquals(0, GameClient.notices.size());
        waitUntil(() -> Display.getDisplay(TetrisBattle.app).getCurrent() instanceof Form);
        final Form chat = (Form) Display.getDisplay(TetrisBattle.app).getCurrent();
        ((TextField) chat.get(chat.size() - 1)).setString("你好");
        // The private sendCommand is fetched by reflection so that commandAction takes the send
        // branch.
        TetrisBattle.app.commandAction(command("sendCommand"), chat);
        expect("say 你好");
        send("chat 甲: 你好");
        // Three items: the notice, the echoed chat line and the text field.
        waitUntil(() -> chat.size() == 3);
    }

    @Test
    public void step6ToppingOutLosesTheRound() throws Exception {
        startRound();
        // Twenty rows of garbage fill the board, so setBoard cannot lift the piece clear and the
        // round is lost.
        send("2002?n=20");
        waitUntil(() -> TetrisBattle.state == 3);
        assertTrue(TetrisBattle.wins[1]);
        // Seat 2's score rises from the 1 set in step 1 to 2.
        assertEquals(2, TetrisBattle.scores[1]);
        expect("gameenddata");
    }

    @Test
    public void step7LeavingARunningRoundAsksFirst() throws Exception {
        final long timers = timerThreads();
        startRound();
        TetrisBattle.app.goBack();
        select(3);
        assertEquals("confirm", Main.currentScreen);
        // The private yesCommand is fetched by reflection, and its action is "leavegame" while a
        // round runs.
        TetrisBattle.app.commandAction(command("yesCommand"), null);
        expect("leave");
        waitUntil(() -> !GameClient.connected);
        assertTrue("the requests share one timer thread", timerThreads() <= timers);
    }

    private static void startRound() throws Exception {
        TetrisBattle.app.goBack();
        select(0);
        expect("ready");
        send("start");
        waitUntil(() -> TetrisBattle.state == 1);
    }

    private static long timerThreads() {
        // java.util.Timer names its threads "Timer-" followed by a number.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    private static void select(final int index) {
        Main.menu.setSelectedIndex(index, true);
        // Selects the entry and then sends SELECT_COMMAND to the game, as an implicit List does.
        game.commandAction(List.SELECT_COMMAND, Main.menu);
    }

    private static Command command(final String name) throws Exception {
        final Field field = Main.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Command) field.get(TetrisBattle.app);
    }

    /** The first (from 1) or last (from -1) column of the falling piece in the top ten rows. */
    private static int pieceColumn(final int from) {
        final byte[][] own = board.grids[0];
        // from is both the direction (+1 or -1) and the start (column 1 or 10). Only rows 1..10
        // are searched, so garbage at the bottom is not counted; the result is 0 when no cell is
        // found.
        for (int col = from > 0 ? 1 : 10; col >= 1 && col <= 10; col += from) {
            for (int row = 1; row <= 10; ++row) {
                if (own[row][col] != -1) {
                    return col;
                }
            }
        }
        return 0;
    }

    private static boolean rowEmpty(final int row) {
        for (int col = 1; col <= 10; ++col) {
            if (board.grids[0][row][col] != -1) {
                return false;
            }
        }
        return true;
    }

    private static void send(final String line) throws Exception {
        toClient.write((line + "\n").getBytes("UTF-8"));
        toClient.flush();
    }

    /** Reads the client's lines up to the first that starts with prefix. */
    private static void expect(final String prefix) throws Exception {
        // Lines before the match are skipped; null means the client closed, and a silent client
        // hits the 5 s read timeout.
        for (String line; (line = fromClient.readLine()) != null; ) {
            if (line.startsWith(prefix)) {
                return;
            }
        }
        fail("the client closed before sending " + prefix);
    }

    private static void waitUntil(final BooleanSupplier condition) throws InterruptedException {
        // Up to 100 polls 50 ms apart, about 5 s in total, then one final assert on the condition.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
