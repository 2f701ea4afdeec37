/**
 * One image cut into frames, read from a resource entry: a little-endian 2-byte frame count, then
 * x, y, width and height of each frame as little-endian 2-byte values, then the PNG.
 *
 * A sprite made by createSprite() shares the image and the frames and keeps an animation of its
 * own: the pop of a tile, its frame grown about its centre to full size over POP_STEPS steps.
 */
public final class SpriteSheet {

    private static final int POP_STEPS = 5;

    private Bitmap image;

    // x, y, width and height of each frame
    private short[] frames;

    private int animationFrame = 0;

    private int animationStep = 0;

    public SpriteSheet() {
    }

    public SpriteSheet(byte[] data) {
        load(data);
    }

    public final void load(byte[] data) {
        frames = new short[GameUtil.readShort(data, 0) * 4];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = GameUtil.readShort(data, 2 + 2 * i);
        }

        int start = 2 + 2 * frames.length;
        byte[] png = new byte[data.length - start];
        System.arraycopy(data, start, png, 0, png.length);
        image = new Bitmap(png);
    }

    public final SpriteSheet createSprite() {
        SpriteSheet sprite = new SpriteSheet();
        sprite.image = image;
        sprite.frames = frames;
        return sprite;
    }

    public final int frameWidth(int frame) {
        return frames[frame * 4 + 2];
    }

    public final int frameHeight(int frame) {
        return frames[frame * 4 + 3];
    }

    public final Point getFrameSize(int frame) {
        return new Point(frameWidth(frame), frameHeight(frame));
    }

    /**
     * Draws the frame with its top-left corner at x, y.
     */
    public final void drawFrame(Painter painter, int frame, int x, int y) {
        int i = frame * 4;
        painter.drawImageRegion(image, frames[i], frames[i + 1], frames[i + 2], frames[i + 3], 0, x, y, 0);
    }

    // ### ANIMATION ###

    public final void setFrame(int frame) {
        animationFrame = frame;
    }

    public final void updateAnimation(int animation) {
        if (animationStep < POP_STEPS) {
            animationStep++;
        }
    }

    public final boolean isAnimationFinished() {
        return animationStep >= POP_STEPS;
    }

    public final void reset() {
        animationStep = 0;
    }

    /**
     * Draws the animation's frame, placed with its top-left corner at x, y, scaled by the steps
     * done so far about its centre.
     */
    public final void drawAnimation(Painter painter, int x, int y, int animation) {
        int width = frameWidth(animationFrame);
        int height = frameHeight(animationFrame);
        int scaledWidth = width * animationStep / POP_STEPS;
        int scaledHeight = height * animationStep / POP_STEPS;
        if (scaledWidth == 0 || scaledHeight == 0) {
            return;
        }

        int[] source = new int[width * height];
        image.getImage().getRGB(source, 0, width, frames[animationFrame * 4], frames[animationFrame * 4 + 1], width, height);

        int[] scaled = new int[scaledWidth * scaledHeight];
        for (int row = 0; row < scaledHeight; row++) {
            for (int col = 0; col < scaledWidth; col++) {
                scaled[row * scaledWidth + col] = source[(row * height / scaledHeight) * width + col * width / scaledWidth];
            }
        }

        painter.drawImage(Bitmap.createRGBImage(scaled, scaledWidth, scaledHeight, true),
                x + ((width - scaledWidth) >> 1), y + ((height - scaledHeight) >> 1), 0);
    }
}
