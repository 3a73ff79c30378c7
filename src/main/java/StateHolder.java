/**
 * Shared static fields for other classes, plus four helpers. setConnection stores two
 * ComponentContext values into other classes' statics. getModel returns an UnderlayDefinition from
 * a cache keyed by id and, on a miss, builds one from file data and caches it. releaseLock and
 * clearState drop shared references. Each helper rethrows any RuntimeException through
 * ExceptionWrapper with a string naming the call and its arguments.
 */
final class StateHolder {

    static final void setConnection(ComponentContext frameConnection1,
            ComponentContext frameHandler1, boolean dirty1, byte guard) {
        try {
            UnderlayDefinition.dirty = dirty1;
            LockHolder.frameHandler = frameHandler1;
            // A guard of 107 or less also clears primaryStream.
            if (guard <= 107)
                primaryStream = null;
            Frame.frameConnection = frameConnection1;
            connectCount++;
            return;
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, "bc.A(" + (frameConnection1 != null ? "{...}" : "null") + ',' + (frameHandler1 != null ? "{...}" : "null") + ',' + dirty1 + ',' + guard + ')');
        }
    }

    static final void releaseLock(int guard) {
        try {
            // tickState is cleared while holding its monitor, so any thread already synchronized
            // on that object finishes first.
            if(WidgetCache.tickState != null) {
                synchronized (WidgetCache.tickState) {
                    WidgetCache.tickState = null;
                }
            }
            @SuppressWarnings("unused")
			int i = -6 / ((69 - guard) / 34);
            disposeCount++;
            return;
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, "bc.D(" + guard + ')');
        }
    }

    static final UnderlayDefinition getModel(int id, int guard) {
        try {
            modelRequests++;
            UnderlayDefinition underlay = (UnderlayDefinition) PacketBuffer.modelCache.findEntry(guard ^ 0xfffff822, id);
            // A cached entry is returned for any guard; only a miss depends on guard.
            if (underlay != null)
                return underlay;
            if (guard != 2013)
                return null;
            byte data[] = LandscapeLoader.loader.getFile(id, 1, guard - 1886);
            underlay = new UnderlayDefinition();
            // When there is no file data, a default definition is still colour-processed and
            // cached under id.
            if (data != null)
                underlay.processPackets(39, new ByteBuffer(data), id);
            underlay.applyColor(false);
            PacketBuffer.modelCache.releaseEntry(underlay, id, guard - 2013);
            return underlay;
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, "bc.C(" + id + ',' + guard + ')');
        }
    }

    public static void clearState(int guard) {
        try {
            // These three are always cleared; the other five are cleared only when guard is 20369.
            secondaryStream = null;
            enabledFlags = null;
            primaryStream = null;
            if (guard != 20369) {
                return;
            } else {
                fromLabel = null;
                orangeTag = null;
                flashTag = null;
                bufferCache = null;
                archiveLoader = null;
                return;
            }
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, "bc.B(" + guard + ')');
        }
    }

    static int sequence = 0;
    /**
     * Call counters incremented by getModel, releaseLock and setConnection.
     */
    static int modelRequests;
    static int disposeCount;
    static int connectCount;
    static int pending;
    static int state = 0;
    static ComponentContext primaryStream = null;
    static Sprite archiveLoader = null;
    static Sprite2 orangeTag = Assets.fromText("@or3@", true);
    static Sprite2 flashTag = Assets.fromText("flash3:", true);
    static Sprite2 fromLabel = Assets.fromText("From:  ", true);
    static ByteBuffer bufferCache = new ByteBuffer(8);
    /**
     * 25 flags; only indices 21, 23 and 24 are false.
     */
    static boolean[] enabledFlags = {
            true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, true, true, true, false, true, false, false
    };
    static int generation = 0;
    static ComponentContext secondaryStream = null;
    static int sizeHint = 0, spareSlot = 0;

    /** Frame images released by WidgetCache.clearStatics. */
    static IndexedSprite image;
    static IndexedSprite overlayImage;

    /** Reset to 0 when the music stops (ClipMixer.sendStream). */
    static int counter;

    /** Mouse x where an item drag started (the y is client.dragStartY). */
    static int dragStartX;
}
