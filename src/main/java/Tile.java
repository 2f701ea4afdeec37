/**
 * Holds a tile's grid cell and value together with its on-screen animation. moveTo or startSlide
 * begins a 7-step slide between pixel positions. step, called each frame, interpolates the drawn
 * position; when a slide ends on a tile with mergedFrom set, step calls upgrade, which starts the
 * sprite's scale animation. isIdle turns true once both the slide and the scale have finished.
 */
public final class Tile {
	
	// ### INSTANCE VARIABLES ###
	
	int	x, y, value;
	private int animStep, animSteps, animDuration;
	private int startX, startY, endX, endY;
	private boolean animating, scaling;
	private int drawX, drawY;
	Tile[] mergedFrom;
	private SpriteSheet sprite;
	/**
	 * While true, upgrade leaves value unchanged; the constructor sets it.
	 */
	boolean fresh;


	// ### CONSTRUCTORS ###
	
	public Tile(Point pos, int value, SpriteSheet model) {
		x = pos.x;
		y = pos.y;
		this.value = (value > 0) ? value : 2;
		animDuration = 50;
		animating = false;
		scaling = false;
		mergedFrom = null;
		fresh = true;
		sprite = model.createSprite();
	}

	
	// ### UPDATE ###
	
	public final int step() {
		// Returns the doubled value when this step's upgrade merged, and -1 otherwise.
		if (isIdle())
			return -1;
		int merged = -1;
		if (animating) {
			drawX = MainCanvas.lerp(animStep, startX, endX - startX, animSteps);
			drawY = MainCanvas.lerp(animStep, startY, endY - startY, animSteps);
			animStep++;
			if (animStep == animSteps) {
				animating = false;
				if (mergedFrom != null)
					merged = upgrade();
			}
		}
		if (scaling) {
			sprite.updateAnimation(0);
			if (sprite.isAnimationFinished()) {
				sprite.reset();
				scaling = false;
				mergedFrom = null;
			}
		}
		return merged;
	}
	
	
	// ### TILE ANIMATION ###
	
	// cell (x, y) is drawn at pixel (15 + x * 53, 95 + y * 53)
	public final void moveTo(int fromX, int fromY, int newX, int newY) {
		// Unlike startSlide, a zero-length move starts no animation.
		if ((fromX == newX) && (fromY == newY))
			return;
		animating = true;
		animStep = 0;
		animSteps = 7;
		startX = 15 + fromX * 53;
		startY = 95 + fromY * 53;
		endX = 15 + newX * 53;
		endY = 95 + newY * 53;
	}
	
	public final void startSlide(int fromX, int fromY, int newX, int newY) {
		animating = true;
		animStep = 0;
		animSteps = 7;
		startX = 15 + fromX * 53;
		startY = 95 + fromY * 53;
		endX = 15 + newX * 53;
		endY = 95 + newY * 53;
	}

	public final int upgrade() {
		animStep = 0;
		animSteps = 7;
		int merged = -1;
		// Example: a non-fresh 8 becomes 16, and 16 is returned.
		if (!fresh) {
			value <<= 1;
			merged = value;
		}
		scaling = true;
		sprite.setFrame(levelIndex());
		return merged;
	}
	
	public final void stopAnimation() {
		animating = false;
	}
	
	public final boolean isIdle() {
		return !(animating || scaling);
	}
	
	
	// ### PAINTING ###
	
	public final void draw(Painter p) {
		int ox = 15 + 53 * x;
		int oy = 95 + 53 * y;
		if (animating) {
			// Once step has run, drawn positions are at least 15 and 95, so a zero means no
			// position has been computed yet.
			if ((drawX != 0) && (drawY != 0))
				sprite.drawFrame(p, levelIndex(), drawX, drawY);
		} else
			if (scaling)
				sprite.drawAnimation(p, ox, oy, 0);
			else
				sprite.drawFrame(p, levelIndex(), ox, oy);
	}
	
	/**
	 * Maps the values 2, 4, 8 and so on up to 2048 onto frames 0 to 10, so 64 gives frame 5; any
	 * other value uses frame 0.
	 */
	private int levelIndex() {
		int level;
		switch (value)
		{
			case 2:		level = 0;	break;
			case 4:		level = 1;	break;
			case 8:		level = 2;	break;
			case 16:	level = 3;	break;
			case 32:	level = 4;	break;
			case 64:	level = 5;	break;
			case 128:	level = 6;	break;
			case 256:	level = 7;	break;
			case 512:	level = 8;	break;
			case 1024:	level = 9;	break;
			case 2048:	level = 10;	break;
			default:	level = 0;	break;
		}
		return level;
	}
	
}
