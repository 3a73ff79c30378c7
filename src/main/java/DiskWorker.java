/*
 * Holds shared static client state, together with a disk worker, a tab-strip painter and a key
 * handler. run() takes requests from LockHolder.bufferPool and writes or reads each one through
 * its store. It counts ByteBuffer.idleTimer down under ScreenRenderer.lock, so the worker returns
 * once the timer is spent. pollInputState consumes queued keys one per pass and picks the text
 * field to edit from the mode and flag state; on submit it encodes the text into
 * MusicDevice.outBuffer. The static block builds the experience table, and releaseResources nulls
 * the static references.
 */
import java.awt.Graphics;

/**
 * Every field is static, so all instances share the same state; an instance only supplies run(),
 * which drains the disk request queue until the idle timer runs out.
 */
final class DiskWorker implements Runnable {

    static int[] cacheSlots;
    static ResourceRequest activeBuffer;
    /**
     * Incremented by paintHud only when its marker passes the guard, so it counts real paints
     * rather than calls.
     */
    static int redrawCount;
    /**
     * Incremented once per drawSideButtons call, including the calls made from sleepFor.
     */
    static int layoutCount;
    /**
     * Static initialisers run in textual order, so this is assigned before hiddenAlias below
     * copies the reference.
     */
    private static Sprite2 hiddenMarker = Assets.fromText("Hidden", true);
    /** Experience in each skill, from the server. */
    static int[] slotValues;
    static int pendingTicks;
    /**
     * Incremented on every pollInputState call, before any key is consumed.
     */
    static int tickCount;
    /**
     * Holds the same Sprite2 reference as hiddenMarker; releaseResources nulls both fields
     * separately.
     */
    static Sprite2 hiddenAlias = hiddenMarker;
    /**
     * Counts sleepFor calls, whether or not the sleep is interrupted.
     */
    static int sleepCount;
    static ResourceRequest spareBuffer;
    /**
     * Counts entries into run(), so it goes up once per worker thread started on an instance.
     */
    static int runCount;
    static WidgetCache lruBuffer;
    /** Experience a skill needs for levels 2 to 100 (index level - 2). */
    static int[] levelThresholds;
    /**
     * Tested at the chat color step as the prefix for color 7, where 7 leading characters are cut;
     * pollInputState nulls it whenever its marker is below 104.
     */
    private static Sprite2 promptText;
    static Sprite2 errorMessage;
    /**
     * Four entries that start as 1, 0, -1, 0.
     */
    static int[] stateFlags;
    static Sprite2 warningText;
    static int[] paletteColors;
    static int flushCounter;
    static Sprite2 tagLabel;

    static {
        lruBuffer = new WidgetCache(200);
        // 99 entries, one per level from 2 to 100, filled below as a running sum.
        levelThresholds = new int[99];
        // Running total of the unrounded per-level deltas; only the stored quarter is floored, so
        // rounding never builds up from level to level.
        int values = 0;

        for (int accumulator = 0; accumulator < 99; ++accumulator) {
            int points = 1 + accumulator;
            // For index 0, points is 1: 300 * 2^(1/7) is about 331.23, plus 1 gives 332.23,
            // truncated to 332. For index 1: 300 * 2^(2/7) + 2 is about 367.7, giving 367.
            int delta = (int) (300.0D * Math.pow(2.0D, (double) points / 7.0D) + (double) points);
            values += delta;
            // Continuing the example, the totals 332 and 699 give 83 and 174. The sum stays far
            // below the int limit even at index 98, so it cannot overflow.
            levelThresholds[accumulator] = values / 4;
        }

        promptText = Assets.fromText("flash2:", true);
        errorMessage = Assets.fromText("Malformed login packet)3", true);
        // Elements 1 and 3 stay at their default of 0.
        stateFlags = new int[4];
        stateFlags[0] = 1;
        stateFlags[2] = -1;
        warningText = Assets.fromText("Press (Wrecover a locked account(W on front page)3", true);
        paletteColors = new int[]{16776960, 16711680, 65280, 65535, 16711935, 16777215};
        tagLabel = Assets.fromText("redstone2", true);
        // Allocated with 25 zeroed entries; the field comment says they are filled from the
        // server.
        slotValues = new int[25];
    }

    /**
     * Loops until the idle timer is spent or an exception occurs. Each pass either serves one
     * request or sleeps 100 ms, then checks the timer under ScreenRenderer.lock before looping
     * again.
     */
    public final void run() {
        try {
            ++runCount;

            try {
                // Serve queued cache reads and writes; the idle timer keeps the worker alive between requests
                while (true) {
                    DiskRequest request;
                    synchronized (LockHolder.bufferPool) {
                        // The same bufferPool monitor guards the queue poll, the registry append
                        // and the unlink, so the worker and any code that enqueues requests do not
                        // touch the lists at the same time.
                        request = (DiskRequest) LockHolder.bufferPool.pollFirst((byte) 117);
                    }

                    if (request != null) {
                        // Type 0 writes and type 1 reads; a request of any other type is dequeued
                        // without any store access.
                        if (request.requestType != 0) {
                            if (request.requestType == 1) {
                                // The read result replaces request.data, and the request is then
                                // appended to ListCache.registry so that other code can pick up
                                // the filled buffer.
                                request.data = request.store.read(-125, (int) request.entryId);
                                synchronized (LockHolder.bufferPool) {
                                    ListCache.registry.addLast(request, 0);
                                }
                            }
                        } else {
                            // Writes the whole buffer, taking its length from data.length. A null
                            // data array throws, and the worker then ends through the catch below.
                            request.store.write(request.data.length, request.data, (int) request.entryId, (byte) -93);
                            synchronized (LockHolder.bufferPool) {
                                // After a write the request is only unlinked; unlike a read, it is
                                // not handed on to the registry.
                                request.unlink(true);
                            }
                        }

                        synchronized (ScreenRenderer.lock) {
                            // ~idleTimer < -2 is idleTimer > 1. While that holds, serving a
                            // request resets the timer to 600, so the worker stays alive for
                            // another full countdown.
                            if (~ByteBuffer.idleTimer < -2) {
                                ByteBuffer.idleTimer = 600;
                                continue;
                            }
                            // The timer is 0 or 1 here. It is cleared, and threads waiting on
                            // ScreenRenderer.lock are woken before the worker returns.
                            ByteBuffer.idleTimer = 0;
                            ScreenRenderer.lock.notifyAll();
                        }
                        return;
                    }

                    // An empty queue costs one 100 ms sleep per pass, so a timer at 600 takes
                    // about 599 passes, roughly a minute, to fall to 1.
                    DataBlock.sleep((byte) 52, 100L);
                    synchronized (ScreenRenderer.lock) {
                        // Same test as above: above 1, the timer loses one tick and polling goes
                        // on; at 1 or below, the worker ends.
                        if (~ByteBuffer.idleTimer < -2) {
                            --ByteBuffer.idleTimer;
                            continue;
                        }
                        ByteBuffer.idleTimer = 0;
                        ScreenRenderer.lock.notifyAll();
                    }
                    return;
                }
            } catch (Exception exception) {
                // Any exception in the loop, a RuntimeException included, is reported here and
                // ends the worker. The outer handler therefore only covers the counter increment.
                SceneTile.reportError(16, (String) null, exception);
                return;
            }
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, new StringBuffer("jb.run(").append(')').toString());
        }
    }

    /**
     * Paints the buffer held by IsaacRandom.helper into graphics, passing the fixed values 17 and
     * 357. A marker of -28 or above does nothing and leaves redrawCount unchanged.
     */
    static final void paintHud(byte marker, Graphics graphics) {
        try {
            if (marker < -28) {
                IsaacRandom.helper.paintGraphics(graphics, true, 17, 357);
                ++redrawCount;
            }
        } catch (RuntimeException exception) {
            // Records the method and its arguments in the wrapped exception, printing graphics
            // only as {...} or null.
            throw ExceptionWrapper.wrapException(exception,
                    new StringBuffer("jb.C(").append(marker).append(',').append(graphics != null ? "{...}" : "null")
                    .append(')').toString());
        }
    }

    /**
     * Sleeps the current thread for millis milliseconds. An interrupt ends the sleep early and
     * returns quietly; because the exception clears the interrupt status, the caller cannot see
     * that it happened.
     */
    static final void sleepFor(long millis, byte marker) {
        try {
            ++sleepCount;
            try {
                Thread.sleep(millis);
                if (marker != 13) {
                    // Called with showTabs false, so the null tabStates array is never indexed;
                    // only the two backgrounds are painted.
                    drawSideButtons((int[]) null, true, (Graphics) null, -35, -50, false);
                }
            } catch (InterruptedException interrupted) {
                return;
            }
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception,
                    new StringBuffer("jb.D(").append(millis).append(',').append(marker).append(')').toString());
        }
    }

    /**
     * Paints two strips: tabs 0 to 6 onto sidebarImage, shown at 516, 160, and tabs 7 to 13 onto
     * lowerImage, shown at 496, 466. Each strip draws its background first, then the active tab's
     * highlight, then the icons on top. When showTabs is true, tabStates needs at least 14 entries
     * and activeTab must index into it; a tab whose state is -1 gets neither highlight nor icon.
     */
    static final void drawSideButtons(int[] tabStates, boolean resetArea, Graphics graphics, int hiddenTab, int activeTab, boolean showTabs) {
        try {
            // Prepares the upper buffer before anything is drawn onto it, passing resetArea
            // straight through.
            SpotAnimationDefinition.sidebarImage.paintBuffer(resetArea);
            ++layoutCount;
            FriendServerMessages.spriteList.drawClipped(0, 0);
            if (showTabs) {
                // The highlight is drawn only when the active tab's state is not -1. An activeTab
                // above 13 that is still in range draws no highlight.
                if (tabStates[activeTab] != -1) {
                    if (activeTab == 0) {
                        PacketBuffer.tabHighlight.draw(22, 10);
                    }

                    if (activeTab == 1) {
                        Huffman.highlightSprite.draw(54, 8);
                    }

                    // ~activeTab == -3 is activeTab == 2; the same form below tests 3, 5 and 6.
                    // Tabs 1 and 2 share one highlight sprite at different x, as do tabs 4 and 5.
                    if (~activeTab == -3) {
                        Huffman.highlightSprite.draw(82, 8);
                    }

                    if (~activeTab == -4) {
                        TabSprites.cacheSlot.draw(110, 8);
                    }

                    if (activeTab == 4) {
                        SceneCollisionMap.modelCache.drawClipped(153, 8);
                    }

                    if (~activeTab == -6) {
                        SceneCollisionMap.modelCache.drawClipped(181, 8);
                    }

                    if (~activeTab == -7) {
                        ArrayPool.highlightSprite.draw(209, 9);
                    }
                }

                // An icon is skipped when its tab state is -1 or when it is the hiddenTab.
                // ~tabStates[4] != 0 is tabStates[4] != -1, and ~hiddenTab != -5 is hiddenTab !=
                // 4.
                if (tabStates[0] != -1 && hiddenTab != 0) {
                    WidgetCache.spriteArray[0].drawClipped(29, 13);
                }

                if (tabStates[1] != -1 && hiddenTab != 1) {
                    WidgetCache.spriteArray[1].drawClipped(53, 11);
                }

                if (tabStates[2] != -1 && ~hiddenTab != -3) {
                    WidgetCache.spriteArray[2].drawClipped(82, 11);
                }

                if (tabStates[3] != -1 && hiddenTab != 3) {
                    WidgetCache.spriteArray[3].drawClipped(115, 12);
                }

                if (~tabStates[4] != 0 && ~hiddenTab != -5) {
                    WidgetCache.spriteArray[4].drawClipped(153, 13);
                }

                if (tabStates[5] != -1 && hiddenTab != 5) {
                    WidgetCache.spriteArray[5].drawClipped(180, 11);
                }

                if (~tabStates[6] != 0 && ~hiddenTab != -7) {
                    WidgetCache.spriteArray[6].drawClipped(208, 13);
                }
            }

            // The upper buffer is pushed to the screen with !resetArea, while the lower one below
            // always passes true.
            SpotAnimationDefinition.sidebarImage.paintGraphics(graphics, !resetArea, 516, 160);
            Projectile.lowerImage.paintBuffer(resetArea);
            ScreenRenderer.cacheRef.drawClipped(0, 0);
            if (showTabs) {
                if (tabStates[activeTab] != -1) {
                    // Highlight codes for the lower strip: ~activeTab == -8 is 7, -9 is 8 and -10
                    // is 9. Tabs 8 and 9 share a sprite, as do 11 and 12.
                    if (~activeTab == -8) {
                        TileShading.renderState.drawClipped(42, 0);
                    }

                    if (~activeTab == -9) {
                        ConnectionState.highlightSprite.drawClipped(74, 0);
                    }

                    if (~activeTab == -10) {
                        ConnectionState.highlightSprite.drawClipped(102, 0);
                    }

                    if (activeTab == 10) {
                        SceneTile.npcList.drawClipped(130, 1);
                    }

                    if (activeTab == 11) {
                        ClipMixer.bufferRef.drawClipped(173, 0);
                    }

                    if (activeTab == 12) {
                        ClipMixer.bufferRef.drawClipped(201, 0);
                    }

                    if (activeTab == 13) {
                        InterfaceComponent.highlightSprite.drawClipped(229, 0);
                    }
                }

                // Tab 7 has no icon. For tabs 8 to 13, the icon index is one less than the tab, so
                // tabStates[8] shows spriteArray[7].
                if (tabStates[8] != -1 && ~hiddenTab != -9) {
                    WidgetCache.spriteArray[7].drawClipped(74, 2);
                }

                if (~tabStates[9] != 0 && ~hiddenTab != -10) {
                    WidgetCache.spriteArray[8].drawClipped(102, 3);
                }

                if (~tabStates[10] != 0 && ~hiddenTab != -11) {
                    WidgetCache.spriteArray[9].drawClipped(137, 4);
                }

                if (tabStates[11] != -1 && hiddenTab != 11) {
                    WidgetCache.spriteArray[10].drawClipped(174, 2);
                }

                if (tabStates[12] != -1 && ~hiddenTab != -13) {
                    WidgetCache.spriteArray[11].drawClipped(201, 2);
                }

                if (tabStates[13] != -1 && hiddenTab != 13) {
                    WidgetCache.spriteArray[12].drawClipped(226, 2);
                }
            }

            Projectile.lowerImage.paintGraphics(graphics, true, 496, 466);
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception,
                    new StringBuffer("jb.B(").append(tabStates != null ? "{...}" : "null").append(',').append(resetArea)
                    .append(',').append(graphics != null ? "{...}" : "null").append(',').append(hiddenTab).append(',')
                    .append(activeTab).append(',').append(showTabs).append(')').toString());
        }
    }

    /**
     * Consumes one queued key per pass until advanceQueue reports none. The state of the dialog
     * mode, the chat gates, debugMode and lastOpcodeCode decides which field the key edits. A
     * frameCount of 85 deletes the last character and 84 submits. When flowFlag is false, each
     * handled branch continues to the next key; when it is true, control falls on into the blocks
     * that follow.
     */
    static final void pollInputState(int marker) {
        boolean flowFlag = client.flowFlag;
        try {
            ++tickCount;
            boolean checkQueue;
            // A marker below 104 also nulls promptText, and with flowFlag true it skips the queue
            // check on the first pass, so the key already held is handled once without advancing.
            if (marker < 104) {
                promptText = null;
                checkQueue = !flowFlag;
            } else {
                checkQueue = true;
            }

            // Handle one queued key press per pass
            while (true) {
                if (checkQueue && !BaseWidget.advanceQueue((byte) -81)) {
                    return;
                }
                checkQueue = true;

                // ~a != ~b is the same as a != b. The text fields are edited only when clickState
                // is -1 or differs from lastFocusIndex; otherwise the key goes to fieldInput at
                // the end of the loop.
                if (InterfaceScreen.clickState == -1 || ~Display.lastFocusIndex != ~InterfaceScreen.clickState) {
                    // With debugMode set, the dialog and chat fields are skipped and the key edits
                    // promptInput instead.
                    if (!SceneLoader.debugMode) {
                        // Mode 1 takes up to 10 characters accepted by isValidRange. Submitting
                        // sends packet 122 with the parsed int, or 0 when the text is not an
                        // integer. Any submit, even an empty one, returns to mode 0.
                        if (TimingController.mode == 1) {
                            // ~length < -1 is length > 0, so deleting from an empty field does
                            // nothing.
                            if (SpriteCanvas.frameCount == 85 && ~InputState.dialogInput.length((byte) -5) < -1) {
                                InputState.dialogInput = InputState.dialogInput.substring(0, (byte) -48, InputState.dialogInput.length((byte) -128) - 1);
                                Font2.redrawChatbox = true;
                            }

                            if (LandscapeLoader.isValidRange(57, KeyState.typedChar) && InputState.dialogInput.length((byte) -116) < 10) {
                                InputState.dialogInput = InputState.dialogInput.appendByte(KeyState.typedChar, true);
                                Font2.redrawChatbox = true;
                            }

                            if (~SpriteCanvas.frameCount != -85) {
                                continue;
                            }

                            if (~InputState.dialogInput.length((byte) 126) < -1) {
                                ++SceneState.frameLimit;
                                int value = 0;
                                if (InputState.dialogInput.isInteger(10)) {
                                    value = InputState.dialogInput.toInt(true);
                                }

                                MusicDevice.outBuffer.startPacket(88, 122);
                                MusicDevice.outBuffer.writeInt(value, true);
                            }

                            Font2.redrawChatbox = true;
                            TimingController.mode = 0;
                            if (!flowFlag) {
                                continue;
                            }
                        }

                        // Mode 2 accepts characters passing isValidChar plus code 32 (~c == -33),
                        // up to 12 characters, since ~length > -13 is length < 12. A non-empty
                        // submit sends packet 51 with the text as a base-37 long; an empty submit
                        // just returns to mode 0.
                        if (TimingController.mode == 2) {
                            if (SpriteCanvas.frameCount == 85 && InputState.dialogInput.length((byte) 25) > 0) {
                                InputState.dialogInput = InputState.dialogInput.substring(0, (byte) -66, InputState.dialogInput.length((byte) 16) - 1);
                                Font2.redrawChatbox = true;
                            }

                            if ((LockHolder.isValidChar(KeyState.typedChar, 52) || ~KeyState.typedChar == -33) && ~InputState.dialogInput.length((byte) 23) > -13) {
                                InputState.dialogInput = InputState.dialogInput.appendByte(KeyState.typedChar, true);
                                Font2.redrawChatbox = true;
                            }

                            if (SpriteCanvas.frameCount != 84) {
                                continue;
                            }

                            if (~InputState.dialogInput.length((byte) -127) < -1) {
                                MusicDevice.outBuffer.startPacket(82, 51);
                                ++ClipMixer.resetCount;
                                MusicDevice.outBuffer.writeLong((byte) 124, InputState.dialogInput.encodeBase37(37));
                            }

                            TimingController.mode = 0;
                            Font2.redrawChatbox = true;
                            if (!flowFlag) {
                                continue;
                            }
                        }

                        // ~mode == -4 is mode 3. It accepts text characters up to 40 and has no
                        // submit step, so frameCount 84 leaves the text and the mode as they are.
                        if (~TimingController.mode == -4) {
                            if (~SpriteCanvas.frameCount == -86 && InputState.dialogInput.length((byte) -127) > 0) {
                                InputState.dialogInput = InputState.dialogInput.substring(0, (byte) -47, -1 + InputState.dialogInput.length((byte) -122));
                                Font2.redrawChatbox = true;
                            }

                            if (!Frame.isTextChar(-111, KeyState.typedChar) || InputState.dialogInput.length((byte) 44) >= 40) {
                                continue;
                            }

                            InputState.dialogInput = InputState.dialogInput.appendByte(KeyState.typedChar, true);
                            Font2.redrawChatbox = true;
                            if (!flowFlag) {
                                continue;
                            }
                        }

                        // ~activeIndex != 0 is activeIndex != -1. Chat is edited only when both
                        // activeIndex and lastInteraction are -1.
                        if (~Huffman.activeIndex != 0 || ItemDefinition.lastInteraction != -1) {
                            continue;
                        }

                        if (SpriteCanvas.frameCount == 85 && InputState.chatInput.length((byte) 109) > 0) {
                            InputState.chatInput = InputState.chatInput.substring(0, (byte) -99, InputState.chatInput.length((byte) -101) - 1);
                            Font2.redrawChatbox = true;
                        }

                        // Chat holds at most 80 characters; a key that fails isTextChar only marks
                        // no redraw.
                        if (Frame.isTextChar(-84, KeyState.typedChar) && InputState.chatInput.length((byte) -128) < 80) {
                            InputState.chatInput = InputState.chatInput.appendByte(KeyState.typedChar, true);
                            Font2.redrawChatbox = true;
                        }

                        // ~length >= -1 is length <= 0. A pass goes on only for frameCount 84 with
                        // a non-empty line, so an empty submit is ignored and the text stays.
                        if (SpriteCanvas.frameCount != 84 || ~InputState.chatInput.length((byte) 24) >= -1) {
                            continue;
                        }

                        if (ConnectionState.playerRights == 2) {
                            // Handle client commands
                            if (InputState.chatInput.matches(AnimationDefinition.clientDropCommand, false)) {
                                ItemAction.processClick((byte) 95);
                            }

                            if (InputState.chatInput.matches(Huffman.fpsText, false)) {
                                LockHolder.ready = true;
                            }

                            if (InputState.chatInput.matches(LocDefinition.fpsOffSprite, false)) {
                                LockHolder.ready = false;
                            }

                            if (InputState.chatInput.matches(PlayerEntity.noclipName, false)) {
                                // Clears the flags for x and y from 1 to 102 on all four planes;
                                // rows and columns 0 and 103 keep their flags.
                                for (int plane = 0; plane < 4; ++plane) {
                                    for (int x = 1; x < 103; ++x) {
                                        for (int y = 1; y < 103; ++y) {
                                            NpcEntity.sceneBuffers[plane].flags[x][y] = 0;
                                        }
                                    }
                                }
                            }

                            // Throws only when buildType is 2; the handler at the end of the
                            // method wraps the exception with the marker value.
                            if (InputState.chatInput.matches(Display.errorCommand, false) && client.buildType == 2) {
                                throw new RuntimeException();
                            }

                            if (InputState.chatInput.matches(InputState.debugCommand, false)) {
                                SceneCollisionMap.dirtyFlag = true;
                            }
                        }

                        sendLine: {
                            // A line with commandPrefix goes out as packet 92 carrying the text
                            // from index 2 onward, and skips the chat packet.
                            if (InputState.chatInput.startsWith(121, DiskRequest.commandPrefix)) {
                                MusicDevice.outBuffer.startPacket(121, 92);
                                // The byte is length - 1, one more than the length - 2 characters
                                // passed to writeString. For example, a 7-character line sends 6
                                // and then the 5 characters from index 2.
                                MusicDevice.outBuffer.writeByte(-127, InputState.chatInput.length((byte) -127) - 1);
                                MusicDevice.outBuffer.writeString(0, InputState.chatInput.suffix(true, 2));
                                ++AssetQueue.spareCount;
                                if (!flowFlag) {
                                    break sendLine;
                                }
                            }

                            ++TimingController.pendingCount;
                            int effect = 0;
                            int color = 0;
                            // Prefixes are matched on a lowercased copy, while suffix cuts the
                            // original, so the rest of the message keeps its case.
                            Sprite2 lowered = InputState.chatInput.toLowerCase(-125);
                            pickColor: {
                                // Each prefix match cuts that prefix's length and sets a color: 7
                                // for color 0, 4 for 1, 6 for 2, 5 for 3, 7 for 4 and 6 for 5. A
                                // line matching no prefix keeps its text with color 0. With
                                // flowFlag false, the first match ends the step.
                                if (lowered.startsWith(125, Projectile.firstColorPrefix)) {
                                    InputState.chatInput = InputState.chatInput.suffix(true, 7);
                                    color = 0;
                                    if (!flowFlag) {
                                        break pickColor;
                                    }
                                }

                                if (lowered.startsWith(64, BaseWidget.redLabel)) {
                                    InputState.chatInput = InputState.chatInput.suffix(true, 4);
                                    color = 1;
                                    if (!flowFlag) {
                                        break pickColor;
                                    }
                                }

                                if (!lowered.startsWith(108, MouseHandler.greenLabel)) {
                                    if (lowered.startsWith(123, SpotAnimation.cyanLabel)) {
                                        InputState.chatInput = InputState.chatInput.suffix(true, 5);
                                        color = 3;
                                        if (!flowFlag) {
                                            break pickColor;
                                        }
                                    }

                                    if (lowered.startsWith(70, LabelStore.colorLabel)) {
                                        color = 4;
                                        InputState.chatInput = InputState.chatInput.suffix(true, 7);
                                        if (!flowFlag) {
                                            break pickColor;
                                        }
                                    }

                                    if (lowered.startsWith(125, GameText.whiteText)) {
                                        InputState.chatInput = InputState.chatInput.suffix(true, 6);
                                        color = 5;
                                        if (!flowFlag) {
                                            break pickColor;
                                        }
                                    }

                                    // The nested tests are checked outward. A glowSprite match
                                    // gives color 11 with 6 characters cut, then 10 and 9 for the
                                    // two glowPrefix fields, 8 for flashTag, 7 for promptText and
                                    // 6 for flashName, the last three cutting 7 characters.
                                    if (!lowered.startsWith(100, PlayerEntity.flashName)) {
                                        if (!lowered.startsWith(96, DiskWorker.promptText)) {
                                            if (!lowered.startsWith(109, StateHolder.flashTag)) {
                                                if (!lowered.startsWith(105, FriendServerMessages.glowPrefix)) {
                                                    if (!lowered.startsWith(74, ItemAction.glowPrefix)) {
                                                        if (!lowered.startsWith(73, TileShading.glowSprite)) {
                                                            break pickColor;
                                                        }

                                                        color = 11;
                                                        InputState.chatInput = InputState.chatInput.suffix(true, 6);
                                                        if (!flowFlag) {
                                                            break pickColor;
                                                        }
                                                    }

                                                    InputState.chatInput = InputState.chatInput.suffix(true, 6);
                                                    color = 10;
                                                    if (!flowFlag) {
                                                        break pickColor;
                                                    }
                                                }

                                                InputState.chatInput = InputState.chatInput.suffix(true, 6);
                                                color = 9;
                                                if (!flowFlag) {
                                                    break pickColor;
                                                }
                                            }

                                            InputState.chatInput = InputState.chatInput.suffix(true, 7);
                                            color = 8;
                                            if (!flowFlag) {
                                                break pickColor;
                                            }
                                        }

                                        color = 7;
                                        InputState.chatInput = InputState.chatInput.suffix(true, 7);
                                        if (!flowFlag) {
                                            break pickColor;
                                        }
                                    }

                                    color = 6;
                                    InputState.chatInput = InputState.chatInput.suffix(true, 7);
                                    if (flowFlag) {
                                        color = 2;
                                        InputState.chatInput = InputState.chatInput.suffix(true, 6);
                                    }
                                } else {
                                    color = 2;
                                    InputState.chatInput = InputState.chatInput.suffix(true, 6);
                                }
                            }

                            // Lowercased again after the color prefix has been cut, so an effect
                            // prefix written right after a color prefix is still found. Color must
                            // therefore be taken first.
                            lowered = InputState.chatInput.toLowerCase(-109);
                            pickEffect: {
                                // Effect prefixes give effectLabel 1 with 5 characters cut,
                                // waveLabel 2 with 6, shakeText 3 with 6, textScroll 4 with 7 and
                                // slideLabel 5 with 6. With no match, effect stays 0.
                                if (lowered.startsWith(70, TimingController.effectLabel)) {
                                    InputState.chatInput = InputState.chatInput.suffix(true, 5);
                                    effect = 1;
                                    if (!flowFlag) {
                                        break pickEffect;
                                    }
                                }

                                if (lowered.startsWith(68, ResourceRequest.waveLabel)) {
                                    effect = 2;
                                    InputState.chatInput = InputState.chatInput.suffix(true, 6);
                                    if (!flowFlag) {
                                        break pickEffect;
                                    }
                                }

                                if (!lowered.startsWith(101, FileCache.shakeText)) {
                                    if (lowered.startsWith(122, Session.textScroll)) {
                                        effect = 4;
                                        InputState.chatInput = InputState.chatInput.suffix(true, 7);
                                        if (!flowFlag) {
                                            break pickEffect;
                                        }
                                    }

                                    if (lowered.startsWith(79, DataBlock.slideLabel)) {
                                        InputState.chatInput = InputState.chatInput.suffix(true, 6);
                                        effect = 5;
                                        if (flowFlag) {
                                            effect = 3;
                                            InputState.chatInput = InputState.chatInput.suffix(true, 6);
                                        }
                                    }
                                } else {
                                    effect = 3;
                                    InputState.chatInput = InputState.chatInput.suffix(true, 6);
                                }
                            }

                            MusicDevice.outBuffer.startPacket(122, 40);
                            // The zero byte reserves the size slot. start is taken just after it,
                            // and endVarByte gets the count of bytes written since: 2 for color
                            // and effect plus the encoded text, so an encoding of 10 bytes gives
                            // 12.
                            MusicDevice.outBuffer.writeByte(-127, 0);
                            int start = MusicDevice.outBuffer.position;
                            MusicDevice.outBuffer.writeByte(-53, color);
                            MusicDevice.outBuffer.writeByte(-65, effect);
                            Projectile.writeEncoded(MusicDevice.outBuffer, (byte) -37, InputState.chatInput);
                            MusicDevice.outBuffer.endVarByte(-start + MusicDevice.outBuffer.position, false);
                            // ~frameCount == -3 is frameCount == 2. Sending chat then moves it to
                            // 3 and reports frameCount, selectedRow and filterLevel in packet 132.
                            if (~Font2.publicChatMode == -3) {
                                AssetQueue.active = true;
                                Font2.publicChatMode = 3;
                                ++PlayerSlot.callsW;
                                MusicDevice.outBuffer.startPacket(24, 132);
                                MusicDevice.outBuffer.writeByte(-51, Font2.publicChatMode);
                                MusicDevice.outBuffer.writeByte(-85, TileRenderer.selectedRow);
                                MusicDevice.outBuffer.writeByte(-49, TradeSettings.tradeMode);
                            }
                        }

                        // Runs after every non-empty submit, commands included, so the chat field
                        // starts empty for the next line.
                        InputState.chatInput = InputState.emptyText;
                        Font2.redrawChatbox = true;
                        if (!flowFlag) {
                            continue;
                        }
                    }

                    // promptInput takes up to 80 text characters; reaching it means debugMode is
                    // set, or flowFlag let control fall through.
                    if (SpriteCanvas.frameCount == 85 && InputState.promptInput.length((byte) 91) > 0) {
                        InputState.promptInput = InputState.promptInput.substring(0, (byte) -125, InputState.promptInput.length((byte) 41) - 1);
                        Font2.redrawChatbox = true;
                    }

                    if (Frame.isTextChar(-121, KeyState.typedChar) && InputState.promptInput.length((byte) -121) < 80) {
                        InputState.promptInput = InputState.promptInput.appendByte(KeyState.typedChar, true);
                        Font2.redrawChatbox = true;
                    }

                    if (~SpriteCanvas.frameCount != -85) {
                        continue;
                    }

                    // Any submit ends debugMode, so the next key goes back to the dialog and chat
                    // fields, even when no action below applies.
                    Font2.redrawChatbox = true;
                    SceneLoader.debugMode = false;
                    // lastOpcodeCode selects the action: ~x == -2 is 1 (add a contact), ~x == -3
                    // is 2 (flushQueue, only with friendCount above 0), and 3 sends packet 22.
                    // Each action passes the text as a base-37 long.
                    if (~NpcDefinition.lastOpcodeCode == -2) {
                        ContactList.add(false, InputState.promptInput.encodeBase37(37));
                    }

                    if (~NpcDefinition.lastOpcodeCode == -3 && CachedFile.friendCount > 0) {
                        ClipMixer.flushQueue((byte) 124, InputState.promptInput.encodeBase37(37));
                    }

                    if (NpcDefinition.lastOpcodeCode == 3 && InputState.promptInput.length((byte) -111) > 0) {
                        ++ConnectionState.sentCount;
                        MusicDevice.outBuffer.startPacket(93, 22);
                        MusicDevice.outBuffer.writeByte(-89, 0);
                        int start = MusicDevice.outBuffer.position;
                        // Packet 22 carries WidgetCache.timestamp as a long and then the encoded
                        // prompt text, sized with the same reserved-byte pattern as the chat
                        // packet.
                        MusicDevice.outBuffer.writeLong((byte) 115, WidgetCache.timestamp);
                        Projectile.writeEncoded(MusicDevice.outBuffer, (byte) -69, InputState.promptInput);
                        MusicDevice.outBuffer.endVarByte(MusicDevice.outBuffer.position - start, false);
                        // When selectedRow is 2, it is moved to 1 and packet 132 reports the three
                        // chat settings, mirroring the publicChatMode step after chat.
                        if (TileRenderer.selectedRow == 2) {
                            AssetQueue.active = true;
                            ++PlayerSlot.callsW;
                            TileRenderer.selectedRow = 1;
                            MusicDevice.outBuffer.startPacket(42, 132);
                            MusicDevice.outBuffer.writeByte(-70, Font2.publicChatMode);
                            MusicDevice.outBuffer.writeByte(-44, TileRenderer.selectedRow);
                            MusicDevice.outBuffer.writeByte(-87, TradeSettings.tradeMode);
                        }
                    }

                    // ~x == -5 is lastOpcodeCode 4, and ~lastIndex > -101 is lastIndex < 100; for
                    // example, lastIndex 99 still passes.
                    if (~NpcDefinition.lastOpcodeCode == -5 && ~SessionState.lastIndex > -101) {
                        TimingController.handleEvent(-13080, InputState.promptInput.encodeBase37(37));
                    }

                    // Goes on to removeEntry only for lastOpcodeCode 5 with lastIndex above 0.
                    if (~NpcDefinition.lastOpcodeCode != -6 || SessionState.lastIndex <= 0) {
                        continue;
                    }

                    IsaacRandom.removeEntry(29008, InputState.promptInput.encodeBase37(37));
                    if (!flowFlag) {
                        continue;
                    }
                }

                // fieldInput edits set no redraw flag, unlike the other fields; code 85 deletes
                // the last character.
                if (~SpriteCanvas.frameCount == -86 && InputState.fieldInput.length((byte) -113) > 0) {
                    InputState.fieldInput = InputState.fieldInput.substring(0, (byte) -100, -1 + InputState.fieldInput.length((byte) -99));
                }

                // Reads as (not isValidChar and not code 32) or length >= 12, so spaces are
                // accepted and the field stops at 12 characters.
                if (!LockHolder.isValidChar(KeyState.typedChar, -62) && ~KeyState.typedChar != -33 || InputState.fieldInput.length((byte) -105) >= 12) {
                    continue;
                }

                InputState.fieldInput = InputState.fieldInput.appendByte(KeyState.typedChar, true);
            }
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, new StringBuffer("jb.E(").append(marker).append(')').toString());
        }
    }

    /**
     * Nulls nine static references for any marker. The other five are nulled only when marker is
     * 74; any other value returns early and leaves them set.
     */
    public static void releaseResources(int marker) {
        try {
            stateFlags = null;
            activeBuffer = null;
            hiddenMarker = null;
            hiddenAlias = null;
            spareBuffer = null;
            tagLabel = null;
            cacheSlots = null;
            levelThresholds = null;
            errorMessage = null;
            if (marker != 74) {
                return;
            }
            lruBuffer = null;
            slotValues = null;
            promptText = null;
            warningText = null;
            paletteColors = null;
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, new StringBuffer("jb.A(").append(marker).append(')').toString());
        }
    }

    /**
     * Takes no arguments and sets nothing, since all state lives in static fields.
     */
    DiskWorker() {
    }
}
