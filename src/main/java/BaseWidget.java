/**
 * Holds shared static label sprites and call counters for widgets, plus a base layout call that
 * hands work to a delegate model. A 128-slot circular queue guarded by Monitors.lock is drained
 * one entry per advanceQueue call, which copies that entry into shared static fields. clearLabels
 * and clearReferences release shared sprites and tables; once clearLabels has run, the three label
 * fields are null and must not be drawn. forwardLayout depends on getDelegate, and passes the
 * layout on only when that returns a model.
 */
abstract class BaseWidget extends Assets {

    static int pendingA;

    static int pendingB;

    /**
     * Starts at 1000 and is replaced by the delegate's value each time forwardLayout finds a
     * delegate.
     */
    int lastHeight = 1000;

    static int lastIndex = -1;

    static int selectionState;

    static int focusIndex = -1;

    static int childCount;

    static Sprite2 closeLabel = Assets.fromText("Close", true);

    static boolean hidden = false;

    static Sprite2 retryLabel = Assets.fromText("Please try again)3", true);

    static int clickCount;

    static int layoutCount;

    static int updateCount;

    static Sprite2 redLabel = Assets.fromText("red:", true);

    static int callCount;

    /**
     * A nonzero clearCache drops the label sprites first; clearLabels(83) also sets focusIndex to
     * 71. The input call then runs, and pendingA counts the dispatch.
     */
    static final void dispatchInput(int clearCache, int type) {
        try {
            if (clearCache != 0) {
                clearLabels(83);
            }
            Input.a(type, null, 1, 0, false);
            ++pendingA;
        } catch (RuntimeException runtimeexception) {
            throw ExceptionWrapper.wrapException(runtimeexception, "qc.CB(" + clearCache + ',' + type + ')');
        }
    }

    /**
     * Nulls the retry, red and close label sprites. Any nonzero x also sets focusIndex to 71,
     * while zero leaves it unchanged.
     */
    public static void clearLabels(int x) {
        try {
            retryLabel = null;
            redLabel = null;
            closeLabel = null;
            if (x != 0) {
                focusIndex = 71;
            }
        } catch (RuntimeException runtimeexception) {
            throw ExceptionWrapper.wrapException(runtimeexception, "qc.BB(" + x + ')');
        }
    }

    public BaseWidget() {
    }

    /**
     * Returns null in every case here. Passing false first recurses once with true, so childCount
     * rises by two for false and by one for true.
     */
    Model getDelegate(boolean b) {
        try {
            if (!b) {
                getDelegate(true);
            }
            ++childCount;
            return null;
        } catch (RuntimeException runtimeexception) {
            throw ExceptionWrapper.wrapException(runtimeexception, "qc.C(" + b + ')');
        }
    }

    /**
     * Pops one entry from the shared queue, or returns false with nothing changed when head
     * already equals Config.queueLength.
     */
    static final boolean advanceQueue(byte b) {
        try {
            ++layoutCount;
            synchronized (Monitors.lock) {
                // The division needs b to make (38 - b) / 57 nonzero; for example, b = -19 gives
                // 57 / 57 = 1. For b from -18 to 94 it throws ArithmeticException, which the catch
                // below wraps.
                int check = 117 / ((-b + 38) / 57);
                if (Queue.head != Config.queueLength) {
                    // The item and its state are both read at the same head index before head
                    // moves, so the two stay matched.
                    SpriteCanvas.frameCount = Current.item = (Assets.lookupTable[Queue.head]);
                    KeyState.typedChar = GameWindow.stateFlag = (Tables.states[Queue.head]);
                    // Since + binds tighter than &, this is (head + 1) masked with 0x7f, which
                    // wraps a 128-entry ring; head 127 becomes 0.
                    Queue.head = (0x7f & Queue.head + 1);
                    return true;
                }
                return false;
            }
        } catch (RuntimeException runtimeexception) {
            throw ExceptionWrapper.wrapException(runtimeexception, "qc.DB(" + b + ')');
        }
    }

    /**
     * Drops each shared table and buffer listed. When ignored is -9 or above, the label sprites go
     * too, through clearLabels(52), which also sets focusIndex to 71.
     */
    static final void clearReferences(byte ignored) {
        try {
            Panels.root = null;
            SceneRenderer.scratch = null;
            Tables.cache = null;
            Overlays.layer = null;
            ByteBuffer.table = null;
            Game.background = null;
            Registry.entries = null;
            if (ignored >= -9) {
                clearLabels(52);
            }
            LockHolder.held = null;
            Slots.pending = null;
            ++updateCount;
            Buffers.scratchBuffer = null;
            SceneRenderer.delays = null;
            SceneCollisionMap.list = null;
        } catch (RuntimeException runtimeexception) {
            throw ExceptionWrapper.wrapException(runtimeexception, "qc.EB(" + ignored + ')');
        }
    }

    /**
     * Counts the call, copies the delegate's lastHeight, then forwards all nine arguments to the
     * delegate unchanged. With the getDelegate shown here, which returns null, it stops at the
     * null check.
     */
    void forwardLayout(int x, int y, int width, int height, int offsetX, int offsetY, int screenWidth, int screenHeight, int uid) {
        try {
            ++callCount;
            Model delegate = this.getDelegate(true);
            if (delegate == null) {
                return;
            }
            lastHeight = delegate.lastHeight;
            delegate.forwardLayout(x, y, width, height, offsetX, offsetY, screenWidth, screenHeight, uid);
        } catch (RuntimeException runtimeexception) {
            throw ExceptionWrapper.wrapException(runtimeexception, "qc.DA(" + x + ',' + y + ',' + width + ',' + height + ',' + offsetX + ',' + offsetY + ',' + screenWidth + ',' + screenHeight + ',' + uid + ')');
        }
    }
}
