/*
 * Groups a scene tile node with several static client routines. processPacket reads the local
 * player's movement from Node.buffer in bit mode, either nothing, a flag only, one or two steps,
 * or a placement with plane, and queues 2047 into Entity.pendingUpdates when the update bit is
 * set. handleScrollbar turns the mouse position on a scrollbar into arrow steps or thumb drags on
 * a component's scrollPosition and marks clicks as handled. reportError prints an error and sends
 * it as a query to the applet's code base, waiting for the reply. drawMain sets the tutorial flag
 * and drawSide draws the menu tooltip.
 */
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.net.URL;

/**
 * Each instance records a level, type, start and spawn x and five scene object slots with a
 * matching order array; the constructor fills only these and leaves the other fields at Java
 * defaults.
 */
final class SceneTile
    extends Node {
    /**
     * Nulls the text sprites, the sprite cache, the login request, the npc list and the object
     * array; any token other than 31238 also runs processPacket(54) on the current buffer.
     */
    public static void releaseResources(int token) {
        try {
            loginState = null;
            npcList = null;
            spriteCache = null;
            examineText = null;
            gameObjects = null;
            loadingMessage = null;
            useVerb = null;
            usernamePrompt = null;
            if (token != 31238)
                processPacket(54);
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, "wc.C("  + token + ')');
        }
    }

    static final void processPacket(int currentOpcode) {
        try {
            // Fields are read in sequence, so the order of the readBits calls is the bit layout.
            Node.buffer.startBitAccess((byte) 51);
            packetCount++;

            // A first bit of 0 means no change, and no further bits are read.
            if (Node.buffer.readBits(-1, 1) == 0) return;

            int updateType = Node.buffer.readBits(-1, 2);
            // Type 0 has no movement and only queues the update marker; the count is
            // post-incremented, so each marker takes the next free slot.
            if (updateType == 0) Entity.pendingUpdates[InterfaceComponent.updateCount++] = 2047;
            else if (updateType == 1) {
                // Type 1 reads one 3-bit direction, then one update bit; the last step argument is
                // false here and true for both steps of type 2.
                int direction = Node.buffer.readBits(-1, 3);
                ComponentContext.localPlayer.step(direction, true, false);
                int updateFlag = Node.buffer.readBits(-1, 1);
                if (updateFlag == 1)
                    Entity.pendingUpdates[InterfaceComponent.updateCount++] = 2047;
            } else if (updateType == 2) {
                int firstDirection = Node.buffer.readBits(-1, 3);
                ComponentContext.localPlayer.step(firstDirection, true, true);
                int secondDirection = Node.buffer.readBits(-1, 3);
                ComponentContext.localPlayer.step(secondDirection, true, true);
                int updateFlag = Node.buffer.readBits(-1, 1);
                if (updateFlag == 1)
                    Entity.pendingUpdates[InterfaceComponent.updateCount++] = 2047;
            } else {
                // throws ArithmeticException when the divisor is zero
                int guard = -48 % ((86 - currentOpcode) / 33);
                if (updateType == 3) {
                    // Type 3 reads a 7-bit x, a 2-bit plane into InterfaceScreen.lastOpenedId, the
                    // update bit, a reset bit and a 7-bit y, 21 bits with the leading ones; x and
                    // y range 0 to 127.
                    int localX = Node.buffer.readBits(-1, 7);
                    InterfaceScreen.lastOpenedId = Node.buffer.readBits(-1, 2);
                    int updateFlag = Node.buffer.readBits(-1, 1);
                    if (updateFlag == 1)
                        Entity.pendingUpdates[InterfaceComponent.updateCount++] = 2047;
                    int resetFlag = Node.buffer.readBits(-1, 1);
                    int localY = Node.buffer.readBits(-1, 7);
                    // A reset bit of 1 is passed as true, and y is passed before x.
                    ComponentContext.localPlayer.setPosition((byte) 124, resetFlag == 1, localY, localX);
                }
            }
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, ("wc.B(" + currentOpcode + ')'));
        }
    }

    SceneTile(int initialX, int initialType, int initialLevel) {
        models = new SceneObject[5];
        focusIndex = 0;
        slotOrder = new int[5];
        try {
            level = initialLevel;
            type = initialType;
            startX = initialX;
            // Start and spawn x both begin at initialX.
            spawnX = initialX;
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, ("wc.<init>(" + initialX + ',' + initialType + ',' + initialLevel + ')'));
        }
    }

    /**
     * Coordinates are compared crosswise, mouseY against trackX over a 16-wide column and
     * maxScroll against trackTop over trackHeight. The top 16 rows act as the up arrow, the bottom
     * 16 as the down arrow and the rows between as the thumb track.
     */
    final static void handleScrollbar(int trackX, int trackHeight, InterfaceComponent scrollable, int maxScroll, int scrollRange, int trackTop, int action, int updateFlag, int mouseY) {
        try {
            drawCount++;

            if (updateFlag != 0) processPacket(-43);

            // dragMargin widens the column by 32 on each side when the thumb was dragged on the
            // previous call or altMode is set, so a drag holds while the pointer drifts sideways;
            // the flag is then reset and only the drag branch sets it again.
            if (!ScrollInput.thumbDragged) {
                ClientConfig.dragMargin = 0;
                if (client.altMode) ClientConfig.dragMargin = 32;
            } else {
                ClientConfig.dragMargin = 32;
            }
            ScrollInput.thumbDragged = false;

            if ((mouseY >= trackX) && (mouseY < (trackX + 16))
                    && (trackTop <= maxScroll) && (maxScroll < (16 + trackTop))) {
                if (action == 2 || action == 3) SecondaryClick.handled = true;
                // Arrow steps are 4 per unit of Mouse.buttonDown; action 1 marks a primary click
                // handled, 2 or 3 a secondary one.
                scrollable.scrollPosition -= 4 * Mouse.buttonDown;
                if (action == 1) {
                    PrimaryClick.handled = true;
                }
            } else if (mouseY >= trackX && mouseY < (trackX + 16) && maxScroll >= -16 + trackTop + trackHeight
                    && maxScroll < (trackTop + trackHeight)) {
                if (action == 1) {
                    PrimaryClick.handled = true;
                }
                scrollable.scrollPosition += 4 * Mouse.buttonDown;
                if (action == 2 || action == 3) {
                    SecondaryClick.handled = true;
                }
            } else if ((trackX - ClientConfig.dragMargin) <= mouseY && mouseY < ClientConfig.dragMargin + (trackX + 16)
                    && (trackTop + 16) <= maxScroll && maxScroll < (-16 + (trackTop + trackHeight))
                    && Mouse.buttonDown > 0) {
                if (action == 1) {
                    PrimaryClick.handled = true;
                }
                ScrollInput.thumbDragged = true;
                // Thumb size is the visible share of the space between the arrows, at least 8;
                // trackHeight 100 and scrollRange 400 give 68*100/400 = 17.
                int scrollHeight = trackHeight - 32;
                int thumbHeight = scrollHeight * trackHeight / scrollRange;
                if (action == 2 || action == 3) {
                    SecondaryClick.handled = true;
                }
                if (thumbHeight < 8) {
                    thumbHeight = 8;
                }
                // The pointer's offset below the thumb centre's top position is scaled from the
                // free track length to the scrollable length; with maxScroll at trackTop + 50 and
                // the numbers above, (50 - 16 - 8) * 300 / 51 = 152.
                int relativeMousePosition = maxScroll + -16 - (trackTop + thumbHeight / 2);
                scrollable.scrollPosition = relativeMousePosition * (-trackHeight + scrollRange) / (-thumbHeight + trackHeight + -32);
            }
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, ("wc.A(" + trackX + ',' + trackHeight + ',' + (scrollable != null ? "{...}" : "null") + ','
                    + maxScroll + ',' + scrollRange + ',' + trackTop + ',' + action + ',' + updateFlag + ',' + mouseY + ')'));
        }
    }

    /**
     * action is XORed with 31 for ErrorFormatter.describe; action 16, as run passes, keeps
     * loadingMessage and any other value clears it.
     */
    final static void reportError(int action, String errorArgs, Throwable throwable) {
        boolean isClient = client.altMode;
        try {
            errorCount++;
            // Any exception while building, sending or reading is dropped here, so reporting does
            // not throw to the caller.
            try {
                String string = "";
                // The text is the throwable's description, errorArgs, or both joined by " | ";
                // with both null it is empty.
                if (throwable != null)
                    string = ErrorFormatter.describe(action ^ 31, throwable);
                if (errorArgs != null) {
                    if (throwable != null) string += " | ";
                    string += errorArgs;
                }
                System.out.println("Error: " + string);
                // The printed text keeps the raw characters; ':' then becomes '.', and '@', '&'
                // and '#' become '_', so the text cannot split the e parameter or start a fragment
                // in the query.
                string = string.replace(':', '.');
                if (action != 16)
                    loadingMessage = null;
                String escaped = string.replace('@', '_').replace('&', '_').replace('#', '_');
                HostRequest request = Launcher.instance.openUrl(new URL(Launcher.instance.applet.getCodeBase(), ("clienterror.ws?c=" + ClientConfig.clientCode
                        + "&u=" + NpcEntity.lastTime + "&v1=" + HostLink.version1 + "&v2=" + HostLink.version2 + "&e="
                        + escaped)), -118);
                // With altMode set it sleeps 1 ms before the first poll.
                if (isClient)
                    DataBlock.sleep((byte) 69, 1L);
                // wait for the request to finish, then read one byte of the reply
                while (true) {
                    if (request.status != 0) {
                        // A nonzero status other than 1 ends the wait without reading.
                        if (request.status == 1) {
                            FilterInputStream in = (DataInputStream) request.value;
                            in.read();
                            in.close();
                        }
                        break;
                    }
                    DataBlock.sleep((byte) 69, 1L);
                }
            } catch (Exception exception) {
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    int level;
    int slot;
    WallDecoration sceneNode;
    SceneObject[] models;
    PlainTile frameBuffer;
    int startX;
    int startY;
    int state;
    WallObject camera;
    ShapedTile pathFinder;
    int mapLevel;
    SceneTile parentScreen;
    int focusIndex;
    int scrollOffset;
    InterfaceScreen chat;
    int type;
    LandscapeLoader settings;
    boolean dragging;
    int spawnX;
    boolean ready;
    int[] slotOrder;
    int selectedIndex;
    boolean needsRedraw;

    static int mode;
    static Sprite2 loadingMessage;
    static WidgetCache spriteCache ;

    static Sprite2 examineText;
    static Sprite2 usernamePrompt;
    static ResourceRequest loginState;
    static IndexedSprite npcList;
    static Sprite2 useVerb;

    static Sprite[] gameObjects;
    static int objectCount;
    static int frameCount;
    /**
     * Counts reportError calls.
     */
    static int errorCount;
    /**
     * Counts handleScrollbar calls.
     */
    static int drawCount;
    /**
     * Counts processPacket calls that got past the switch to bit access.
     */
    static int packetCount;

    static {
        spriteCache = new WidgetCache(100);
        usernamePrompt = Assets.fromText("Enter your username (V password)3", true);
        loadingMessage = Assets.fromText("Loading game screen )2 ", true);
        useVerb = Assets.fromText("Use ", true);
        mode = 0;
        examineText = Assets.fromText("Examine @yel@", true);
    }

    /** One of the frame images released by WidgetCache.clearStatics. */
    static IndexedSprite image;

    /** Slot of the item selected for "Use" in the component PlayerEntity.selectedItemWidget. */
    static int selectedItemSlot;

    /** System update countdown in cycles (50 a second), 0 when no update is announced. */
    static int updateTimer;

    /**
     * 1 while the local player is in the tutorial area (the island and the cave under it, but
     * not the strip of mainland east of it), else 0; drawMain sets it every frame.
     */
    static int tutorialArea;

    /** Tooltip endings while an item or a spell is selected and nothing is under the mouse. */
    static Sprite2 useTooltipSuffix = Assets.fromText(" with)3)3)3", true);
    static Sprite2 spellTooltipSuffix = Assets.fromText(")3)3)3", true);
    /** Tooltip ending " more options" after the count of further entries. */
    static Sprite2 moreOptionsText = Assets.fromText(" more options", true);

    /**
     * Works out from the local player's tile whether the tutorial area is entered
     * (tutorialArea); called every frame after the open interfaces are drawn. The check is not
     * used.
     */
    static final void drawMain(byte check) {
        // Reset first, so it stays 0 unless a box below matches.
        tutorialArea = 0;
        // fineX >> 7 turns fine units into tiles at 128 per tile, and the offset makes them
        // absolute; fineX 6400 with mapOffset 3050 gives 50 + 3050 = 3100.
        int tileX = (ComponentContext.localPlayer.fineX >> 7) + LocDefinition.mapOffset;
        int tileY = (ComponentContext.localPlayer.fineY >> 7) + DataBlock.sumLight;
        if (tileX >= 3053 && tileX <= 3156 && tileY >= 3056 && tileY <= 3136) {
            tutorialArea = 1;
        }
        if (tileX >= 3072 && tileX <= 3118 && tileY >= 9492 && tileY <= 9535) {
            tutorialArea = 1;
        }
        // This box only clears a flag already set; tile (3140, 3060) matches the first box and
        // then this one, so it ends at 0.
        if (tutorialArea == 1 && tileX >= 3139 && tileX <= 3199 && tileY >= 3008 && tileY <= 3062) {
            tutorialArea = 0;
        }
    }

    /**
     * Draws the tooltip at the top left of the game view: the text of the top menu entry (the
     * left-click action), followed by "@whi@ / n more options" when more than two entries are
     * listed. With an item or a spell selected and no entry under the mouse it shows "Use item
     * with..." or the spell text with "...". Nothing is drawn for a lone entry. The check is not
     * used.
     */
    static final void drawSide(boolean check) {
        int count = UiAssets.optionCount;
        if (count < 2 && GroundItem.viewMode == 0 && Huffman.unusedA == 0) {
            return;
        }
        Sprite2 text;
        // Item selection is tested before spell selection, so with both flags set the item text is
        // used.
        if (GroundItem.viewMode == 1 && count < 2) {
            text = TileShading.concatBuffers(-92, new Sprite2[]{useVerb, InterfaceComponent.label, useTooltipSuffix});
        } else if (Huffman.unusedA == 1 && count < 2) {
            text = TileShading.concatBuffers(-92, new Sprite2[]{ClipMixer.cachedLabel, spellTooltipSuffix});
        } else {
            // The top entry is the last one, at count - 1.
            text = MusicDevice.menuTexts[count - 1];
        }
        // For count 5 the value 3 is passed to SceneRenderer.loadLabel.
        if (count > 2) {
            text = TileShading.concatBuffers(-92, new Sprite2[]{text, SessionHandler.pendingName,
                    SceneRenderer.loadLabel(count - 2, -86), moreOptionsText});
        }
        // The seed changes every 1000 cycles, so the random alpha of the text rarely changes.
        Session.codec.drawRainbowString(text, 4, 15, 0xffffff, true, MouseRecorder.worldOffset / 1000);
    }
}
