/**
 * Holds UI labels, fonts and counters, and draws the right-click options menu from static menu
 * state. drawOptionsMenu reads the panel bounds, option count and mouse position from other
 * classes. It converts the mouse into the active menu area's coordinates and highlights the option
 * row under it. releaseAssets and tick drop cached references, and checksumBytes passes its input
 * to Messages.crc32.
 */
final class UiAssets {

    static Session sprites;
    static Sprite2 crossLabel = Assets.fromText("cross", true);
    /**
     * Per-rotation multipliers that TileRenderer uses for kind-5 wall decoration offsets.
     */
    static int[] offsets = new int[]{0, -1, 0, 1};
    static int drawCounter;
    static int scrollPos;
    static Huffman fontBold;
    static Sprite2 okLabel = Assets.fromText("Ok", true);
    static int rowCount;

    static Sprite2 hitmarksLabel = Assets.fromText("hitmarks", true);
    static HostRequest fontRegular;
    static volatile int volatileFlag = 0;
    static int checksumCount;
    static int menuCounter;
    static int optionCount = 0;

    /**
     * crossLabel, okLabel and fontRegular are always dropped; the rest only when fullRelease is
     * true.
     */
    public static void releaseAssets(boolean fullRelease) {
        try {
            crossLabel = null;
            okLabel = null;
            fontRegular = null;
            if (!fullRelease) {
                return;
            }
            UiAssets.offsets = null;
            fontBold = null;
            hitmarksLabel = null;
            sprites = null;
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, "ie.C(" + fullRelease + ')');
        }
    }

    static final void tick(int tick) {
        try {
            if (tick < 67) {
                tick(-37);
            }

            // Releases Entity.cache and counts the call in drawCounter.
            Entity.cache.releaseAll(-17);
            drawCounter++;
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, "ie.D(" + tick + ')');
        }
    }

    /**
     * Draws the frame and header bar. With skipOptions true it stops there; otherwise it adds the
     * title and one row per option.
     */
    static final void drawOptionsMenu(boolean skipOptions) {
        boolean suka = client.branchFlag;
        try {
            menuCounter++;
            int left = SessionHandler.delayTicks;
            int top = Indices.menuTop;
            int panelWidth = WallObject.flagCounter;
            int height = TileRenderer.viewHeight;
            int borderColor = 6116423;
            Canvas2.fillRect(left, top, panelWidth, height, borderColor);
            Canvas2.fillRect(1 + left, 1 + top, -2 + panelWidth, 16, 0);
            if (skipOptions) {
                return;
            }

            // top - -18 is top + 18, just below the header bar.
            Canvas2.drawBox(1 + left, top - -18, -2 + panelWidth, -19 + height, 0);
            Session.codec.drawString(TimingController.chooseOptionLabel, 3 + left, top + 14, borderColor);
            int mouseY = Frame.mouseY;
            int mouseX = UnderlayDefinition.stateCode;
            // Shift the mouse position into the current viewport's coordinates
            if (PacketBuffer.menuArea == 0) {
                mouseX -= 4;
                mouseY -= 4;
            }

            if (PacketBuffer.menuArea == 1) {
                mouseX -= 553;
                mouseY -= 205;
            }

            // ~menuArea == -3 is mode 2. Each mode subtracts its own origin.
            if (~PacketBuffer.menuArea == -3) {
                mouseX -= 17;
                mouseY -= 357;
            }

            int index = 0;
            // loop 1 checks index against optionCount and loop 0 draws row index; the flag only
            // chooses which step runs first.
            int loop = suka ? 0 : 1;
            while (true) {
                if (loop != 0) {
                    if (index >= optionCount) {
                        return;
                    }
                    loop = 0;
                } else {
                    int color = 16777215;
                    // Rows run bottom-up: the last option sits at top + 31, and with 3 options
                    // index 0 sits at top + 61.
                    int rowY = 31 + top + 15 * (-1 + optionCount - index);
                    // ~a < ~b means a > b, so this tests left < mouseX < left + panelWidth and a y
                    // span from 13 above rowY to 3 below it.
                    if (~mouseX < ~left && ~(panelWidth + left) < ~mouseX
                        && mouseY > rowY - 13 && mouseY < rowY + 3) {
                        color = 16776960;
                    }

                    Session.codec.drawTaggedString(MusicDevice.menuTexts[index], left + 3, rowY, color, true);
                    ++index;
                    loop = 1;
                }
            }
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, "ie.A(" + skipOptions + ')');
        }
    }

    static final int checksumBytes(byte[] bytes, int offset, byte flag) {
        try {
            // Any flag above -32 also calls releaseAssets(true) before the checksum.
            if (flag > -32) {
                releaseAssets(true);
            }

            checksumCount++;
            return Messages.crc32(0, offset, bytes, (byte) 111);
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e,
                                                 "ie.B(" + (bytes != null ? "{...}" : "null") + ','
                                                         + offset + ',' + flag + ')');
        }
    }


    /** Overhead icons (skulls and NPC head icons), indexed by the icon id. */
    static Sprite[] headIconSprites;
}
