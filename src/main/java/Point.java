/**
 * Mutable pair of public integer coordinates, used for grid cells and frame sizes.
 */
public final class Point {
	public int x;
	public int y;
	
	public Point()
	{
		this.x = 0;
		this.y = 0;
	}
	
	public Point(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public Point(int pSetX, int pSetY, int pX, int pY)
	{
		this.x = pX;
		this.y = pY;
	}	
}
