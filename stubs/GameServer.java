/*
 * Stand-in for the game's server, which is not part of this project: a plain program that lets
 * the battle client run. One table (room 1) with two seats; the first two clients sit, later ones
 * watch. Lines are those that unnamed.GameClient describes.
 *
 * Run: java stubs/GameServer.java [port]   (port 7070 unless given; it listens on loopback only)
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class GameServer {
    static final List<Player> players = new ArrayList<>();
    static final Player[] seats = new Player[3];
    static boolean running;
    static int joined;

    static class Player {
        final Writer out;
        String name;
        int seat, status, wins, games, dropped, cleared;

        Player(Writer out) {
            this.out = out;
        }

        void send(String line) {
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                // The reading thread of this player sees the closed socket and removes it.
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("game server stand-in listening on port " + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static void serve(Socket socket) {
        Player p = null;
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            p = new Player(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
            synchronized (GameServer.class) {
                join(p);
            }
            for (String line; (line = in.readLine()) != null && !line.equals("leave"); ) {
                synchronized (GameServer.class) {
                    handle(p, line);
                }
            }
        } catch (IOException e) {
            // A dropped connection is a leave.
        }
        if (p != null) {
            synchronized (GameServer.class) {
                leave(p);
            }
        }
    }

    static void join(Player p) {
        p.name = "玩家" + (++joined);
        p.seat = seats[1] == null ? 1 : seats[2] == null ? 2 : 0;
        if (p.seat > 0) {
            seats[p.seat] = p;
            p.status = 1;
        }
        players.add(p);
        p.send("place?r=1&s=" + p.seat + "&m=" + (p.seat > 0 ? 0 : 6));
        tableChanged(p.name + " 进入了房间");
    }

    static void leave(Player p) {
        players.remove(p);
        if (p.seat > 0) {
            if (running) {
                lose(p);
            }
            seats[p.seat] = null;
        }
        tableChanged(p.name + " 离开了房间");
    }

    static void handle(Player p, String line) {
        Player other = p.seat > 0 ? seats[3 - p.seat] : null;
        switch (line.split("[? ]", 2)[0]) {
            case "2002":
                if (other != null) {
                    int rows = Integer.parseInt(param(line, "n"));
                    p.cleared += rows;
                    other.dropped += rows;
                    other.send(line);
                }
                break;
            case "2003":
                for (Player q : players) {
                    if (q != p) {
                        q.send(line);
                    }
                }
                break;
            case "ready":
                if (p.seat > 0 && !running) {
                    p.status = 2;
                    if (other != null && other.status == 2) {
                        running = true;
                        p.status = 3;
                        other.status = 3;
                        sendUsers();
                        broadcast("start");
                    } else {
                        sendUsers();
                    }
                }
                break;
            case "gameinidata":
                p.send(scoreLine());
                p.send(rowsLine());
                break;
            case "gameenddata":
                if (running && p.seat > 0) {
                    lose(p);
                }
                break;
            case "say":
                broadcast("chat " + p.name + ": " + line.substring(4));
                break;
            default:
                break;
        }
    }

    /** The round ends with p's loss: the others are told, and the wins counted. */
    static void lose(Player p) {
        running = false;
        Player winner = seats[3 - p.seat];
        p.games++;
        p.status = 1;
        if (winner != null) {
            winner.wins++;
            winner.games++;
            winner.status = 1;
        }
        for (Player q : players) {
            if (q != p) {
                q.send("2006?p=" + p.seat);
            }
        }
        sendUsers();
    }

    static void tableChanged(String notice) {
        broadcast("notice " + notice);
        sendUsers();
        broadcast(scoreLine());
        broadcast(rowsLine());
    }

    /** Each seat's record: points are the wins, the level rises every ten wins. */
    static void sendUsers() {
        for (int seat = 1; seat <= 2; seat++) {
            Player q = seats[seat];
            broadcast(q == null ? "user?s=" + seat : "user?s=" + seat + "&n=" + q.name + "&p=" + q.wins
                    + "&r=" + (q.games == 0 ? 0 : q.wins * 100 / q.games) + "&l=" + (1 + q.wins / 10)
                    + "&t=" + q.status + "&a=0");
        }
    }

    static String scoreLine() {
        return "2010?s=" + (running ? 1 : 0) + "&w1=" + (seats[1] == null ? 0 : seats[1].wins)
                + "&w2=" + (seats[2] == null ? 0 : seats[2].wins);
    }

    static String rowsLine() {
        return "2011?d1=" + (seats[1] == null ? 0 : seats[1].dropped) + "&d2=" + (seats[2] == null ? 0 : seats[2].dropped)
                + "&c1=" + (seats[1] == null ? 0 : seats[1].cleared) + "&c2=" + (seats[2] == null ? 0 : seats[2].cleared);
    }

    static void broadcast(String line) {
        for (Player q : players) {
            q.send(line);
        }
    }

    static String param(String line, String key) {
        for (String pair : line.substring(line.indexOf('?') + 1).split("&")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return null;
    }
}
