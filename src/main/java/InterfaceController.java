/**
 * Static client helpers. tickTimer turns wall-clock time into whole steps for Projectile.stream
 * through a shared millisecond accumulator. sendCommand and closeAllInterfaces drive the track
 * table and the open interface slots, and acquireBuffer hands out byte arrays from three
 * size-keyed pools. createBuffer and createIndex build a FontRenderer and a ResourceRequest from
 * shared statics, and clearStrings drops those statics. Every method wraps a RuntimeException with
 * a tag naming it and its arguments before rethrowing, and most bump a per-method counter.
 */
final class InterfaceController {

    static final void tickTimer(byte check) {
        try {
            tickCount++;
            if (Display.ticker == null)
                return;
            long now = System.currentTimeMillis();
            if(check != 25)
                return;
            // Returns when the clock has not moved past the last tick, so elapsed below is always
            // positive and lastTickTime never goes backwards.
            if(~now >= ~WallDecoration.lastTickTime)
                return;
            Display.ticker.advanceTo(now);
            int elapsed = (int)(-WallDecoration.lastTickTime + now);
            WallDecoration.lastTickTime = now;
            // PacketBuffer.accumulated is shared state, so the add, the step count and the subtraction
            // all happen under one lock.
            synchronized (TickSync.class)
            {
                PacketBuffer.accumulated += VisibilityMap.rate * elapsed;
                // A backlog of 2000 * rate is always held back before any step is taken. Example:
                // rate 1, accumulator 0 and 3500 ms elapsed give 3500, then (3500 - 2000) / 1000 =
                // 1 step, which leaves 2500.
                int steps = (-2000 * VisibilityMap.rate + PacketBuffer.accumulated) / 1000;
                if (~steps < -1)
                {
                    if (Projectile.stream != null)
                        Projectile.stream.applyLevel(steps);
                    // Only the milliseconds for the steps applied are removed, so the remainder
                    // carries into the next tick. This subtraction happens even when
                    // Projectile.stream is null.
                    PacketBuffer.accumulated -= steps * 1000;
                }
            }
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, new StringBuffer("ja.G(").append(check).append(')').toString());
        }
    }

    /**
     * Nulls the cached sprites and references. bufferCache is among them, so a later createBuffer
     * passes null to FontRenderer unless the field is set again.
     */
    public static void clearStrings(int check) {
        try {
            streamLabel = null;
            renderer = null;
            amountPrompt = null;
            noResponseText = null;
            if (check >= -56)
                sessionCode = -111;
            bufferCache = null;
            closeHint = null;
            ownerRef = null;
            socketRef = null;
            resourceRef = null;
            activePanel = null;
            widgetPools = null;
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, new StringBuffer("ja.D(").append(check).append(')').toString());
        }
    }

    static final void sendCommand(int command, int check) {
        try {
            commandCount++;
            if(Session.table == null)
                return;
            // While a delay is pending, the command is remembered in Frame.nextId and played now
            // only if client.flowGuard is set. With nothing pending, it is dropped.
            if(MouseHandler.delay != 0)
            {
                if(SceneObject.pending == null)
                {
                    check = -45 / ((-47 + check) / 45);
                    return;
                }
                Frame.nextId = command;
                if(!client.flowGuard)
                {
                    check = -45 / ((-47 + check) / 45);
                    return;
                }
            }
            // True when currentId is 0 or more. Only then does the command become current and
            // start on the table at position 0.
            if(~ConnectionState.currentId <= -1)
            {
                ConnectionState.currentId = command;
                Session.table.playTrack(0, (byte)91, command);
            }
            check = -45 / ((-47 + check) / 45);
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, new StringBuffer("ja.C(").append(command).append(',').append(check).append(')').toString());
        }
    }

    // hands out a pooled buffer for the three common sizes, otherwise a new one
    static final synchronized byte[] acquireBuffer(int size, byte check) {
        try {
            acquireCount++;
            if (-30 % ((-check + 63) / 60) != 0)
                ;
            // Sizes 100, 5000 and 30000 pop from their own stack when it is non-empty. The slot is
            // nulled so that the pool stops referencing the array the caller now owns. Pooled
            // arrays are not cleared here and may hold earlier data.
            if(~size == -101 && GameText.smallCount > 0)
            {
                byte buffer[] = BufferStore.smallBuffers[--GameText.smallCount];
                BufferStore.smallBuffers[GameText.smallCount] = null;
                return buffer;
            }
            if(~size == -5001 && BufferCounts.mediumCount > 0) {
                byte buffer[] = ArrayPool.mediumBuffers[--BufferCounts.mediumCount];
                ArrayPool.mediumBuffers[BufferCounts.mediumCount] = null;
                return buffer;
            } else
            if(size == 30000 && Messages.largeCount > 0)
            {
                byte buffer[] = Font2.largeBuffers[--Messages.largeCount];
                Font2.largeBuffers[Messages.largeCount] = null;
                return buffer;
            }
            else
            {
                // Any other size, or an empty pool, gets a fresh zero-filled array.
                return new byte[size];
            }
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, new StringBuffer("ja.A(").append(size).append(',').append(check).append(')').toString());
        }
    }

    /**
     * Sends packet 109 first. It then releases each open interface slot through
     * AssetQueue.setScreen, sets the slot to -1 and raises the redraw flags that slot needs.
     */
    static final void closeAllInterfaces(byte check) {
        try {
            if(check != -11)
                activePanel = null;
            closeCount++;
            MusicDevice.outBuffer.startPacket(109, 255);
            if(ScreenRenderer.selectedIndex != -1)
            {
                AssetQueue.setScreen(ScreenRenderer.selectedIndex, 9721);
                WallObject.useOverrideText = false;
                ScreenRenderer.selectedIndex = -1;
                SceneState.redrawSidebar = true;
                Entity.redrawTabs = true;
            }
            // Same as chatInterface != -1.
            if(~Huffman.chatInterface != 0)
            {
                AssetQueue.setScreen(Huffman.chatInterface, 9721);
                WallObject.useOverrideText = false;
                Font2.redrawChatbox = true;
                Huffman.chatInterface = -1;
            }
            // Counts every call that gets this far, whether or not a slot was open.
            WidgetCache.refreshCount++;
            if(ItemDefinition.lastInteraction != -1)
            {
                AssetQueue.setScreen(ItemDefinition.lastInteraction, 9721);
                ItemDefinition.lastInteraction = -1;
                AssetQueue.changeState(30, 23626);
            }
            if(TileShading.lastIndex != -1)
            {
                AssetQueue.setScreen(TileShading.lastIndex, 9721);
                TileShading.lastIndex = -1;
            }
            if(InterfaceScreen.clickState == -1)
                return;
            // With check -11, -11 XOR 0xffffda0c is 9721, the same argument the other setScreen
            // calls use.
            AssetQueue.setScreen(InterfaceScreen.clickState, check ^ 0xffffda0c);
            InterfaceScreen.clickState = -1;
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, new StringBuffer("ja.E(").append(check).append(')').toString());
        }
    }

    /**
     * The renderer is built from the current statics before GameWindow.clearReferences runs.
     */
    static final FontRenderer createBuffer(int check) {
        try {
            panelCount++;
            FontRenderer font = new FontRenderer(Font2.offsets, SceneCollisionMap.heightCache, HeightTable.heights, bufferCache, SpritePixels.dataBlocks);
            GameWindow.clearReferences(-102);
            if(check != 2000)
                renderer = null;
            return font;
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, new StringBuffer("ja.B(").append(check).append(')').toString());
        }
    }

    /**
     * Returns null unless check is -9759. The ResourceRequest gets a FileCache over the index's
     * own file only when Entity.cacheFile is open, and otherwise a null cache.
     */
    static final ResourceRequest createIndex(boolean tailFlag, int index, boolean headFlag, int check, boolean midFlag) {
        try {
            if(check != -9759)
                return null;
            indexCount++;
            FileCache cacheFile = null;
            if(Entity.cacheFile != null)
                cacheFile = new FileCache(index, Entity.cacheFile, Display.indexFiles[index], 1000000);
            return new ResourceRequest(cacheFile, IndexStore.dataFile, index, headFlag, midFlag, tailFlag);
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, new StringBuffer("ja.F(").append(tailFlag).append(',').append(index).append(',').append(headFlag).append(',').append(check).append(',').append(midFlag).append(')').toString());
        }
    }

    static Frame ownerRef;

    static Sprite2 streamLabel;

    static int[] bufferCache;

    static Sprite2 noResponseText;

    /**
     * Set to -111 by clearStrings depending on its check argument.
     */
    static int sessionCode;

    static int acquireCount;

    static Sprite2 amountPrompt;

    static int commandCount;

    static Sprite[] widgetPools;

    static SpriteCanvas socketRef;

    /**
     * Shown as a hint while an interface is open.
     */
    static Sprite2 closeHint = Assets.fromText("Please close the interface you have open before using (Wreport abuse(W", true);

    static int panelCount;

    static int defaultMode = 1;

    static int closeCount;

    static ResourceRequest activePanel;

    static int indexCount;

    static int tickCount;

    static Sprite2 renderer;
    // The scene graph; renderer above is the text " with @lre@".
    static Scene scene;

    static Resource resourceRef;

    static {
        // Builds the remaining text sprites once, when the class is initialized. clearStrings
        // later nulls them along with the others.
        noResponseText = Assets.fromText("No response from server", true);
        renderer = Assets.fromText(" with @lre@", true);
        streamLabel = Assets.fromText(" (Xskill)2", true);
        amountPrompt = Assets.fromText("Enter amount:", true);
    }


    /** One of the frame images released by WidgetCache.clearStatics. */
    static IndexedSprite image;
}
