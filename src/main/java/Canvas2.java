/**
 * Software rasterizer over one shared static pixel array of 0xRRGGBB ints, stored row by row. All
 * of its state is static and shared by every caller: the pixel array, its width and height, and a
 * clip rectangle. setPixelBuffer must run before any drawing, because it installs the array and
 * resets the clip to the full area. Every draw method first trims its shape to the clip rectangle,
 * then either writes the colour directly or mixes it with the existing pixel by an alpha out of
 * 256. The class also holds the minimap image.
 */
class Canvas2 extends Assets {

    /**
     * The top and bottom rows span the full width, and the sides cover only the h - 2 rows between
     * them, so no corner pixel is blended twice. When h is below 3 there are no middle rows; with
     * h = 1 both row calls blend the same row, so that row gets blended twice.
     */
    static void drawAlphaBox(int x, int y, int w, int h, int color, int alpha) {
        blendRow(x, y, w, color, alpha);
        blendRow(x, (y + h) - 1, w, color, alpha);
        if (h >= 3) {
            blendRun(x, y + 1, h - 2, color, alpha);
            blendRun((x + w) - 1, y + 1, h - 2, color, alpha);
        }
    }

    /**
     * x is clipped as a single point, and the vertical span is trimmed to the clip. If the trimmed
     * h is 0 or less, the loop writes nothing.
     */
    static void drawVerticalLine(int x, int y, int h, int color) {
        if(x < clipLeft || x >= clipRight) {
            return;
        }
        if(y < clipTop) {
            h -= clipTop - y;
            y = clipTop;
        }
        if(y + h > clipBottom) {
            h = clipBottom - y;
        }
        int offset = x + y * width;
        for (int row = 0; row < h; row++) {
            pixels[offset + row * width] = color;
        }

    }

    public Canvas2() {
    }

    /**
     * Values are clamped only to the buffer edges, not checked against each other. Left and top
     * are inclusive; right and bottom are exclusive limits.
     */
    static void setClip(int left, int top, int right, int bottom) {
        if(left < 0) {
            left = 0;
        }
        if(top < 0) {
            top = 0;
        }
        if(right > width) {
            right = width;
        }
        if(bottom > height) {
            bottom = height;
        }
        clipLeft = left;
        clipTop = top;
        clipRight = right;
        clipBottom = bottom;
    }

    /**
     * The corners are written twice, which is harmless here because these writes are opaque.
     */
    static void drawBox(int x, int y, int w, int h, int color) {
        drawHorizontalLine(x, y, w, color);
        drawHorizontalLine(x, (y + h) - 1, w, color);
        drawVerticalLine(x, y, h, color);
        drawVerticalLine((x + w) - 1, y, h, color);
    }

    /**
     * Once this runs, any draw call throws NullPointerException until setPixelBuffer installs a
     * new array.
     */
    public static void releasePixels() {
        pixels = null;
    }

    static void resetClip() {
        clipLeft = 0;
        clipTop = 0;
        clipRight = width;
        clipBottom = height;
    }

    static void setPixelBuffer(int[] buffer, int width, int height) {
        pixels = buffer;
        Canvas2.width = width;
        Canvas2.height = height;
        // The size fields are set first, so setClip clamps against the new dimensions.
        setClip(0, 0, width, height);
    }

    private static void blendRun(int x, int y, int h, int color, int alpha) {
        if(x < clipLeft || x >= clipRight)
            return;
        if(y < clipTop) {
            h -= clipTop - y;
            y = clipTop;
        }
        if(y + h > clipBottom) {
            h = clipBottom - y;
        }
        // Each channel becomes (colour * alpha + old * (256 - alpha)) >> 8, so alpha runs from 0
        // (keep the old pixel) to 256 (pure colour). Example: red 255 at alpha 128 over black
        // gives 255 * 128 >> 8 = 127.
        int inverse = 256 - alpha;
        int red = ((color >> 16) & 0xff) * alpha;
        int green = ((color >> 8) & 0xff) * alpha;
        int blue = (color & 0xff) * alpha;
        int offset = x + y * width;
        for (int row = 0; row < h; row++) {
            // The existing pixel's top byte is dropped, so every blended pixel ends up with zero
            // in bits 24 to 31.
            int blended = (red + ((pixels[offset] >> 16) & 0xff) * inverse >> 8 << 16) + (green + ((pixels[offset] >> 8) & 0xff) * inverse >> 8 << 8) + (blue + (pixels[offset] & 0xff) * inverse >> 8);
            pixels[offset] = blended;
            // Stepping by width moves down one row in the same column.
            offset += width;
        }

    }

    /**
     * This is a clipped filled rectangle blended with the same per-channel formula as blendRun.
     */
    static void blendRect(int x, int y, int w, int h, int color, int alpha) {
        if(x < clipLeft) {
            w -= clipLeft - x;
            x = clipLeft;
        }
        if(y < clipTop) {
            h -= clipTop - y;
            y = clipTop;
        }
        if(x + w > clipRight) {
            w = clipRight - x;
        }
        if(y + h > clipBottom) {
            h = clipBottom - y;
        }
        int inverse = 256 - alpha;
        int red = ((color >> 16) & 0xff) * alpha;
        int green = ((color >> 8) & 0xff) * alpha;
        int blue = (color & 0xff) * alpha;
        // stride is the number of pixels from the end of one clipped row to the start of the next.
        int stride = width - w;
        int offset = x + y * width;
        for (int row = 0; row < h; row++) {
            for (int col = -w; col < 0; col++) {
                int blended = (red + ((pixels[offset] >> 16) & 0xff) * inverse >> 8 << 16) + (green + ((pixels[offset] >> 8) & 0xff) * inverse >> 8 << 8) + (blue + (pixels[offset] & 0xff) * inverse >> 8);
                pixels[offset++] = blended;
            }

            offset += stride;
        }

    }

    /**
     * Clears the whole buffer and ignores the clip rectangle.
     */
    static void clearPixels() {
        int i = 0;
        int end;
        // The unrolled loop clears eight pixels per pass and stops while fewer than eight remain;
        // the tail loop then clears the rest. Example with 10 pixels: end = 3, the first pass
        // clears 0 to 7, then end = 10 and the tail clears 8 and 9.
        for (end = (width * height - 7); i < end;) {
            pixels[i++] = 0;
            pixels[i++] = 0;
            pixels[i++] = 0;
            pixels[i++] = 0;
            pixels[i++] = 0;
            pixels[i++] = 0;
            pixels[i++] = 0;
            pixels[i++] = 0;
        }
        for (end += 7; i < end;) {
            pixels[i++] = 0;
        }
    }

    static void fillRect(int x, int y, int w, int h, int color) {
        if(x < clipLeft) {
            w -= clipLeft - x;
            x = clipLeft;
        }
        if(y < clipTop) {
            h -= clipTop - y;
            y = clipTop;
        }
        if(x + w > clipRight) {
            w = clipRight - x;
        }
        if(y + h > clipBottom) {
            h = clipBottom - y;
        }
        int stride = width - w;
        int offset = x + y * width;
        // Rows and columns count up from negative sizes to zero. A width or height that clipping
        // has made 0 or negative runs no iterations.
        for (int row = -h; row < 0; row++) {
            for (int col = -w; col < 0; col++) {
                pixels[offset++] = color;
            }

            offset += stride;
        }

    }

    /**
     * This is the horizontal counterpart of blendRun.
     */
    private static void blendRow(int x, int y, int w, int color, int alpha) {
        if(y < clipTop || y >= clipBottom)
            return;
        if(x < clipLeft) {
            w -= clipLeft - x;
            x = clipLeft;
        }
        if(x + w > clipRight) {
            w = clipRight - x;
        }
        int inverse = 256 - alpha;
        int red = ((color >> 16) & 0xff) * alpha;
        int green = ((color >> 8) & 0xff) * alpha;
        int blue = (color & 0xff) * alpha;
        int offset = x + y * width;
        for (int col = 0; col < w; col++) {
            int blended = (red + ((pixels[offset] >> 16) & 0xff) * inverse >> 8 << 16) + (green + ((pixels[offset] >> 8) & 0xff) * inverse >> 8 << 8) + (blue + (pixels[offset] & 0xff) * inverse >> 8);
            pixels[offset++] = blended;
        }

    }

    static void drawHorizontalLine(int x, int y, int w, int color) {
        if(y < clipTop || y >= clipBottom)
            return;
        if(x < clipLeft) {
            w -= clipLeft - x;
            x = clipLeft;
        }
        if(x + w > clipRight) {
            w = clipRight - x;
        }
        int offset = x + y * width;
        for (int col = 0; col < w; col++) {
            pixels[offset + col] = color;
        }

    }

    /**
     * The array holds width * height pixels, with the pixel at (x, y) at index x + y * width.
     */
    static int[] pixels;
    static int width;
    static int height;
    /**
     * The clip bounds stay zero, so every draw is clipped away, until setPixelBuffer or resetClip
     * sets them.
     */
    static int clipLeft = 0;
    static int clipTop = 0;
    static int clipRight = 0;
    static int clipBottom = 0;

    /**
     * The 512 x 512 minimap image (4 pixels per tile, 48-pixel margin): Huffman.renderTiles and
     * PlayerEntity.paintTile draw into its pixels, LocDefinition.drawMinimap shows it rotated.
     */
    static Sprite mapImage = new Sprite(512, 512);
}
