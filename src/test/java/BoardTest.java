/*
 * Tests play on the board, which is scene 4. Each test starts a new game, lays out tiles with
 * setBoard and sends a key or a drag. It waits for the board to settle before reading cell values,
 * the tile count and the score.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BoardTest extends GameHost {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void thePlayButtonOpensTheBoardWithTwoTilesAndScoreZero() {
        newGame();
        assertEquals(4, scene());
        assertEquals(2, tileCount());
        assertEquals(0, MainCanvas.board.score);
    }

    @Test
    public void aKeySlidesATileToTheFarEmptyCellAndANewTileAppears() {
        newGame();
        setBoard(new int[][] {{0, 0, 0, 0}, {2, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        key(Canvas.KEY_NUM6);
        waitIdle();
        // Moving right slides the 2 from column 0 of row 1 to column 3, and the spawned tile
        // brings the count to two.
        assertEquals(2, value(3, 1));
        assertEquals(2, tileCount());
    }

    @Test
    public void eachTileMergesOnceAMoveAndTheScoreGrows() {
        newGame();
        setBoard(new int[][] {{2, 2, 2, 2}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        key(LEFT);
        waitIdle();
        // Four 2s in a row give two 4s, not one 8, so no tile merges twice in a move; the spawned
        // tile makes three.
        assertEquals(4, value(0, 0));
        assertEquals(4, value(1, 0));
        assertEquals(3, tileCount());
        assertTrue(MainCanvas.board.score > 0);
    }

    @Test
    public void aMoveThatChangesNothingSpawnsNothing() {
        newGame();
        setBoard(new int[][] {{4, 0, 0, 0}, {2, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        key(Canvas.KEY_NUM4);
        waitIdle();
        assertEquals(2, tileCount());
        assertEquals(4, value(0, 0));
        assertEquals(2, value(0, 1));
    }

    @Test
    public void aDragOnTheBoardMovesInItsMainDirection() {
        newGame();
        setBoard(new int[][] {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 8, 0}});
        // The drag from (120, 280) to (100, 120) is mostly vertical, so the board moves up and the
        // 8 ends in row 0.
        swipe(120, 280, 100, 120);
        waitIdle();
        assertEquals(8, value(2, 0));
        assertEquals(2, tileCount());
    }

    @Test
    public void aNewBestIsSavedAtOnceAndShowsInTheNextGame() {
        newGame();
        BoardController.highScore = 0;
        setBoard(new int[][] {{16, 16, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        key(RIGHT);
        waitIdle();
        int best = MainCanvas.board.score;
        assertTrue(best > 0);
        // reload sets highScore to -1 before loading, so reading back best shows the save held it.
        reload();
        assertEquals(best, BoardController.highScore);

        newGame();
        assertEquals(0, MainCanvas.board.score);
        assertEquals(best, BoardController.highScore);
    }
}
