/*
 * Tests the end of a game: a locked board, the win at 2048 and its sound, and the restart and menu
 * panels. Those panels open from the board's bottom buttons or from the soft keys. Open panels
 * show through selection: 0 for restart, 1 for the menu and -1 for none. Retries are checked in
 * memory and again after a reload.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class GameOverTest extends GameHost {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void aFullBoardWithNoEqualNeighboursLocksShowsTheGameOverPanelAndUsesOneRetry() {
        newGame();
        int retries = MainCanvas.retries;
        setBoard(LOCKING);
        key(RIGHT);
        waitUntil("game over", () -> MainCanvas.board.locked);
        // the game-over panel, with the best tile (a 2) on it, drawn after the retry is saved
        waitUntil("the game-over panel", () -> pixel(30, 140) == 0xE8D5C4 && pixel(120, 215) == 0xEEE4DA);
        // One retry is used, and it survives a reload, so it was written to the save.
        assertEquals(retries - 1, MainCanvas.retries);
        reload();
        assertEquals(retries - 1, MainCanvas.retries);

        // After the lock a key moves nothing, so the 8 that the right move slid to column 1 stays
        // there.
        key(LEFT);
        assertEquals(8, value(1, 0));
    }

    @Test
    public void aBoardMarkedWonUsesNoRetryOnGameOver() {
        newGame();
        int retries = MainCanvas.retries;
        // Marking the board won before it locks means the game over takes no retry.
        MainCanvas.board.board.won = true;
        setBoard(LOCKING);
        key(RIGHT);
        waitUntil("game over", () -> MainCanvas.board.locked);
        assertEquals(retries, MainCanvas.retries);
    }

    @Test
    public void a2048TileMarksTheGameWonAndStopsTheMusic() {
        newGame();
        assertTrue(MainCanvas.isMusicPlaying());
        setBoard(new int[][] {{0, 0, 1024, 1024}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        key(LEFT);
        waitUntil("the win", () -> MainCanvas.board.board.won);
        waitIdle();
        assertEquals(2048, value(0, 0));
        assertFalse(MainCanvas.isMusicPlaying());
    }

    @Test
    public void aWonBoardPlaysTheWinSoundOnce() {
        // A board made here, not the one on screen, so processMerges runs on a lone 2048 tile.
        // currentSfx 14 is the sound the win picked. The player being the same object after a
        // second call shows that the sound was not started again.
        Board board = new Board(4);
        board.cells[1][2] = new Tile(new Point(1, 2), 2048, MainCanvas.tileSheet);
        board.processMerges();
        assertTrue(board.won);
        assertEquals(Integer.valueOf(14), get(MainCanvas.class, "currentSfx"));
        Object winSound = get(MainCanvas.class, "sfxPlayer");
        board.processMerges();
        assertSame(winSound, get(MainCanvas.class, "sfxPlayer"));
    }

    @Test
    public void theRestartPanelStartsANewGameOnItsLeftButtonAndGoesBackOnItsRight() {
        newGame();
        setBoard(new int[][] {{0, 0, 0, 0}, {0, 8, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        tap(widget("bottomLeftButton"));
        assertEquals(0, selection());
        tap(widget("rightButton"));
        // The right button closes the panel and leaves the board as it was, with the 8 still at
        // (1, 1).
        assertEquals(-1, selection());
        assertEquals(8, value(1, 1));

        key(SOFT_LEFT);
        assertEquals(0, selection());
        tap(widget("leftButton"));
        waitIdle();
        // The left button starts a new game, with two fresh tiles and the 8 gone from (1, 1).
        assertEquals(-1, selection());
        assertEquals(2, tileCount());
        assertNotEquals(8, value(1, 1));
    }

    @Test
    public void theMenuPanelOpensTheMenuOnItsLeftButtonAndGoesBackOnItsRight() {
        newGame();
        tap(widget("bottomRightButton"));
        assertEquals(1, selection());
        tap(widget("rightButton"));
        assertEquals(-1, selection());
        assertEquals(4, scene());

        key(SOFT_RIGHT);
        assertEquals(1, selection());
        tap(widget("leftButton"));
        waitUntil("the menu", () -> scene() == 3);
    }
}
