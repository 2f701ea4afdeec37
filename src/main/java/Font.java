/**
 * A bitmap font: frame i of the glyph sheet and advance width i belong to the character
 * FIRST_CHAR + i.
 */
public final class Font {

    private static final char FIRST_CHAR = ' ';

    private final SpriteSheet glyphs;

    private final byte[] widths;

    public Font(SpriteSheet glyphs, byte[] widths) {
        this.glyphs = glyphs;
        this.widths = widths;
    }

    public final int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += widths[text.charAt(i) - FIRST_CHAR];
        }
        return width;
    }

    public final int getHeight() {
        return glyphs.frameHeight(0);
    }

    /**
     * Draws the text placed at x, y by Painter's ANCHOR_ flags; with none, x, y is its top-left.
     */
    public final void drawText(Painter painter, String text, int x, int y, int anchor) {
        if ((anchor & Painter.ANCHOR_HCENTER) != 0) {
            x -= stringWidth(text) >> 1;
        } else if ((anchor & Painter.ANCHOR_RIGHT) != 0) {
            x -= stringWidth(text);
        }

        int height = getHeight();
        if ((anchor & Painter.ANCHOR_VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Painter.ANCHOR_BOTTOM) != 0) {
            y -= height;
        }

        for (int i = 0; i < text.length(); i++) {
            int glyph = text.charAt(i) - FIRST_CHAR;
            glyphs.drawFrame(painter, glyph, x, y);
            x += widths[glyph];
        }
    }
}
