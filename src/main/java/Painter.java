/*
 * Thin wrapper around a MIDP Graphics: every call forwards to the Graphics object installed by
 * setGraphics. Because of this, setGraphics must run before any drawing or clip query. Images
 * arrive as Bitmap and are unwrapped with getImage before drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class Painter {

	// ### CLASS IMPLEMENTATION ###

	public static int 	ANCHOR_HCENTER = 1;
	/**
	 * The anchor values are single bits equal to the MIDP Graphics anchor constants, so they can
	 * be combined with | and passed straight to drawImage.
	 */
	public static int 	ANCHOR_VCENTER = 2;
	public static int   ANCHOR_LEFT = 4;
	public static int   ANCHOR_RIGHT = 8;
	public static int   ANCHOR_TOP = 16;
	public static int   ANCHOR_BOTTOM = 32;

	private Graphics g;

	public Painter() {
		g = null;
	}

	public final void setGraphics(Graphics graphics) {
		g = graphics;
	}

	public final void setClip(int clipOffsetX, int clipOffsetY, int clipWidth, int clipHeight) {
		g.setClip(clipOffsetX, clipOffsetY, clipWidth, clipHeight);
	}

	public final void setColor(int color) {
		g.setColor(color);
	}

	public final void fillRect(int offsetX, int offsetY, int width, int height) {
		g.fillRect(offsetX, offsetY, width, height);
	}

	public final void drawRect(int offsetX, int offsetY, int width, int height) {
		g.drawRect(offsetX, offsetY, width, height);
	}

	public final void drawImage(Bitmap image, int offsetX, int offsetY, int anchor) {
		g.drawImage(image.getImage(), offsetX, offsetY, anchor);
	}

	/**
	 * transform is passed unchanged to drawRegion, which expects the MIDP Sprite transform codes.
	 */
	public final void drawImageRegion(Bitmap source , int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int anchor) {
		g.drawRegion(source.getImage(), xSrc, ySrc, width, height, transform, xDest, yDest, anchor);
	}

	public final int getClipX() {
		return g.getClipX();
	}

	public final int getClipY() {
		return g.getClipY();
	}

	public final int getClipWidth() {
		return g.getClipWidth();
	}

	public final int getClipHeight() {
		return g.getClipHeight();
	}

}
