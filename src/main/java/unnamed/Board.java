/*
 * The settled cells live in a private layer. compose rebuilds the own grid from that layer plus
 * the falling piece after every change. The piece is placed by pieceX, the board column of its
 * box's left edge, and pieceTicks, so the box's top row is pieceTicks + 1. fits tests a position
 * only against the settled layer. Every public method is synchronized, so callers on different
 * threads see one consistent piece and grid.
 */
package unnamed;

import java.util.Random;

/**
 * The two battle boards and the own falling piece. grids[player][row][col] holds rows 1..20 and
 * columns 1..10: -1 is an empty cell, 1..7 a block. The own grid shows the settled cells with the
 * falling piece on top of them.
 */
public class Board {
    private static final int ROWS = 20;
    private static final int COLS = 10;
    /** Per piece: the size of its rotation box, then four x, y cells of its first rotation. */
    private static final int[][] SHAPES = {
        {4, 0, 1, 1, 1, 2, 1, 3, 1},
        {2, 0, 0, 1, 0, 0, 1, 1, 1},
        {3, 1, 0, 0, 1, 1, 1, 2, 1},
        {3, 1, 0, 2, 0, 0, 1, 1, 1},
        {3, 0, 0, 1, 0, 1, 1, 2, 1},
        {3, 0, 0, 0, 1, 1, 1, 2, 1},
        {3, 2, 0, 0, 1, 1, 1, 2, 1},
    };
    /**
     * Index 0 of rows and columns is never used for play; clear fills it with -1 along with the
     * rest.
     */
    public final byte[][][] grids = new byte[2][ROWS + 1][COLS + 1];
    public int ownIndex = 0;
    public int opponentIndex = 1;
    /** The type (0..6) of the falling piece. */
    public int blockType;
    /** The rows the falling piece has dropped since it came in at the top. */
    public int pieceTicks;
    private final byte[][] settled = new byte[ROWS + 1][COLS + 1];
    private final Random random = new Random();
    private int nextType;
    private int rotation;
    private int pieceX;
    private boolean falling;
    private boolean gameOver;
    private int progress;

    public synchronized boolean canMove(final int dx, final int dy) {
        // dy counts rows downward, because a cell's row is ticks + y + 1.
        return this.falling && !this.gameOver && this.fits(this.pieceX + dx, this.pieceTicks + dy, this.rotation);
    }

    public synchronized void move(final int dx, final int dy) {
        if (this.canMove(dx, dy)) {
            this.pieceX += dx;
            this.pieceTicks += dy;
            this.compose();
        }
    }

    public synchronized boolean canRotate() {
        return this.falling && !this.gameOver && this.fits(this.pieceX, this.pieceTicks, (this.rotation + 1) % 4);
    }

    public synchronized void rotate() {
        if (this.canRotate()) {
            this.rotation = (this.rotation + 1) % 4;
            this.compose();
        }
    }

    public synchronized boolean isGameOver() {
        return this.gameOver;
    }

    /**
     * Settles the resting piece, removes the full rows, lets the rows above fall and returns how
     * many were removed.
     */
    public synchronized int clearLines() {
        this.settle();
        int removed = 0;
        // row is lowered only when the row is not full. After a removal the rows above shift into
        // the same index, which is then checked again. If rows 19 and 20 are full, row 20 is
        // removed, the old row 19 drops into 20 and is removed too, giving 2.
        for (int row = ROWS; row >= 1; ) {
            if (this.isFull(row)) {
                for (int r = row; r > 1; --r) {
                    // Only columns 1..COLS are copied; row 1 is then refilled empty because
                    // nothing remains above it.
                    System.arraycopy(this.settled[r - 1], 1, this.settled[r], 1, COLS);
                }
                fill(this.settled[1], (byte) -1);
                ++removed;
            } else {
                --row;
            }
        }
        // settle has already cleared falling, so the own grid now shows the settled cells alone
        // until lockPiece brings the next piece.
        this.compose();
        return removed;
    }

    /**
     * Settles the resting piece and brings in the next one at the top; with no room for it the
     * game is over.
     */
    public synchronized void lockPiece() {
        this.settle();
        // Each locked piece adds 10, whether or not lines were cleared.
        this.progress += 10;
        this.nextPiece();
        this.compose();
    }

    public synchronized int getProgress() {
        return this.progress;
    }

    public synchronized boolean[][] getPieceGrid() {
        return shape(this.blockType, this.rotation);
    }

    public synchronized boolean[][] getNextGrid() {
        return shape(this.nextType, 0);
    }

    /**
     * Empties both boards and readies a first piece, which shows once it moves.
     */
    public synchronized void clear() {
        for (int row = 0; row <= ROWS; ++row) {
            fill(this.settled[row], (byte) -1);
            fill(this.grids[0][row], (byte) -1);
            fill(this.grids[1][row], (byte) -1);
        }
        this.gameOver = false;
        this.progress = 0;
        this.nextType = this.random.nextInt(SHAPES.length);
        this.nextPiece();
    }

    /**
     * Pushes the player's rows up by cells.length / 10 and fills the bottom rows from cells (0 a
     * hole, 1..7 a block). The falling piece is lifted clear of them; where it cannot be, the game
     * is over.
     */
    public synchronized void setBoard(final byte[] cells, final int player) {
        final int rows = cells.length / COLS;
        // The own player's rows go into the settled layer and are composed afterwards; an
        // opponent's rows are written straight into its visible grid.
        final byte[][] target = player == this.ownIndex ? this.settled : this.grids[player];
        for (int row = 1; row <= ROWS; ++row) {
            for (int col = 1; col <= COLS; ++col) {
                // With 20 cells, rows is 2: rows 1..18 take rows 3..20, row 19 reads cells 0..9
                // and row 20 reads cells 10..19. Cells pushed off the top are lost.
                if (row + rows <= ROWS) {
                    target[row][col] = target[row + rows][col];
                } else {
                    final byte cell = cells[(row + rows - ROWS - 1) * COLS + col - 1];
                    target[row][col] = cell == 0 ? -1 : cell;
                }
            }
        }
        if (player == this.ownIndex) {
            // Lifts the piece one row at a time while it overlaps, stopping at row offset 0.
            while (this.falling && this.pieceTicks > 0 && !this.fits(this.pieceX, this.pieceTicks, this.rotation)) {
                --this.pieceTicks;
            }
            // If it still overlaps at the top, the game is over; the piece stays falling.
            if (this.falling && !this.fits(this.pieceX, this.pieceTicks, this.rotation)) {
                this.gameOver = true;
            }
            this.compose();
        }
    }

    /**
     * Reads a board written by getStateString into grids[player].
     */
    public synchronized void setOpponentState(final String state, final int player) {
        for (int i = 0; i < ROWS * COLS; ++i) {
            // This inverts getStateString: '0' becomes -1 (empty) and '1' + v becomes v. state
            // must hold at least 200 characters.
            this.grids[player][i / COLS + 1][i % COLS + 1] = (byte) (state.charAt(i) - '1');
        }
    }

    /**
     * The own board as it shows, a digit a cell row by row: '0' empty, '1' + v a block v.
     */
    public synchronized String getStateString() {
        final StringBuffer sb = new StringBuffer();
        for (int row = 1; row <= ROWS; ++row) {
            for (int col = 1; col <= COLS; ++col) {
                // An empty -1 becomes '0', and a block v becomes the digit '1' + v.
                sb.append((char) ('1' + this.grids[this.ownIndex][row][col]));
            }
        }
        return sb.toString();
    }

    private void nextPiece() {
        this.blockType = this.nextType;
        this.nextType = this.random.nextInt(SHAPES.length);
        this.pieceTicks = 0;
        this.rotation = 0;
        // The box's left edge starts at column 4; a 4-wide box covers columns 4..7.
        this.pieceX = 4;
        this.falling = true;
        // The spawn is tested only at the top; if it is blocked the game ends, but the piece still
        // counts as falling.
        if (!this.fits(this.pieceX, 0, 0)) {
            this.gameOver = true;
        }
    }

    private void settle() {
        // The check makes a second settle harmless, as when lockPiece follows clearLines for the
        // same piece.
        if (this.falling) {
            this.stamp(this.settled);
            this.falling = false;
        }
    }

    /** Redraws the own grid: the settled cells, then the falling piece. */
    private void compose() {
        final byte[][] own = this.grids[this.ownIndex];
        for (int row = 1; row <= ROWS; ++row) {
            System.arraycopy(this.settled[row], 1, own[row], 1, COLS);
        }
        if (this.falling) {
            this.stamp(own);
        }
    }

    private void stamp(final byte[][] target) {
        final boolean[][] cells = shape(this.blockType, this.rotation);
        for (int x = 0; x < 4; ++x) {
            for (int y = 0; y < 4; ++y) {
                final int col = this.pieceX + x;
                final int row = this.pieceTicks + y + 1;
                // Cells that fall outside the board are skipped rather than written.
                if (cells[x][y] && row <= ROWS && col >= 1 && col <= COLS) {
                    target[row][col] = (byte) (this.blockType + 1);
                }
            }
        }
    }

    private boolean fits(final int x0, final int ticks, final int rot) {
        final boolean[][] cells = shape(this.blockType, rot);
        for (int x = 0; x < 4; ++x) {
            for (int y = 0; y < 4; ++y) {
                if (cells[x][y]) {
                    final int col = x0 + x;
                    final int row = ticks + y + 1;
                    // ticks < 0 rejects any position above the top. A row below 1 cannot occur
                    // once ticks is at least 0.
                    if (ticks < 0 || col < 1 || col > COLS || row > ROWS || this.settled[row][col] != -1) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean isFull(final int row) {
        for (int col = 1; col <= COLS; ++col) {
            if (this.settled[row][col] == -1) {
                return false;
            }
        }
        return true;
    }

    /** The piece's cells as [x][y], turned clockwise rot times inside its box. */
    private static boolean[][] shape(final int type, final int rot) {
        final int[] s = SHAPES[type];
        final boolean[][] cells = new boolean[4][4];
        for (int i = 1; i < s.length; i += 2) {
            int x = s[i];
            int y = s[i + 1];
            for (int r = 0; r < rot; ++r) {
                final int t = x;
                // Each turn maps (x, y) to (size - 1 - y, x). For type 0 with size 4, (0,1) goes
                // to (2,0) and (3,1) to (2,3), so the line becomes the column x = 2.
                x = s[0] - 1 - y;
                y = t;
            }
            cells[x][y] = true;
        }
        return cells;
    }

    private static void fill(final byte[] row, final byte value) {
        for (int i = 0; i < row.length; ++i) {
            row[i] = value;
        }
    }
}
