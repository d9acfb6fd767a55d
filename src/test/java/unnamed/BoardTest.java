/*
 * Drives Board through short scenarios and reads its grids directly, taking grids[0] as the
 * player's well (rows 1 to 20 by columns 1 to 10, with -1 for an empty cell) and grids[1] as the
 * opponent's copy filled from a state string.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class BoardTest {
    private final Board board = new Board();

    @Before
    public void readyFirstPiece() {
        // Runs before each test, and every test moves or locks a piece at once, so the tests rely
        // on clear() leaving a piece in play.
        this.board.clear();
    }

    @Test
    public void thePieceStaysInsideTheWell() {
        while (this.board.canMove(-1, 0)) {
            this.board.move(-1, 0);
        }
        // One more step left after canMove refuses must change nothing, so column 1, next to the
        // wall, still holds a cell.
        this.board.move(-1, 0);
        assertTrue(cellsIn(1));
        while (this.board.canMove(0, 1)) {
            this.board.move(0, 1);
        }
        assertTrue("rests on the floor", rowHasCell(20));
        // As TetrisBattle.setBlockType does: an I piece starts again at the top. Upright against
        // the right wall, it has no room to turn back.
        this.board.blockType = 0;
        this.board.pieceTicks = 0;
        this.board.rotate();
        while (this.board.canMove(1, 0)) {
            this.board.move(1, 0);
        }
        assertFalse(this.board.canRotate());
    }

    @Test
    public void fullRowsClearAndTheRowsAboveFall() {
        final byte[] rows = new byte[30];
        // Three rows of ten: the first is empty, the second is full of 3, and the third is full
        // except for column 1; index 4 then puts a lone 5 in column 5 of the first row.
        for (int i = 0; i < 30; ++i) {
            rows[i] = (byte) (i < 10 || i == 20 ? 0 : 3);
        }
        rows[4] = 5;
        this.board.setBoard(rows, 0);
        assertEquals(1, this.board.clearLines());
        assertEquals("the holed row fell to the bottom", -1, this.board.grids[0][20][1]);
        assertEquals(3, this.board.grids[0][20][2]);
        assertEquals(5, this.board.grids[0][19][5]);
    }

    @Test
    public void lockingBringsInTheNextPieceUntilThereIsNoRoom() {
        // This is taken before the lock, so the check after it shows that the preview piece became
        // the current piece.
        final boolean[][] next = this.board.getNextGrid();
        while (this.board.canMove(0, 1)) {
            this.board.move(0, 1);
        }
        this.board.lockPiece();
        assertArrayEquals(next, this.board.getPieceGrid());
        assertEquals(10, this.board.getProgress());
        // Nineteen rows with column 10 empty: none of them is full, so nothing clears and the
        // stack leaves no room for a new piece.
        final byte[] rows = new byte[190];
        for (int i = 0; i < 190; ++i) {
            rows[i] = (byte) (i % 10 == 9 ? 0 : 1);
        }
        this.board.setBoard(rows, 0);
        assertTrue(this.board.isGameOver());
        assertFalse(this.board.canMove(0, 0));
    }

    @Test
    public void theStateStringRebuildsTheBoardOnTheOtherSide() {
        this.board.setBoard(new byte[]{1, 0, 2, 0, 3, 0, 4, 0, 5, 7}, 0);
        this.board.move(0, 1);
        final Board other = new Board();
        other.clear();
        other.setOpponentState(this.board.getStateString(), 1);
        for (int row = 1; row <= 20; ++row) {
            assertArrayEquals(this.board.grids[0][row], other.grids[1][row]);
        }
    }

    private boolean cellsIn(final int col) {
        for (int row = 1; row <= 20; ++row) {
            if (this.board.grids[0][row][col] != -1) {
                return true;
            }
        }
        return false;
    }

    private boolean rowHasCell(final int row) {
        for (int col = 1; col <= 10; ++col) {
            if (this.board.grids[0][row][col] != -1) {
                return true;
            }
        }
        return false;
    }
}
