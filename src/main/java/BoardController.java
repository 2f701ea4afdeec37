/*
 * Runs one board of a sliding-tile game. newGame builds the Board, resets the score and the list
 * of pending slides, and places the opening tiles. move then sends every tile toward one of four
 * directions, merging equal neighbours and queueing slide animations in moves. Score and the
 * static highScore grow on merges. newGame must run before move, since move needs the board and
 * moves that newGame creates.
 */
import java.util.Vector;

public final class BoardController {

	// ### INSTANCE VARIABLES ###
	
	Board board;
	int gridSize = 4;
	private int spawnCount = 2;
	boolean locked;
	boolean paused;
	int score;
	/**
	 * Static, so every controller shares it, and it is the value that SaveManager reads and
	 * writes.
	 */
	public static int highScore;
	/**
	 * Extra slide-animation tiles from the last move; cleared at the start of each move and again
	 * when nothing moved.
	 */
	Vector moves;
	
	private SaveManager saveManager = new SaveManager();
	
	
	// ### CONSTRUCTORS ###
	
	public BoardController(int size) {
		gridSize = size;
		// Loading here fills highScore and the MainCanvas settings before any game starts.
		saveManager.load();
	}
	

	// ### SETUP ###
	
	public final void newGame() {
		board = new Board(gridSize);
		moves = new Vector();
		score = 0;
		locked = false;
		paused = false;
		spawnInitialTiles();
		if (!MainCanvas.isMusicPlaying())
			MainCanvas.playMusic(0);
	}
	
	private void spawnInitialTiles()
	{
		for (int i = 0; i < spawnCount; i++)
			spawnTile();
		MainCanvas.playSound(1);
	}

	
	// ### MOVEMENT ###
	
	public final void spawnTile() {
		if (board.hasEmptyCells()) {
			int probFour = 10; // 10%
			// When randomInt(10) returns a value below 9 the new tile is a 2, otherwise it is a 4.
			int value = (GameUtil.randomInt(probFour) < (probFour - 1)) ? 2 : 4;
			Vector empty = board.emptyCells();
			Point pos = (empty.size() > 0) ? (Point) empty.elementAt(GameUtil.randomInt(empty.size())) : null;
			Tile tile = new Tile(pos, value, MainCanvas.tileSheet);
			// The tile names itself as both merge sources, and upgrade on a fresh tile keeps its
			// value but starts the scale-in animation.
			tile.mergedFrom = new Tile[2];
			tile.mergedFrom[0] = tile;
			tile.mergedFrom[1] = tile;
			board.placeTile(tile, true);
			tile.upgrade();
		}
	}
	
	public final void move(int direction) {
		// Input is dropped while any tile animates, for direction -1, and while the game is locked
		// or paused.
		if (board.hasAnimating() || direction == -1 || locked || paused)
			return;
		
		moves.removeAllElements();
		
		Point vector = directionVector(direction);
		boolean moved = false;
		
		// traverse grid in direction
		int[][] grid = new int[2][gridSize];
		for (int j = 0; j < gridSize; j++)
		{
			grid[0][j] = j;
			grid[1][j] = j;
		}
		
		// make sure that grid is not traversed in same direction as move ("tile avalanche" otherwise)
		if (vector.x == 1) grid[0] = GameUtil.reverseArray(grid[0]);
		// Example with gridSize 4 moving right: x is visited in the order 3, 2, 1, 0, so the
		// rightmost tile settles before the tile behind it slides up to it.
		if (vector.y == 1) grid[1] = GameUtil.reverseArray(grid[1]);
		
		// reset merged tiles
		Vector allTiles = new Vector();
		for (int x = 0; x < board.size; x++)
			for (int y = 0; y < board.size; y++)
				if (board.cells[x][y] != null)
					allTiles.addElement(board.cells[x][y]);
		int i = 0;
		// Clearing mergedFrom lets every tile merge again on this move. Tiles created by a merge
		// below keep it set, so each tile merges at most once per move.
		for (i = 0; i < allTiles.size(); i++)
		{
			Tile tile = (Tile) allTiles.elementAt(i);
			tile.mergedFrom = null;
		}
		
		for (i = 0; i < grid[0].length; i++)
		{
			for (int j = 0; j < grid[1].length; j++)
			{
				Point pos0 = new Point(grid[0][i], grid[1][j]);
				Tile tile = board.cellAt(pos0);
				if (tile != null) {
					// slide returns the last free cell and the first blocking position, which is
					// either an occupied cell or a point off the board.
					Point[] slide = slide(pos0, vector);
					Point dest = slide[0];
					Point second = slide[1];
					Tile next = board.cellAt(second);
					if (next != null && next.value == tile.value && next.mergedFrom == null) {
						// merge tiles
						Tile merged = new Tile(second, tile.value, MainCanvas.tileSheet);
						merged.mergedFrom = new Tile[2];
						merged.mergedFrom[0] = tile;
						merged.mergedFrom[1] = next;
						GameUtil.log("MERGE FROM tile [" + tile.x + "," + tile.y + "] -> [" + merged.x + "," + merged.y + "]");
						// The merged tile takes the blocker's cell and animates from the mover's
						// cell into it, and the mover's old cell is then emptied.
						board.placeTile(merged, false);
						merged.moveTo(tile.x, tile.y, merged.x, merged.y);
						board.cells[tile.x][tile.y] = null;
						// Rebinding tile to merged makes the moved test below compare the start
						// cell with the merge cell, and these always differ.
						tile = merged;
						GameUtil.log("REMOVE tile [" + tile.x + "," + tile.y + "]");
						// update score & high-score
						score += merged.value;
						if (score > highScore) {
							highScore = score;
							saveManager.save();
						}
					}
					else {
						// move tile
						GameUtil.log("MOVING??[" + tile.x + "," + tile.y + "] -> [" + dest.x + "," + dest.y + "]");
						GameUtil.log("--- move [" + tile.x + "," + tile.y + "] -> [" + dest.x + "," + dest.y + "]");
						// The old cell must be cleared before dest is filled: when dest is the
						// tile's own cell, the reverse order would erase the tile.
						board.cells[tile.x][tile.y] = null;
						Tile anim = new Tile(new Point(tile.x, tile.y), tile.value, MainCanvas.tileSheet);
						anim.startSlide(tile.x, tile.y, dest.x, dest.y);
						this.moves.addElement(anim);
						board.cells[dest.x][dest.y] = tile;
						GameUtil.log("MOVE [" + tile.x + "," + tile.y + "]  -> [" + dest.x + "," + dest.y + "]");
						// moveTo gets the old coordinates because tile.x and tile.y are updated
						// only afterwards, and it does nothing when the tile stays put.
						board.cells[dest.x][dest.y].moveTo(tile.x, tile.y, dest.x, dest.y);
						tile.x = dest.x;
						tile.y = dest.y;
					}
					GameUtil.log("EQUAL? cell [" + pos0.x + "," + pos0.y + "] == [" + tile.x + "," + tile.y + "]");
					if (!((pos0.x == tile.x) && (pos0.y == tile.y))) {
						GameUtil.log("-------------------------------------------------------------------------------");
						moved = true;
					}
				}
			}
		}
		if (moved) {
			MainCanvas.getInstance().setSubState(0);
			MainCanvas.playSound(3);
		}
		else {
			// When nothing moved, the slides queued for tiles that stayed put are dropped and the
			// board's animations are stopped.
			moves.removeAllElements();
			board.stopAnimations();
		}
	}
	
	/**
	 * Steps from start along direction while the next point is on the board and empty. Example:
	 * from (0,0) moving right, with (1,0) and (2,0) empty and a tile at (3,0), it returns (2,0)
	 * and (3,0).
	 */
	private Point[] slide(Point start, Point direction) {
		Point previous = new Point(start.x, start.y);
		Point find = new Point(start.x, start.y);
		do {
			previous = new Point(find.x, find.y);
			find.x = previous.x + direction.x;
			find.y = previous.y + direction.y;
		} while (board.isInBounds(find) && (board.cellAt(find) == null));
		return new Point[]{ previous, find };
	}
	
	/**
	 * Valid directions are 0 to 3, and the table is built again on every call.
	 */
	public static Point directionVector(int direction) {
		Point[] map = new Point[4];
		map[0] = new Point(0, -1);	// up
		map[1] = new Point(1, 0);	// right
		map[2] = new Point(0, 1);	// down
		map[3] = new Point(-1, 0);	// left
		return map[direction];
	}

}
