/*
 * Keeps label and message sprites built from text in the static initializer, plus shared buffers
 * and counters. Alongside them sit separate static helpers: crc32 checksums a byte range,
 * getCanvas finds a drawing surface, loadModels turns an archive into sprites, and clear drops
 * sprite references so they can be collected.
 */
import java.awt.Component;

final class Messages {

    static Sprite2 continueLabel;
    static Sprite2 offLabel;
    static Sprite2 timeoutMessage;
    private static Sprite2 dropLabel;
    static Sprite2 soundMessage;
    static Sprite2 titleLabel;
    static int[] indexBuffer;
    static int pendingFlag;
    static int crcCount;
    static Sprite2 selectedLabel;
    static Sprite2 fromLabel;
    static Sprite2 passwordHint;
    static int spacing;
    static int readCount;
    static Sprite2 importMessage;
    static boolean muted;
    static WidgetCache cache;
    static int offsetX;
    static int loadCount;

    /**
     * Checksums bytes[start..end-1] with a register that starts at -1. Each byte goes through
     * Indices.crcTable, indexed by the low 8 bits of the byte XOR the register, and the complement
     * of the register is returned, so an empty range gives 0. Any flag other than 111 then runs
     * clear(false), nulling most labels as well as indexBuffer and cache.
     */
    static final int crc32(int start, int end, byte[] bytes, byte flag) {
        boolean checkedDropCommand = client.loopFlag;
        try {
            int acc = -1;
            // with the loop flag set the first byte is taken before the end is checked
            boolean checkEnd = !checkedDropCommand;
            int bytePos = start;
            while (true) {
                if (checkEnd) {
                    if (end <= bytePos) {
                        break;
                    }
                    checkEnd = !checkEnd;
                } else {
                    acc = acc >>> -936101592 ^ Indices.crcTable[0xff & (bytes[bytePos] ^ acc)];
                    bytePos++;
                    checkEnd = !checkEnd;
                }
            }
            int crc = ~acc;
            if (flag != 111) {
                clear(false);
            }
            // crcCount counts only calls that get this far without failing.
            crcCount++;
            return crc;
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "fe.B(" + start + ',' + end + ','
                    + (bytes != null ? "{...}" : "null") + ',' + flag + ')');
        }
    }

    /**
     * Prefers BzipTables.canvas, then TextureProvider.frame; when neither is set it returns null
     * for a salt of 109 or more.
     */
    static final Component getCanvas(int salt) {
        try {
            readCount++;
            if (BzipTables.canvas != null) {
                return BzipTables.canvas;
            }
            if (TextureProvider.frame != null) {
                return TextureProvider.frame;
            }
            if (salt < 109) {
                crc32(96, 121, null, (byte) -124);
            }
            return null;
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "fe.C(" + salt + ')');
        }
    }

    /**
     * Returns null when VisibilityMap.loadArchive reports failure for paletteArchive and
     * spriteIndex in context, so callers must handle a null array; otherwise returns what
     * ConnectionState.buildSprites builds.
     */
    static final IndexedSprite[] loadModels(ComponentContext context, int spriteArchive,
            int paletteArchive, int spriteIndex) {
        try {
            loadCount++;
            int divisorCheck = -117 % ((spriteArchive + 56) / 58);
            if (!VisibilityMap.loadArchive((byte) 114, paletteArchive, context, spriteIndex)) {
                return null;
            }
            return ConnectionState.buildSprites((byte) -127);
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "fe.D("
                    + (context != null ? "{...}" : "null") + ',' + spriteArchive + ','
                    + paletteArchive + ',' + spriteIndex + ')');
        }
    }

    /**
     * Always nulls eight references, indexBuffer and cache among them; clearAll also nulls
     * passwordHint, titleLabel, soundMessage and importMessage, while the numeric fields and muted
     * keep their values.
     */
    public static void clear(boolean clearAll) {
        try {
            continueLabel = null;
            timeoutMessage = null;
            indexBuffer = null;
            selectedLabel = null;
            dropLabel = null;
            cache = null;
            offLabel = null;
            fromLabel = null;
            if (clearAll) {
                passwordHint = null;
                titleLabel = null;
                soundMessage = null;
                importMessage = null;
            }
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "fe.A(" + clearAll + ')');
        }
    }

    static {
        continueLabel = Assets.fromText("Click to continue", true);
        offLabel = Assets.fromText("Off", true);
        timeoutMessage = Assets.fromText("Connection timed out", true);
        dropLabel = Assets.fromText("Drop", true);
        indexBuffer = new int[2000];
        fromLabel = Assets.fromText("From", true);
        titleLabel = Assets.fromText("title)3jpg", true);
        passwordHint = Assets.fromText("We suspect someone knows your password)3", true);
        importMessage = Assets.fromText("Importing models )2 ", true);
        // selectedLabel starts as the same sprite object as dropLabel.
        selectedLabel = dropLabel;
        spacing = 20;
        offsetX = 0;
        soundMessage = Assets.fromText("Prepared sound engine", true);
        muted = false;
        cache = new WidgetCache(64);
    }

    /** Number of 30000-byte buffers pooled in Font2.largeBuffers. */
    static int largeCount;
}
