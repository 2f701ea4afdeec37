import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;

/**
 * Runs the MIDlet in MicroEmulator's Headless host, once per test JVM (each test class has a JVM
 * of its own), and drives MainCanvas as the host does: key and pointer events through the
 * display, frames painted by the game's own thread.
 */
abstract class GameHost {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static TwoZeroFourEightSaga game;

    /** The pixels of the last frame the host finished painting. */
    private static volatile int[] frame;

    /** How many frames the host has finished painting. */
    private static volatile int frames;

    static synchronized void start() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240",
                    "400", "--propertiesjad", "target/TwoZeroFourEightSaga.jad", "TwoZeroFourEightSaga"});
            game = (TwoZeroFourEightSaga) MIDletBridge.getCurrentMIDlet();
            EmulatorContext host = (EmulatorContext) get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
            host.getDisplayComponent().addDisplayRepaintListener(
                    image -> {
                        frame = ((BufferedImage) ((J2SEMutableImage) image).getImage()).getRGB(0, 0, 240, 400, null, 0, 240);
                        frames++;
                    });
            waitUntil("the main menu after the intro and loading", () -> scene() == 3, 20000);
        }
    }

    /** A new game on the board, from the menu or from the board (through its menu or buy panel). */
    static void newGame() {
        if (scene() == 4) {
            key(SOFT_RIGHT);
            waitUntil("the menu panel", () -> scene() == 3 || selection() == 1);
            if (scene() == 4) {
                tap(widget("leftButton"));
            }
        }
        waitUntil("the menu", () -> scene() == 3);
        tap(widget("playButton"));
        waitUntil("the board", () -> scene() == 4);
        // the board's first frame sets subState; until then it still holds the last game's
        nextFrames();
        waitIdle();
    }

    /** Lays out the board, values[y][x], 0 for an empty cell. */
    static void setBoard(int[][] values) {
        Board board = MainCanvas.board.board;
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                board.cells[x][y] = values[y][x] == 0 ? null : new Tile(new Point(x, y), values[y][x], MainCanvas.tileSheet);
            }
        }
    }

    /** A full board that one move right (of its top row) locks, whatever tile then appears. */
    static final int[][] LOCKING = {{8, 16, 32, 0}, {64, 128, 256, 512}, {8, 16, 32, 64}, {64, 128, 256, 512}};

    static int value(int x, int y) {
        Tile tile = MainCanvas.board.board.cells[x][y];
        return tile == null ? 0 : tile.value;
    }

    static int tileCount() {
        return 16 - MainCanvas.board.board.emptyCells().size();
    }

    /** Waits until the last move's slides, merges, spawn and pops are done. */
    static void waitIdle() {
        waitUntil("the board to settle", () -> ((Integer) get(MainCanvas.class, "subState")).intValue() == 3);
    }

    // ### INPUT, AS THE HOST SENDS IT ###

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
    }

    static void key(int code) {
        display().keyPressed(code);
        nextFrames();
        display().keyReleased(code);
        nextFrames();
    }

    /** Holds the widget until the game has taken the press, then lets go. */
    static void tap(Widget widget) {
        int x = widget.x + 2, y = widget.y + 2;
        display().pointerPressed(x, y);
        waitUntil("the press", widget::isPressed);
        display().pointerReleased(x, y);
        nextFrames();
    }

    static void swipe(int fromX, int fromY, int toX, int toY) {
        display().pointerPressed(fromX, fromY);
        nextFrames();
        display().pointerDragged((fromX + toX) / 2, (fromY + toY) / 2);
        nextFrames();
        display().pointerDragged(toX, toY);
        nextFrames();
        display().pointerReleased(toX, toY);
        nextFrames();
    }

    /**
     * Waits for two more frames. Events and frames take turns on the host's one event thread, and a
     * frame can hold it long (opening a sound player, say), so the second frame is one that the game
     * painted after the event sent before it.
     */
    static void nextFrames() {
        int end = frames + 2;
        waitUntil("two more frames", () -> frames >= end);
    }

    // ### STATE ###

    /** The colour of a pixel of the last frame the host finished painting. */
    static int pixel(int x, int y) {
        return frame[y * 240 + x] & 0xFFFFFF;
    }

    /** How many pixels of the last frame, in rows top to bottom - 1, have the colour. */
    static int pixels(int colour, int top, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < 240; x++) {
                count += pixel(x, y) == colour ? 1 : 0;
            }
        }
        return count;
    }

    static int scene() {
        return ((Integer) get(MainCanvas.class, "scene")).intValue();
    }

    static int selection() {
        return ((Integer) get(MainCanvas.class, "selection")).intValue();
    }

    static Widget widget(String name) {
        return (Widget) get(MainCanvas.getInstance(), name);
    }

    /** A private field of an object, or a static one of a class. */
    static Object get(Object owner, String name) {
        try {
            Class type = owner instanceof Class ? (Class) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The saved record of SaveManager's store, read back into the game's fields by a new load. The
     * fields are first set to other values, so that only the load can give them the saved ones.
     */
    static void reload() {
        MainCanvas.retries = -1;
        MainCanvas.licensed = !MainCanvas.licensed;
        BoardController.highScore = -1;
        new SaveManager().load();
    }

    static int records(String storeName) throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            return store.getNumRecords();
        } finally {
            store.closeRecordStore();
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, condition, 5000);
    }

    static void waitUntil(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + " in scene " + scene() + ", selection " + selection(), System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
