/*
 * Keeps a square grid of tiles, indexed cells[x][y] with null for an empty cell, and drives their
 * per-frame update, drawing and placement. processMerges steps every tile once per call, takes the
 * largest value any step returns as that pass's merge, raises bestTile from it and plays win and
 * merge sounds through MainCanvas. won is a one-shot flag shared by the 2048 check and the 128
 * check, so whichever fires first blocks the other.
 */
import java.util.Vector;

public final class Board {
	
	int size;
	Tile[][] cells;
	int bestTile = 2;
	boolean won = false;
	
	public Board(int size)
	{
		this.size = size;
		this.cells = new Tile[size][];
		
		// initCells needs the outer array allocated first; it gives every column size nulls and
		// resets bestTile and won.
		initCells();
	}
	
	private void initCells()
	{
		for (int x=0; x<this.size; x++)
		{
			this.cells[x] = new Tile[this.size];
			for (int y=0; y<this.size; y++) 
			{
				this.cells[x][y] = null;
			}
		}
		
		this.bestTile = 2;
		this.won = false;
	}

	public final void processMerges() 
	{
		// Stays -1 when no step returns more; steps returning 8 and 16 in one pass leave 16.
		int mergeValue = -1;
		for (int y=0; y<this.size; y++) 
		{
			for (int x=0; x<this.size; x++) 
			{
				if (this.cells[x][y] != null) 
				{
					int value;
					if ((value = this.cells[x][y].step()) > mergeValue) 
					{
						mergeValue = value;
					}
					
					// The 2048 tile only counts once its own animation is idle.
					if(this.cells[x][y].isIdle() && this.cells[x][y].value == 2048 && !this.won)
                    {
                        this.won = true;
                        MainCanvas.stopMusic();
                        MainCanvas.playSound(14);
                    }
				}
			}
		}
		
		if (mergeValue > -1) 
		{
			if (mergeValue > this.bestTile)
				this.bestTile = mergeValue;
					
			// Fires only when bestTile equals exactly 128 while unlicensed; it sets won, so the
			// 2048 check above can no longer fire.
			if (this.bestTile == 128 && MainCanvas.licensed == false && this.won == false)
			{
				this.won = true;
				MainCanvas.getInstance().consumeRetry();
			}
			
			// sound index for the merged tile value
			int soundIndex = -1;
			// Values 4 to 2048 map to indices 4 to 13, one step per doubling: 64 gives 8.
			switch (mergeValue) 
			{
				case 4:
					soundIndex = 4;
					break;
				case 8:
					soundIndex = 5;
					break;
				case 16:
					soundIndex = 6;
					break;
				case 32:
					soundIndex = 7;
					break;
				case 64:
					soundIndex = 8;
					break;
				case 128:
					soundIndex = 9;
					break;
				case 256:
					soundIndex = 10;
					break;
				case 512:
					soundIndex = 11;
					break;
				case 1024:
					soundIndex = 12;
					break;
				case 2048:
					soundIndex = 13;
					break;
			}
			
			if (mergeValue >= 4) 
			{
				int playChance = 1000;
				
				// Merges of 32 and up always play, since 1000 > 750; smaller ones play only when
				// the draw from randomValue, 0 to 1000 here, exceeds 750.
				if (mergeValue < 32) 
				{
					playChance = GameUtil.randomValue(0, 1000);
				}
				
				if (playChance > 750) 
				{
					MainCanvas.playSound(soundIndex);				
				}
			}
		}
	}

	public final void draw(Painter painter) 
	{
		for (int y=0; y<this.size; y++) 
		{
			for (int x=0; x<this.size; x++) 
			{
				if (this.cells[x][y] != null) 
				{
					this.cells[x][y].draw(painter);
				}
			}
		}
	}

	public final boolean hasAnimating() {
		for (int x=0; x<this.size; x++) {
			for (int y=0; y<this.size; y++) {
				if (this.cells[x][y] != null && !this.cells[x][y].isIdle()) {
					return true;
				}
			}
		}
		return false;
	}

	public final void stopAnimations() 
	{
		for (int y=0; y<this.size; y++) 
		{
			for (int x=0; x<this.size; x++) 
			{
				if (this.cells[x][y] != null) 
				{
					this.cells[x][y].stopAnimation();
				}
			}
		}
	}

	public final Vector emptyCells() {
		Vector emptyCells = new Vector();
		
		// Scans column by column, so points come out ordered by x and then y; each call builds a
		// new Vector, hasEmptyCells included.
		for (int x=0; x<this.size; x++) 
		{
			for (int y=0; y<this.size; y++) 
			{
				if (this.cells[x][y] == null) 
				{
					Point point = new Point(x, y);
					emptyCells.addElement(point);
				}
			}
		}
		
		return emptyCells;
	}

	public final boolean hasEmptyCells() 
	{
		if(this.emptyCells().size() > 0)
		{
			return true;
		}
		
		return false;		
	}

	public final Tile cellAt(Point point) 
	{
		// An out-of-range point gives null, the same as an empty cell.
		if (isInBounds(point)) 
		{
			return this.cells[point.x][point.y];
		}
		return null;
	}

	public final void placeTile(Tile tile, boolean isNew) 
	{
		// Overwrites any tile already there; tile.x and tile.y must be in range or the array
		// access throws.
		this.cells[tile.x][tile.y] = tile;
		this.cells[tile.x][tile.y].fresh = isNew;
	}
	
	public final boolean isInBounds(Point point) 
	{
		if(point.x < 0 || point.x >= size || point.y < 0 || point.y >= size)
		{
			return false;
		}
		
		return true;
	}
}
