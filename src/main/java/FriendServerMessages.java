/**
 * Holds static text sprites, counters and scene references, and steps the list of projectiles each
 * cycle. updateMessages walks SceneLists.loader from its last entry back to its first. It unlinks
 * entries that left the current plane (InterfaceScreen.lastOpenedId) or passed their end cycle,
 * re-aims started ones at a mob or player from Sprite2.entryTable or PlayerTable.players, then
 * advances them and adds them to InterfaceController.scene. mixHash folds two ints into a value
 * from 0 to 255, setCurrentPanel stores a stream in StateHolder.primaryStream, and clearResources
 * nulls ten static references. Every method rethrows a RuntimeException wrapped by
 * ExceptionWrapper with its arguments in the message.
 */
final class FriendServerMessages {
    public static void clearResources(int mode) {
        try {
            fullSpriteName = null;
            chatHistory = null;
            messageQueue = null;
            lookupTable = null;
            if (mode >= -118)
                spriteList = null;
            glowPrefix = null;
            membersWarning = null;
            spriteList = null;
            highlightTag = null;
            messagePrefix = null;
            connectingText = null;
        } catch (RuntimeException e) {
            // The mode value is put into the message, so mode 5 gives "wd.C(5)".
            throw ExceptionWrapper.wrapException(e, "wd.C(" + mode + ')');
        }
    }

    static final void setCurrentPanel(int currentPanel, ComponentContext stream) {
        try {
            // Counts every call, including ones with a null stream; the stream is stored as given.
            handledCount++;
            StateHolder.primaryStream = stream;
            // Any nonzero currentPanel sets pendingAction to -94, while zero leaves it as it was.
            if (currentPanel != 0)
                pendingAction = -94;
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e,
                    "wd.D(" + currentPanel + ',' + (stream != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * Walks the scene list: drops entries that left the current plane or expired,
     * re-aims started ones at their target mob and adds them to the scene.
     */
    static final void updateMessages(int invokedFromEntityDrawer) {
        boolean isClient = client.altMode;
        try {
            // Only the argument -1 does any work; any other value returns without touching the
            // list.
            if (invokedFromEntityDrawer == -1) {
                updateCount++;
                boolean skipEndCheck = isClient;
                // The cursor starts at the tail with getLast and moves with previousCursor, so
                // entries are visited from last to first until the cursor yields null.
                for (Projectile decostructionHost = (Projectile) SceneLists.loader
                        .getLast(113); ; decostructionHost = (Projectile) SceneLists.loader
                        .previousCursor((byte) -19)) {
                    if (decostructionHost == null && !skipEndCheck)
                        break;
                    skipEndCheck = false;
                    // An entry on another plane, or whose endCycle is already below the current
                    // cycle MouseRecorder.worldOffset, is unlinked; unless client.altMode is set
                    // it is then skipped.
                    if ((decostructionHost.plane != InterfaceScreen.lastOpenedId)
                            || (MouseRecorder.worldOffset > decostructionHost.endCycle)) {
                        decostructionHost.unlink(true);
                        if (!isClient)
                            continue;
                    }
                    // An entry whose startCycle is still ahead is left untouched for a later pass;
                    // with startCycle 100 and worldOffset 95 nothing happens to it this time.
                    if (MouseRecorder.worldOffset >= decostructionHost.startCycle) {
                        // A positive targetIndex names a mob by its index plus one, so 1 reads
                        // entryTable[0].
                        if (decostructionHost.targetIndex > 0) {
                            Entity npc = Sprite2.entryTable[decostructionHost.targetIndex - 1];
                            // ~v equals -v - 1, so these bounds mean 0 <= fineX < 13312 and 0 <=
                            // fineY < 13312. A mob outside them leaves the aim unchanged. The aim
                            // height is the ground height under the mob minus heightOffset.
                            if (npc != null
                                    && ~npc.fineX <= -1
                                    && ~npc.fineX > -13313
                                    && npc.fineY >= 0
                                    && ~npc.fineY > -13313)
                                decostructionHost
                                        .setTarget(
                                                npc.fineY,
                                                WallObject
                                                        .interpolateHeight(
                                                                npc.fineX,
                                                                decostructionHost.plane,
                                                                npc.fineY,
                                                                (byte) -86)
                                                        - decostructionHost.heightOffset,
                                                MouseRecorder.worldOffset, npc.fineX, -70);
                        }
                        if (decostructionHost.targetIndex < 0) {
                            // A negative targetIndex names a player: -1 gives slot 0 and -5 gives
                            // slot 4. When the slot equals IsaacRandom.sentinel and altMode is
                            // off, the local player is aimed at instead of the table entry.
                            int i = -decostructionHost.targetIndex - 1;
                            Entity entity = ~IsaacRandom.sentinel == ~i && !isClient
                                    ? ComponentContext.localPlayer
                                    : PlayerTable.players[i];
                            // The same 0 to 13311 bounds as in the mob branch apply to the player.
                            if (entity != null
                                    && ~entity.fineX <= -1
                                    && ~entity.fineX > -13313
                                    && entity.fineY >= 0
                                    && ~entity.fineY > -13313)
                                decostructionHost
                                        .setTarget(
                                                entity.fineY,
                                                WallObject
                                                        .interpolateHeight(
                                                                entity.fineX,
                                                                decostructionHost.plane,
                                                                entity.fineY,
                                                                (byte) -122)
                                                        - decostructionHost.heightOffset,
                                                MouseRecorder.worldOffset, entity.fineX, -87);
                        }
                        // Whether or not it was re-aimed, the entry moves on by
                        // StateHolder.generation before its position is read.
                        decostructionHost.advance(StateHolder.generation, -123);
                        // Positions are truncated to ints and the entry is placed on the current
                        // plane with its own rotation.
                        InterfaceController.scene
                                .addEntity(InterfaceScreen.lastOpenedId, (int) decostructionHost.posX,
                                        (int) decostructionHost.posY, (int) decostructionHost.posZ,
                                        60, decostructionHost, decostructionHost.rotation,
                                        -1, false);
                    }
                }
            }
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, "wd.B(" + invokedFromEntityDrawer + ')');
        }
    }

    static final int mixHash(int x, byte check, int y) {
        try {
            hashCount++;
            // For x = 1 and y = 2 this gives 59.
            int i = 57 * x + y;
            // Java keeps only the low five bits of an int shift count, so this is a left shift by
            // 13.
            i ^= i << 1839725293;
            // throws ArithmeticException when the divisor is zero
            int guard = 54 % ((-49 - check) / 43);
            // The mask makes the value non-negative, the shift count reduces to 19, and & 255
            // keeps eight bits, so the result is always 0 to 255.
            return (1376312589 + i * (i * i * 15731 + 789221) & 2147483647) >> -958805901 & 255;
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e,
                    ("wd.A(" + x + ',' + check + ',' + y + ')'));
        }
    }

    static int sortIndex;
    static int protocolVersion;
    static Sprite2 membersWarning;
    static Sprite2 connectingText;
    static Sprite2 highlightTag;
    static Sprite2 glowPrefix;
    static Sprite2 fullSpriteName;
    static Sprite2 messagePrefix;
    static LinkedNodeList messageQueue;
    /**
     * Starts at 0; setCurrentPanel sets it to -94.
     */
    static int pendingAction;
    /**
     * Counts updateMessages calls made with -1.
     */
    static int updateCount;
    static SpriteCanvas chatHistory;
    static int[] lookupTable;
    static IndexedSprite spriteList;
    static int lastId;
    static int fadeStep;
    /**
     * Counts setCurrentPanel calls.
     */
    static int handledCount;
    /**
     * Counts mixHash calls, including ones that then throw.
     */
    static int hashCount;
    static int offsetX;
    static int offsetY;

    static {
        lastId = -1;
        protocolVersion = 2;
        // These sprites are built once here; clearResources nulls them and nothing in this class
        // builds them again.
        glowPrefix = Assets.fromText("glow1:", true);
        connectingText = Assets.fromText("Connecting to friendserver", true);
        membersWarning = Assets.fromText("This is a non)2members*6nworld)3 To enjoy your*6nmembers benefits we*6nrecommend you play on a*6nmembers world instead)3", true);
        messagePrefix = Assets.fromText("Message @whi@", true);
        pendingAction = 0;
        highlightTag = Assets.fromText("@or2@", true);
        fullSpriteName = Assets.fromText("p12_full", true);
        // Starts empty and is dropped by clearResources.
        messageQueue = new LinkedNodeList();
        offsetX = 0;
        offsetY = 0;
    }


    /** One of the frame images released by WidgetCache.clearStatics. */
    static IndexedSprite image;

    /**
     * Tile x of the walk destination flag in region coordinates, 0 when none (the y is
     * DiskRequest.targetY); moved with the region in Session.shiftScene.
     */
    static int targetX;

    /** The "%1" tag of interface texts, replaced by the first value (ScreenRenderer.applyColorTags). */
    static Sprite2 firstColorTag = Assets.fromText("(U1", true);
}
