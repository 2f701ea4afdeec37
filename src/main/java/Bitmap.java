import javax.microedition.lcdui.Image;

/**
 * An image the game draws: a MIDP Image made from PNG bytes or from ARGB pixels.
 */
public final class Bitmap {

    private final Image image;

    public Bitmap(byte[] data) {
        this(Image.createImage(data, 0, data.length));
    }

    private Bitmap(Image image) {
        this.image = image;
    }

    public static Bitmap createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
        return new Bitmap(Image.createRGBImage(rgb, width, height, processAlpha));
    }

    public final Image getImage() {
        return image;
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return image.getHeight();
    }
}
