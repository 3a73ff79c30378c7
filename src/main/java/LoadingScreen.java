/*
 * Draws the loading progress bar and loads indexed sprites from an archive by name. On first use,
 * drawProgressBar creates the shared font and its metrics, and it clears the screen once whenever
 * Session asks. It renders the bar off screen and blits it centred, drawing straight onto the
 * screen if that fails. clearCaches releases the static labels and buffers.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

final class LoadingScreen {

    static Sprite2 loadedFontsLabel = Assets.fromText("Loaded fonts", true);

    static Sprite2 friendListHint = Assets.fromText(" from your friend list first", true);

    int offsetX;

    static volatile int state = 0;

    static ComponentContext streamHandle;

    static Sprite packetBuffer;

    static Sprite2 memLabel = Assets.fromText("Mem:", true);

    static int redrawCount;

    int heightOffset;

    static int renderCount;

    int widthOffset;

    int tickCount;

    static Sprite2 fpsLabel = Assets.fromText("Fps:", true);

    static Sprite2[] textCache = new Sprite2[100];

    static int drawCount;

    static byte[] buffer = new byte[520];

    /**
     * Proceeds only when lowQuality is 33; any other value returns null at once. The name hash
     * selects the group and the second name selects the file inside it, and both ids are passed to
     * Messages.loadModels.
     */
    static final IndexedSprite[] buildSprites(Sprite2 ignored, int lowQuality, Sprite2 nameHashes, ComponentContext archiveStream) {
        try {
            if (lowQuality != 33) {
                return null;
            }
            int located = archiveStream.getGroupId(true, nameHashes);
            ++renderCount;
            return (Messages.loadModels(archiveStream, 108, archiveStream.getFileId((byte) -106, located, ignored), located));
        } catch (RuntimeException runtimeexception) {
            throw ExceptionWrapper.wrapException(runtimeexception, "qb.C(" + (ignored != null ? "{...}" : "null") + ',' + lowQuality + ',' + (nameHashes != null ? "{...}" : "null") + ',' + (archiveStream != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * Progress is a percentage. The bar interior is 300 pixels wide, filled progress*3 pixels from
     * x 2 and black for the rest; progress 40 fills 120 pixels and blacks out 180. A null barColor
     * defaults to dark red.
     */
    static final void drawProgressBar(Sprite2 label, boolean reset, int progress, Color barColor) {
        try {
            if (reset) {
                clearCaches(108);
            }
            if (Fonts.font == null) {
                Fonts.font = new Font("Helvetica", Font.BOLD, 13);
                TextMetrics.fontMetrics = Messages.getCanvas(124).getFontMetrics(Fonts.font);
            }
            ++redrawCount;
            if (Session.clearScreenPending) {
                Session.clearScreenPending = false;
                Game.screen.setColor(Color.black);
                Game.screen.fillRect(0, 0, Screen.width, PlayerEntity.screenHeight);
            }
            if (barColor == null) {
                barColor = new Color(140, 17, 17);
            }
            try {
                // The 304-by-34 offscreen image is created once and reused on later calls.
                if (Offscreen.image == null) {
                    Offscreen.image = Messages.getCanvas(127).createImage(304, 34);
                }
                Graphics g = Offscreen.image.getGraphics();
                g.setColor(barColor);
                g.drawRect(0, 0, 303, 33);
                g.fillRect(2, 2, progress * 3, 30);
                g.setColor(Color.black);
                g.drawRect(1, 1, 301, 31);
                g.fillRect(progress * 3 + 2, 2, 300 + -(progress * 3), 30);
                g.setFont(Fonts.font);
                g.setColor(Color.white);
                // The label is centred across the 304-pixel bar, with its baseline at y 22.
                label.drawString(g, (304 - label.stringWidth(TextMetrics.fontMetrics, -14849)) / 2, true, 22);
                g.dispose();
                // The top-left corner is half the screen size minus half the bar (152, 18), which
                // centres the bar.
                Game.screen.drawImage(Offscreen.image, Screen.width / 2 - 152, PlayerEntity.screenHeight / 2 - 18, null);
            } catch (Exception ex) {
                int barX = Screen.width / 2 - 152;
                int barY = PlayerEntity.screenHeight / 2 - 18;
                Game.screen.setColor(barColor);
                Game.screen.drawRect(barX, barY, 303, 33);
                Game.screen.fillRect(barX + 2, barY + 2, progress * 3, 30);
                Game.screen.setColor(Color.black);
                Game.screen.drawRect(barX + 1, barY + 1, 301, 31);
                Game.screen.fillRect(barX + 2 + progress * 3, barY + 2, 300 + -(progress * 3), 30);
                Game.screen.setFont(Fonts.font);
                Game.screen.setColor(Color.white);
                label.drawString(Game.screen, barX + (304 - label.stringWidth(TextMetrics.fontMetrics, -14849)) / 2, true, 22 + barY);
            }
        } catch (RuntimeException runtimeexception) {
            throw ExceptionWrapper.wrapException(runtimeexception, "qb.A(" + (label != null ? "{...}" : "null") + ',' + reset + ',' + progress + ',' + (barColor != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * Calling buildSprites with 99 returns null before its null arguments are used, because only
     * 33 passes its check.
     */
    public static void clearCaches(int space) {
        try {
            loadedFontsLabel = null;
            packetBuffer = null;
            textCache = null;
            friendListHint = null;
            streamHandle = null;
            memLabel = null;
            if (space > -89) {
                buildSprites(null, 99, null, null);
            }
            fpsLabel = null;
            buffer = null;
        } catch (RuntimeException runtimeexception) {
            throw ExceptionWrapper.wrapException(runtimeexception, "qb.B(" + space + ')');
        }
    }

    public LoadingScreen() {
    }
}
