/*
 * connect stores the game and the MIDlet in static fields and starts one reader thread. run opens
 * the streams, gathers bytes up to each '\n', decodes the line as UTF-8 and passes it to receive.
 * receive updates the shared static room state (roomId, seat, playerInfo, dataStore and the chat
 * vectors) and calls the listener and the MIDlet. All outgoing lines go through the synchronized
 * send. Because all of this state is static, there is one connection per program.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import main.Main;

/**
 * The connection to the game's server, one line a message in UTF-8. The server sends the game's
 * lines ("2010?s=0&w1=0&w2=0"), "place?r=ROOM&s=SEAT&m=MODE" when this client takes its place,
 * "user?s=SEAT&n=NAME&p=POINTS&r=WINRATE&l=LEVEL&t=STATUS&a=AVATAR" for a seated player (without n
 * for an empty seat), "start" when a round starts, "chat TEXT" and "notice TEXT".
 */
public class GameClient implements Runnable {
    public static final DataStore dataStore = new DataStore();
    public static String roomId;
    public static final Hashtable playerInfo = new Hashtable();
    public static int mode;
    public static boolean connected;
    public static boolean active;
    public static String seatNumber;
    public static int seatIndex;
    /** System notices not yet read. */
    public static final Vector notices = new Vector();
    /** The table's chat lines and system notices. */
    public static final Vector chatLines = new Vector();
    private static Listener listener;
    private static Main app;
    private static StreamConnection connection;
    private static OutputStream out;
    private final String url;

    private GameClient(final String url) {
        this.url = url;
    }

    /**
     * Connects to url ("socket://host:port") and reads the server's lines on a thread of its own.
     */
    public static void connect(final String url, final Listener game, final Main main) {
        listener = game;
        app = main;
        new Thread(new GameClient(url)).start();
    }

    public void run() {
        try {
            connection = (StreamConnection) Connector.open(this.url);
            out = connection.openOutputStream();
            final InputStream in = connection.openInputStream();
            // The flags are set only after both streams are open; before that, out is still null.
            connected = true;
            active = true;
            final ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            // Bytes are gathered and decoded only when a whole line is in, so a multi-byte UTF-8
            // character is never split.
            while ((b = in.read()) != -1) {
                if (b == '\n') {
                    receive(new String(line.toByteArray(), "UTF-8"));
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        } catch (Exception ex) {
        }
        connected = false;
        active = false;
    }

    static void receive(final String line) {
        if (line.startsWith("chat ") || line.startsWith("notice ")) {
            final boolean isSystem = line.startsWith("notice ");
            // Everything up to the first space is dropped, so "chat 甲: 你好" stores "甲: 你好".
            final String text = line.substring(line.indexOf(' ') + 1);
            chatLines.addElement(text);
            if (isSystem) {
                // Notices stay here until refreshChat shows them and empties the vector.
                notices.addElement(text);
            }
            listener.onMessage(text, isSystem);
            app.refreshRoom();
        } else if (line.startsWith("place?")) {
            roomId = QueryParser.getParam(line, "r");
            seatNumber = QueryParser.getParam(line, "s");
            // Seats are numbered from 1 on the wire, so s=1 gives seatIndex 0.
            seatIndex = Integer.parseInt(seatNumber) - 1;
            mode = Integer.parseInt(QueryParser.getParam(line, "m"));
            listener.startRunning();
            listener.reset();
        } else if (line.startsWith("user?")) {
            final int seat = Integer.parseInt(QueryParser.getParam(line, "s"));
            final String name = QueryParser.getParam(line, "n");
            if (name != null) {
                // Only slots 0, 1, 2, 5, 6, 7 and 11 are filled; the rest stay null. The name is
                // both the key and info[1].
                final String[] info = new String[12];
                info[0] = name;
                info[1] = name;
                info[2] = QueryParser.getParam(line, "p");
                info[5] = QueryParser.getParam(line, "r");
                info[6] = QueryParser.getParam(line, "l");
                info[7] = QueryParser.getParam(line, "t");
                info[11] = QueryParser.getParam(line, "a");
                playerInfo.put(name, info);
                // Needs roomId from an earlier place line; without it, parseInt throws and the
                // reader thread ends.
                dataStore.setRecord(Integer.parseInt(roomId), seat, new String[]{name});
            } else {
                // Only the seat record goes; the player's entry in playerInfo remains.
                dataStore.setRecord(Integer.parseInt(roomId), seat, null);
            }
            app.refreshRoom();
        } else if (line.equals("start")) {
            listener.startMatch();
        } else {
            final int query = line.indexOf('?');
            // The number before '?' is the message type: "2010?s=0&w1=0&w2=0" gives 2010, and a
            // line with no '?', such as "2006", is parsed whole. Any other line must therefore
            // start with a number.
            listener.handleMessage(Integer.parseInt(query < 0 ? line : line.substring(0, query)), line);
        }
    }

    /**
     * Sends a game line for the server to pass to the others at the table.
     */
    public static void sendMessage(final String line, final int target) {
        send(line);
    }

    /**
     * Sends the request action. The game's requests carry no value and no params.
     */
    public static void sendData(final String action, final String value, final Hashtable params) {
        send(action);
    }

    public static void sendChat(final String text) {
        send("say " + text);
    }

    /**
     * Tells the server this player is ready; it answers with the table's player records.
     */
    public static void refreshUsers() {
        send("ready");
    }

    public static void refreshMenu() {
        listener.buildMenu();
    }

    /**
     * Tells the server, closes the connection and stops the game; with exit, ends the program.
     */
    public static void leave(final boolean exit) {
        send("leave");
        // The flags drop before the close, and a failure to close is ignored, so listener.stop
        // always runs.
        connected = false;
        active = false;
        try {
            connection.close();
        } catch (Exception ex) {
        }
        listener.stop();
        if (exit) {
            app.notifyDestroyed();
        }
    }

    private static synchronized void send(final String line) {
        try {
            // The method is synchronized so that lines sent from different threads never
            // interleave. A newline is added only when it is missing, and a write error is
            // swallowed.
            out.write((line.endsWith("\n") ? line : line + "\n").getBytes("UTF-8"));
            out.flush();
        } catch (Exception ex) {
        }
    }
}
