/**
 * Holds static text sprites, a small scratch buffer, a texture set, a loader reference and call
 * counters, all set up by the static initializer when the class loads, next to per-instance index
 * fields and three BaseWidget references. clearCaches drops the static object references, and
 * isValidRange is a counted range test on an int.
 */
final class LandscapeLoader {
    static long timeStamp;
    static int oCount;
    int yIndex;
    BaseWidget pointB;
    static int tileHeights[][][];
    int vIndex;
    int qIndex;
    static boolean ready;
    static SpriteCanvas textureSet;
    int baseX;
    static int pCount;
    BaseWidget pointA;
    int tIndex;
    BaseWidget pointC;
    static int checkCount;
    static ComponentContext loader;
    static int[] scratchBuffer;
    static int fixedValue;
    static int nCount;
    static int callCount;
    static int gridSize;
    static Sprite2 loadingWait;
    static int xIndex;
    static int initCount;
    static Sprite2 highlightText;

    public static void clearCaches(byte b) {
        try {
            loadingWait = null;
            tileHeights = null;
            textureSet = null;
            scratchBuffer = null;
            loader = null;
            highlightText = null;
            int unused = -122 % ((43 - b) / 56);
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "lb.B(" + b + ')');
        }
    }

    /**
     * Counts each call in checkCount. The test ~value <= -49 is the same as value >= 48, so the
     * result is true only for 48 through 57: 48 and 57 pass, while 47 and 58 fail.
     */
    static final boolean isValidRange(int b, int value) {
        try {
            ++checkCount;
            if (b != 57) {
                isValidRange(-32, 65);
            }

            if (~value <= -49 && value <= 57) {
                return true;
            } else {
                return false;
            }
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "lb.A(" + b + ',' + value + ')');
        }
    }

    static {
        loadingWait = Assets.fromText("Loading )2 please wait)3", true);
        scratchBuffer = new int[5];
        nCount = 0;
        pCount = 0;
        fixedValue = -1;
        timeStamp = 0L;
        callCount = 0;
        highlightText = Assets.fromText(" @whi@", true);
    }

    /** One of the frame images released by WidgetCache.clearStatics. */
    static IndexedSprite image;
}
