/*
 * Unpacks container byte arrays whose header gives a compression type and lengths, returning the
 * raw or decompressed payload, and paints Assets.resourceHandle; it also holds static text
 * sprites, a texture WidgetCache and per-instance animation and placement fields. decompressData
 * reads the header through ByteBuffer, checks the lengths against FileLimits.maxSize, then copies
 * the bytes, runs Bzip2Decompressor or reads a GZIP stream from the same array. clearTextures
 * drops the static references built at class load.
 */
import java.awt.Graphics;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

final class SceneObject {
    int ticks;
    static WidgetCache textureCache;
    static Sprite2 backRightLabel;
    static int decodeCounter;
    static int zeroCounter;
    static byte[] rawBytes;
    static int frameCounter;
    static Sprite2 loadingText;
    BaseWidget textureRef;
    int animSpeed;
    static Sprite2 junLabel;
    int posX;
    static int initCounter;
    int sizeX;
    int sizeY;
    int flags;
    int offsetX;
    static int tickCounter;
    static Sprite2 privateChatLabel;
    static int drawCounter;
    int colorTone;
    int texWidth;
    int texHeight;
    int posY;
    int pixelCount;
    int frameIndex;
    static int drawCount = 0;
    static int loadCounter;
    static int bufferSize;

    /**
     * Header layout is one unsigned type byte, a 4-byte length and, for compressed data, a 4-byte
     * unpacked length, so the compressed payload starts at offset 9, which both decoders are
     * given.
     */
    static final byte[] decompressData(int dummy, byte[] data) {
        try {
            ++zeroCounter;
            if (dummy > -18) {
                decompressData(-49, (byte[]) null);
            }

            ByteBuffer buffer = new ByteBuffer(data);
            int compression = buffer.readUnsignedByte(10260);
            int length = buffer.readInt(true);
            // ~length <= -1 means length >= 0, and ~maxSize == -1 means maxSize == 0, which turns
            // the limit off; otherwise length may not exceed maxSize. A failing check throws, and
            // the catch below wraps it.
            if (~length <= -1 && (~FileLimits.maxSize == -1 || ~FileLimits.maxSize <= ~length)) {
                if (compression == 0) {
                    byte[] raw = new byte[length];
                    buffer.readBytes(length, raw, 27, 0);
                    return raw;
                } else {
                    int decompressedLength = buffer.readInt(true);
                    if (decompressedLength >= 0 && (~FileLimits.maxSize == -1 || FileLimits.maxSize >= decompressedLength)) {
                        byte[] output = new byte[decompressedLength];
                        // Type 1 uses bzip2; any other nonzero type is read as GZIP. Example: type
                        // 2, length 100 and unpacked length 400 reads 100 bytes from offset 9 into
                        // a 400-byte array.
                        if (compression == 1) {
                            Bzip2Decompressor.decompress(output, decompressedLength, data, length, 9);
                            if (!client.controlFlag) {
                                return output;
                            }
                        }

                        try {
                            DataInputStream stream = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(data, 9, length)));
                            stream.readFully(output);
                            stream.close();
                        } catch (IOException ignored) {
                            ;
                        }

                        return output;
                    } else {
                        throw new RuntimeException();
                    }
                }
            } else {
                throw new RuntimeException();
            }
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "l.A(" + dummy + ',' + (data != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * Any b clears the same fields; a b other than 106 only clears rawBytes one extra time.
     */
    public static void clearTextures(byte b) {
        try {
            if (b != 106) {
                rawBytes = null;
            }

            privateChatLabel = null;
            loadingText = null;
            backRightLabel = null;
            textureCache = null;
            junLabel = null;
            rawBytes = null;
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "l.C(" + b + ')');
        }
    }

    public SceneObject() {
        this.frameIndex = 0;
        this.ticks = 0;
    }

    static final void drawLoading(byte b, Graphics g) {
        try {
            Assets.resourceHandle.paintGraphics(g, true, 4, 4);
            ++drawCount;
            if (b != 125) {
                drawLoading((byte) 33, (Graphics) null);
            }
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "l.B(" + b + ',' + (g != null ? "{...}" : "null") + ')');
        }
    }

    static {
        bufferSize = 0;
        initCounter = 0;
        decodeCounter = 0;
        tickCounter = 0;
        loadingText = Assets.fromText("Loading textures )2 ", true);
        backRightLabel = Assets.fromText("backright2", true);
        junLabel = Assets.fromText("Jun", true);
        privateChatLabel = Assets.fromText("Private chat", true);
        textureCache = new WidgetCache(64);
    }

    /**
     * Area of an item being dragged: 0 none, 1 game view, 2 side tabs, 3 chat box (that area is
     * redrawn while it is set).
     */
    static int dragArea;

    /** Cycles since the drag started; the item stays in place for the first 5. */
    static int dragCycles;

    /** Data of the track waiting to start once the music delay runs out, null for none. */
    static byte[] pending;
}
