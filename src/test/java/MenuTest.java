/*
 * Tests the main menu, scene 3, and what it leads to. The tests cover sound toggling, the about
 * and version screens and arrow-key focus. They also cover music stopping when the canvas is
 * hidden, one game loop after pause and resume, and text orientation. Screens are judged by the
 * pixels the host last painted: single pixel colours, and counts of pixels in TEXT, the colour
 * text is drawn in.
 */
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MenuTest extends GameHost {

    /**
     * Compared with the low 24 bits of each pixel, so alpha plays no part.
     */
    private static final int TEXT = 0x776E65;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void theSoundButtonSwitchesSoundAndMusicOffAndOnAndChangesItsPicture() {
        waitUntil("the music", MainCanvas::isMusicPlaying);
        tap(widget("soundButton"));
        // The colour at (140, 368) shows the button's picture changing with the sound setting.
        waitUntil("sound off", () -> !MainCanvas.soundEnabled && !MainCanvas.isMusicPlaying() && pixel(140, 368) == 0x9E9E9E);
        tap(widget("soundButton"));
        waitUntil("sound on", () -> MainCanvas.soundEnabled && MainCanvas.isMusicPlaying() && pixel(140, 368) == 0x4CAF50);
    }

    @Test
    public void theAboutScreenShowsItsTitleAndPictureAndBackReturnsToTheMenu() {
        tap(widget("aboutButton"));
        waitUntil("the about screen", () -> scene() == 9 && pixels(TEXT, 50, 75) > 0 && pixel(120, 200) == 0xF59563);
        tap(widget("backButton"));
        waitUntil("the menu", () -> scene() == 3);
    }

    @Test
    public void theVersionScreenShowsItsTitleAndTheJadsVersion() {
        tap(widget("versionButton"));
        Font font = (Font) get(MainCanvas.class, "font");
        String version = "Version 1.0.0";
        // The version text is vertically centred on the 400-pixel screen, so its rows start at
        // (400 - height) / 2. A 20-pixel font would start at 190. Its text-coloured pixels in the
        // 30 rows from there must match what render draws for the same string.
        int y = (400 - font.getHeight()) >> 1;
        waitUntil("the version screen",
                () -> scene() == 10 && pixels(TEXT, 50, 75) > 0 && pixels(TEXT, y, y + 30) == textPixels(font, version));
        key(SOFT_RIGHT);
        waitUntil("the menu", () -> scene() == 3);
    }

    @Test
    public void arrowsMoveTheFocusOverTheButtonsAndFirePressesTheFocusedOne() {
        Vector focusables = (Vector) get(MainCanvas.getInstance(), "focusables");
        Widget about = widget("aboutButton");
        // Down is pressed, at most five times, until the version button has focus; one up must
        // then focus the about button.
        for (int i = 0; i < 5 && focusIndex() != focusables.indexOf(widget("versionButton")); i++) {
            key(DOWN);
        }
        key(UP);
        assertEquals(focusables.indexOf(about), focusIndex());
        assertTrue((Boolean) get(about, "highlighted"));
        // FIRE presses the focused widget, here opening the about screen, scene 9.
        key(FIRE);
        waitUntil("the about screen", () -> scene() == 9);
        key(SOFT_RIGHT);
        waitUntil("the menu", () -> scene() == 3);
    }

    @Test
    public void hidingTheGameStopsTheMusicAndShowingItStartsItAgain() {
        waitUntil("the music", MainCanvas::isMusicPlaying);
        Display display = Display.getDisplay(game);
        display.setCurrent(new Form("elsewhere"));
        waitUntil("the music to stop", () -> !MainCanvas.isMusicPlaying());
        display.setCurrent(MainCanvas.getInstance());
        waitUntil("the music", MainCanvas::isMusicPlaying);
    }

    @Test
    public void pausingAndResumingTheMidletKeepsOneGameLoop() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(game);
        access.pauseApp();
        access.startApp();
        pause(200);
        // Counts the threads with MainCanvas.run on their stack; pausing and starting again must
        // leave exactly one.
        long loops = Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(call -> call.getClassName().equals("MainCanvas") && call.getMethodName().equals("run"))).count();
        assertEquals(1, loops);
    }

    @Test
    public void textIsDrawnTheRightWayRound() {
        // an "L", centred on x 120, has its upright left of the centre and only part of its foot right of it
        int[] rgb = render((Font) get(MainCanvas.class, "font"), "L");
        // Text-coloured pixels are split by column at x 120, the centre the letter is drawn on.
        int left = 0, right = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == TEXT) {
                if (i % 240 < 120) {
                    left++;
                } else {
                    right++;
                }
            }
        }
        // More than twice as many on the left shows that the glyph is not drawn mirrored.
        assertTrue(left + " left, " + right + " right", left > 2 * right);
    }

    private static int focusIndex() {
        return ((Integer) get(MainCanvas.getInstance(), "focusIndex")).intValue();
    }

    /** How many pixels in the text colour the font draws for the text. */
    private static int textPixels(Font font, String text) {
        int[] rgb = render(font, text);
        int count = 0;
        for (int i = 0; i < rgb.length; i++) {
            count += (rgb[i] & 0xFFFFFF) == TEXT ? 1 : 0;
        }
        return count;
    }

    /** The pixels of the text drawn by the font, centred on x 120, into a 240 by 30 image. */
    private static int[] render(Font font, String text) {
        // A new mutable image starts white, so only the glyph's pixels can match TEXT.
        Image image = Image.createImage(240, 30);
        Painter painter = new Painter();
        painter.setGraphics(image.getGraphics());
        // HCENTER moves x left by half the string width, so the text straddles column 120.
        font.drawText(painter, text, 120, 0, Painter.ANCHOR_HCENTER | Painter.ANCHOR_TOP);
        int[] rgb = new int[240 * 30];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 30);
        return rgb;
    }
}
