/*
 * Feeds AWT mouse input into shared static state. While WidgetCache.tickState is set, move, drag
 * and enter store the pointer position in WidgetCache.frameFlag and pendingFlag, and presses
 * record position, time and button; every handler except the click one restarts Vertex.idleTicks.
 * Each handler bumps its own counter, and press, release and click consume popup-trigger events.
 * Static updateCamera eases the camera focus, rotation speeds and height toward the local player
 * and the terrain once per call, and handleMenuClose and disconnectNetwork close the menu frame
 * and menuRenderer. The static labels and menu cache are built at class load and dropped by
 * releaseMouseData.
 */
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

final class MouseHandler implements MouseListener, MouseMotionListener {
    static int enterCount;
    static int drawCount;
    static Sprite2 pressedLabel;
    static int popupCount;
    static int pressState;
    static int exitCount;
    static Sprite activeMenu;
    static Sprite2 greenLabel;
    static int hoverState;
    static int releaseCount;
    static int draggedCount;
    static int clickEventCount;
    static Sprite2 friendsLabel;
    static int dragCount;
    static Sprite2 tooltipText;
    static Sprite2 createAccountLabel;
    static WidgetCache menuBuffer;
    static int moveCount;
    static Sprite2 usernameLabel;
    static int cameraUpdateCount;
    static int pressCount;
    static int cameraCount;
    static int menuCloseCount;

    /**
     * Counted even when ignored. Move, drag and enter copy the event position into
     * WidgetCache.frameFlag and pendingFlag, but leaving stores -1 in both instead and still
     * restarts Vertex.idleTicks.
     */
    public final synchronized void mouseExited(MouseEvent event) {
        try {
            ++exitCount;
            if (WidgetCache.tickState == null) {
                return;
            }

            Vertex.idleTicks = 0;
            WidgetCache.frameFlag = -1;
            WidgetCache.pendingFlag = -1;
        } catch (RuntimeException exception) {
            // Any RuntimeException is rethrown wrapped with a tag of class code, method and
            // arguments; the event appears only as {...} or null, never its contents.
            throw ExceptionWrapper.wrapException(exception, "ld.mouseExited(" + (event != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * The handlers that write shared fields are synchronized on this listener and only count while
     * WidgetCache.tickState is null, so events arriving before that state exists change nothing
     * else.
     */
    public final synchronized void mouseMoved(MouseEvent event) {
        try {
            if (WidgetCache.tickState != null) {
                Vertex.idleTicks = 0;
                WidgetCache.frameFlag = event.getX();
                WidgetCache.pendingFlag = event.getY();
            }

            ++moveCount;
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ld.mouseMoved(" + (event != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * Closes Display.menuFrame and sets it to null, so a repeated call finds nothing to close. Any
     * b other than 96 then goes on to disconnectNetwork(26).
     */
    static final void handleMenuClose(int b) {
        try {
            ++dragCount;
            if (Display.menuFrame != null) {
                Display.menuFrame.close();
                Display.menuFrame = null;
            }

            if (b == 96) {
                return;
            }

            disconnectNetwork(26);
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ld.B(" + b + ')');
        }
    }

    public final synchronized void mouseDragged(MouseEvent event) {
        try {
            ++draggedCount;
            if (WidgetCache.tickState == null) {
                return;
            }

            Vertex.idleTicks = 0;
            WidgetCache.frameFlag = event.getX();
            WidgetCache.pendingFlag = event.getY();
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ld.mouseDragged(" + (event != null ? "{...}" : "null") + ')');
        }
    }

    public final synchronized void mouseEntered(MouseEvent event) {
        try {
            if (WidgetCache.tickState != null) {
                Vertex.idleTicks = 0;
                WidgetCache.frameFlag = event.getX();
                WidgetCache.pendingFlag = event.getY();
            }

            ++enterCount;
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ld.mouseEntered(" + (event != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * Runs one camera step: the focus eases toward the local player, yaw and pitch speeds follow
     * the key flags, and the height keeps clear of nearby terrain. Each easing step adds a
     * fraction of the gap using integer division, which truncates toward zero, so a gap smaller
     * than the divisor is never closed.
     */
    static final void updateCamera(int b) {
        boolean flowFlag = client.controlFlag;

        try {
            ++cameraUpdateCount;
            int targetY = Entity.baseY + ComponentContext.localPlayer.fineY;
            int targetX = ComponentContext.localPlayer.fineX + Sprite2.widthSeed;
            // With the ~ terms undone, this tests whether the focus is more than 500 units off the
            // target on either axis; if so it jumps straight there instead of easing. Example:
            // lastIndex 1000 and targetX 1600 give -600 < -500, so it snaps.
            if (-targetX + PlayerSlot.lastIndex < -500 || ~(-targetX + PlayerSlot.lastIndex) < -501 || ~(-targetY + TextureProvider.cameraY) > 499 || TextureProvider.cameraY + -targetY > 500) {
                PlayerSlot.lastIndex = targetX;
                TextureProvider.cameraY = targetY;
            }

            if (PlayerSlot.lastIndex != targetX) {
                // Moves a sixteenth of the gap: a gap of 100 moves 6 (100/16 truncated), and a gap
                // under 16 stays put because the step is 0.
                PlayerSlot.lastIndex += (-PlayerSlot.lastIndex + targetX) / 16;
            }

            // Java uses only the low five bits of an int shift count, so this shifts by 7,
            // dividing the fine position by 128; the shift for tileY below works out the same way.
            int tileX = PlayerSlot.lastIndex >> 1774497607;
            int maxRise = 0;
            if (~TextureProvider.cameraY != ~targetY) {
                TextureProvider.cameraY += (-TextureProvider.cameraY + targetY) / 16;
            }

            yaw: {
                // Flag 96 moves state halfway toward -24, flag 97 halfway toward +24, and neither
                // halves it toward 0. Example from 0 with flag 96 held on each call: -12, then
                // -18, then -21.
                if (InterfaceScreen.flags[96]) {
                    SessionHandler.state += (-SessionHandler.state - 24) / 2;
                    if (!flowFlag) {
                        break yaw;
                    }
                }

                if (InterfaceScreen.flags[97]) {
                    SessionHandler.state += (24 - SessionHandler.state) / 2;
                } else {
                    SessionHandler.state /= 2;
                    if (flowFlag) {
                        SessionHandler.state += (24 - SessionHandler.state) / 2;
                    }
                }
            }

            pitch: {
                // Same pattern for the pitch speed: flag 98 pulls it halfway toward +12, flag 99
                // halfway toward -12, and neither halves it.
                if (InterfaceScreen.flags[98]) {
                    ListCache.pitchDelta += (-ListCache.pitchDelta + 12) / 2;
                    if (!flowFlag) {
                        break pitch;
                    }
                }

                if (!InterfaceScreen.flags[99]) {
                    ListCache.pitchDelta /= 2;
                    if (flowFlag) {
                        ListCache.pitchDelta += (-ListCache.pitchDelta - 12) / 2;
                    }
                } else {
                    ListCache.pitchDelta += (-ListCache.pitchDelta - 12) / 2;
                }
            }

            int tileY = TextureProvider.cameraY >> 1364021287;
            // + binds tighter than &, so sizeCounter advances by half the speed and wraps into
            // 0..2047: 2040 plus 12 gives 2052, masked to 4.
            Session.sizeCounter = 2047 & Session.sizeCounter + SessionHandler.state / 2;
            // Moves by half the pitch speed and is held within 128..383; the upper check
            // ~bufferSize < -384 means bufferSize > 383.
            SpriteCanvas.bufferSize += ListCache.pitchDelta / 2;
            if (SpriteCanvas.bufferSize < 128) {
                SpriteCanvas.bufferSize = 128;
            }

            if (b >= -53) {
                disconnectNetwork(-40);
            }

            if (~SpriteCanvas.bufferSize < -384) {
                SpriteCanvas.bufferSize = 383;
            }

            int groundHeight = WallObject.interpolateHeight(PlayerSlot.lastIndex, InterfaceScreen.lastOpenedId, TextureProvider.cameraY, (byte) -105);
            // find the highest terrain rise within 4 tiles around the camera focus
            if (tileX > 3 && tileY > 3 && tileX < 100 && ~tileY > -101) {
                int x = tileX - 4;

                while (x <= tileX + 4) {
                    int y = -4 + tileY;

                    while (y <= tileY + 4) {
                        int plane = InterfaceScreen.lastOpenedId;
                        // Uses the level above when the current one is below 3 and bit value 2 is
                        // set in Map.tileFlags[1] at that tile; ~(2 & f) == -3 means (2 & f) == 2.
                        if (~plane > -4 && ~(2 & Map.tileFlags[1][x][y]) == -3) {
                            ++plane;
                        }

                        // rise is how far groundHeight lies above the grid value at that tile;
                        // maxRise starts at 0, so only positive rises count.
                        int rise = -NpcEntity.lightingGrid[plane][x][y] + groundHeight;
                        if (~rise < ~maxRise) {
                            maxRise = rise;
                        }

                        ++y;
                    }

                    ++x;
                }
            }

            // Scales and clamps to 32768..98048: a rise of 200 gives 38400, which is kept; 600
            // gives 115200, cut to 98048; 0 gives 32768.
            maxRise *= 192;
            if (~maxRise < -98049) {
                maxRise = 98048;
            }

            if (maxRise < 32768) {
                maxRise = 32768;
            }

            // Height climbs by a 24th of the gap per call but sinks by only an 80th.
            if (Map.cameraHeight < maxRise) {
                Map.cameraHeight += (maxRise + -Map.cameraHeight) / 24;
            } else if (Map.cameraHeight > maxRise) {
                Map.cameraHeight += (-Map.cameraHeight + maxRise) / 80;
            }
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ld.C(" + b + ')');
        }
    }

    /**
     * Closes InterfaceScreen.menuRenderer but keeps the reference; a b above -50 also goes on to
     * handleMenuClose(-40).
     */
    static final void disconnectNetwork(int b) {
        try {
            if (InterfaceScreen.menuRenderer != null) {
                InterfaceScreen.menuRenderer.close(-32130);
            }

            ++menuCloseCount;
            if (b > -50) {
                handleMenuClose(-40);
            }
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ld.D(" + b + ')');
        }
    }

    /**
     * Not synchronized, since it touches only its own counter and the event; popup-trigger clicks
     * are consumed, and others pass through untouched.
     */
    public final void mouseClicked(MouseEvent event) {
        try {
            ++popupCount;
            if (!event.isPopupTrigger()) {
                return;
            }

            event.consume();
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ld.mouseClicked(" + (event != null ? "{...}" : "null") + ')');
        }
    }

    public MouseHandler() {
    }

    /**
     * true returns without clearing anything; false drops the labels, the menu sprite and the
     * WidgetCache built in the static initializer.
     */
    public static void releaseMouseData(boolean b) {
        try {
            if (b) {
                return;
            }

            createAccountLabel = null;
            greenLabel = null;
            usernameLabel = null;
            pressedLabel = null;
            activeMenu = null;
            tooltipText = null;
            menuBuffer = null;
            friendsLabel = null;
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ld.A(" + b + ')');
        }
    }

    /**
     * Records where and when the press happened. Right presses (the button itself: AWT no longer
     * reports them as isMetaDown) store 2 and other presses 1 in both UiAssets.volatileFlag and
     * SessionHandler.generation.
     */
    public final synchronized void mousePressed(MouseEvent event) {
        try {
            ++pressCount;
            // Position goes to PacketBuffer.pressX and LoadingScreen.state and the time to
            // Display.lastPressTime; client.controlFlag also makes a non-right press store 2.
            if (WidgetCache.tickState != null) {
                Vertex.idleTicks = 0;
                PacketBuffer.pressX = event.getX();
                LoadingScreen.state = event.getY();
                Display.lastPressTime = System.currentTimeMillis();
                if (event.getButton() != MouseEvent.BUTTON3) {
                    UiAssets.volatileFlag = 1;
                    SessionHandler.generation = 1;
                    if (client.controlFlag) {
                        UiAssets.volatileFlag = 2;
                        SessionHandler.generation = 2;
                    }
                } else {
                    UiAssets.volatileFlag = 2;
                    SessionHandler.generation = 2;
                }
            }

            if (!event.isPopupTrigger()) {
                return;
            }

            event.consume();
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ld.mousePressed(" + (event != null ? "{...}" : "null") + ')');
        }
    }

    public final synchronized void mouseReleased(MouseEvent event) {
        try {
            // Only SessionHandler.generation goes back to 0; UiAssets.volatileFlag keeps the value
            // the press stored.
            if (WidgetCache.tickState != null) {
                Vertex.idleTicks = 0;
                SessionHandler.generation = 0;
            }

            if (event.isPopupTrigger()) {
                event.consume();
            }

            ++releaseCount;
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ld.mouseReleased(" + (event != null ? "{...}" : "null") + ')');
        }
    }

    static {
        // Built once at class load; menuBuffer is a WidgetCache created with 30, and it is what
        // releaseMouseData drops.
        pressState = 0;
        tooltipText = Assets.fromText(")3", true);
        friendsLabel = Assets.fromText("Friends", true);
        pressedLabel = Assets.fromText("Unable to find ", true);
        greenLabel = Assets.fromText("green:", true);
        createAccountLabel = Assets.fromText("Create a free account", true);
        menuBuffer = new WidgetCache(30);
        usernameLabel = Assets.fromText("Username: ", true);
    }

    /** MIDI bytes sent since the last flush; Node resets it after flushing Session.table. */
    static int clickCount;

    /**
     * Cycles before a new track may start: 20 after the music stops, 0 once the device has been
     * reset for the next track.
     */
    static int delay;
}
