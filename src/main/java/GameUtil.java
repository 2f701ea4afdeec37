/*
 * Static helpers shared by the game: a reader for packed .bin resources, random numbers,
 * little-endian decoding and small string and array utilities. A resource file starts with a
 * 2-byte little-endian entry count, then that many 4-byte little-endian offsets, then the data;
 * entry i spans offsets[i] to offsets[i+1]. openResource fills resourcePath, resourceCount,
 * offsets and optionally cache, and readResource relies on them, so a resource must be opened
 * before any entry is read, and unloadResources invalidates every entry.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public final class GameUtil {

    private static Random random = new Random();

    private static final String[] labelSuffixes = { "", "K", "M", "B" };

    private static String resourcePath;

    private static int resourceCount;

    private static int[] offsets;

    private static byte[][] cache;

    /**
     * Loads a binary file from storage. The file format is a series of byte
     * arrays. A table of offsets is used to effectively select these arrays
     * 
     * @param id
     *            The final resource filepath is "/" + id + ".bin"
     * @param persistInMemory
     *            Not used; the resource is never cached
     * @return Whether the entire resource was successfully loaded
     */
    public static boolean loadResource(int id, boolean persistInMemory) {
        return openResource(id + "", false);
    }

    private static boolean openResource(String resourceFile,
            boolean persistInMemory) {
        String path = "/" + resourceFile + ".bin";

        // Clears the previous resource first, so its offsets or cache are never read against the
        // new path.
        unloadResources();
        resourcePath = path;

        try {
            InputStream inputStream = "".getClass().getResourceAsStream(path);
            System.gc();

            // Example: first bytes 0x05 and 0x01 give 5 + (1 << 8) = 261 entries.
            resourceCount = inputStream.read() & 255;
            resourceCount += (inputStream.read() & 255) << 8;

            offsets = new int[resourceCount];

            for (int i = 0; i < resourceCount; i++) {
                offsets[i] = inputStream.read() & 255;
                offsets[i] += (inputStream.read() & 255) << 8;
                offsets[i] += (inputStream.read() & 255) << 16;
                offsets[i] += (inputStream.read() & 255) << 24;
            }

            if (persistInMemory) {
                cache = new byte[resourceCount][];
                // The last offset only marks where the previous entry ends, so resourceCount - 1
                // entries are cached and zero-size ones stay null.
                for (int i = 0; i < resourceCount - 1; i++) {
                    int size = offsets[i + 1] - offsets[i];
                    if (size > 0) {
                        cache[i] = new byte[size];
                        readFully(inputStream, cache[i], 0, cache[i].length);
                    }
                }
            }

            inputStream.close();
            System.gc();
            return true;
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        return false;
    }

    public static void unloadResources() {
        resourcePath = null;
        offsets = null;
        for (int i = 0; i < resourceCount && cache != null; i++) {
            cache[i] = null;
        }
        cache = null;
        resourceCount = 0;
        System.gc();
    }

    public static byte[] readResource(int index, boolean allocate) {
        // Valid indices run from 0 to resourceCount - 2, since each entry needs the next offset as
        // its end; a zero-size entry also yields null.
        if (index < 0 || index >= resourceCount - 1) {
            return null;
        }

        int size = offsets[index + 1] - offsets[index];
        if (size == 0) {
            return null;
        } else if (cache != null) {
            byte[] res = new byte[size];
            System.arraycopy(cache[index], 0, res, 0, res.length);
            return res;
        }

        byte[] resv = null;

        try {
            // Without a cache, each call reopens the file and skips byte by byte to the entry:
            // with 3 entries and offsets[1] = 10, entry 1 starts after 2 + 12 + 10 = 24 bytes.
            InputStream inputStream = "".getClass()
                    .getResourceAsStream(resourcePath);
            for (int skip = 2 + 4 * resourceCount + offsets[index]; skip > 0; skip--) {
                inputStream.read();
            }
            resv = new byte[size];
            readFully(inputStream, resv, 0, resv.length);
            inputStream.close();

        } catch (Exception e) {
        }

        System.gc();
        return resv;
    }

    private static void readFully(InputStream inputStream, byte[] buffer,
            int offset, int length) throws IOException {
        // Fills the buffer with one read() call per byte rather than a bulk read.
        for (int i = 0; i < length; i++) {
            buffer[i + offset] = (byte)((inputStream.read() & 255));
        }
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static void log(String text) {
    }

    public static int randomValue(int min, int max) {
        int value = random.nextInt(1001);

        return value;
    }

    public static int randomInt(int max) {
        return random.nextInt(max);
    }

    public static byte readByte(byte[] input, int index) {
        return input[index];
    }

    public static short readShort(byte[] input, int index) {
        // Little-endian: bytes 0x34 and 0x12 give 0x1234, cast to a signed short.
        return (short) (input[index] & 255 | (input[index + 1] & 255) << 8);
    }

    public static int readInt(byte[] input, int index) {
        return input[index] & 255 | (input[index + 1] &65535) << 8 & 65535 |
                (input[index + 2] &16777215) << 16 & 16777215 | input[index + 3] << 24;
    }

    public static String replaceAll(String input, String search,
            String replacement) {
        StringBuffer buffer = new StringBuffer();
        int searchLength = search.length();
        int offset = 0;
        // Replaces non-overlapping matches from left to right and copies the text between them:
        // replaceAll("aXbX", "X", "-") returns "a-b-".
        int index = input.indexOf(search);

        while (index != -1) {
            buffer.append(input.substring(offset, index)).append(replacement);
            offset = index + searchLength;

            index = input.indexOf(search, offset);
        }

        buffer.append(input.substring(offset, input.length()));

        return buffer.toString();
    }

    public static String formatThousands(String input) {
        int i;

        StringBuffer strBuf = new StringBuffer();
        // Walks the input from its last character, adding a dot before every third one, then
        // reverses: "1234567" is built as "765.432.1" and returned as "1.234.567".
        for (i = 0; i < input.length(); i++) {
            if ((i > 0) && ((i % 3) == 0)) {
                strBuf.append(".");
            }
            strBuf.append(input.charAt(input.length() - 1 - i));
        }
        return strBuf.reverse().toString();
    }

    public static Bitmap createFilledBitmap(int width, int height, int color,
            byte alpha) {
        int[] data = new int[240 * 400];
        color = color & 0xFFFFFF | 206 << 24; // fixed alpha of 206
        
        for (int i = 0; i < 240 * 400; i++) {
            data[i] = color;
        }
        return Bitmap.createRGBImage(data, 240, 400, true);
    }

    public static int[] reverseArray(int[] array) {
        if (array == null)
            return null;

        int i = 0;
        // Swaps the ends toward the middle in place and returns the same array; the middle element
        // of an odd-length array stays put.
        for (int j = array.length - 1; j > i; j--, i++) {
            int z = array[j];
            array[j] = array[i];
            array[i] = z;
        }
        return array;
    }
}
