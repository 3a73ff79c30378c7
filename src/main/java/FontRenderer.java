/*
 * Draws bitmap-font text into the Canvas2 pixel buffer. The constructor turns each of the 256
 * glyph images into a 0/1 mask and takes the baseline from the space glyph. The string methods
 * walk a Sprite2's bytes as character codes, advance x by each glyph's width, and pass the glyph
 * mask to drawGlyph or drawGlyphAlpha. Those two clip it against Canvas2's clip rectangle and then
 * either fill or blend the covered pixels. The tagged variants treat five bytes that start and end
 * with 64 ('@') as a colour or strike tag. tagColor sets the strikeFound flag, and
 * drawTaggedString reads it after its loop.
 */
import java.util.Random;

final class FontRenderer extends Canvas2 {

    /**
     * Skips tag sequences the same way drawTaggedString does, so the measured width matches what
     * is drawn. A tag whose closing '@' is the last byte fails the i + 4 < length test and is
     * measured as ordinary glyphs. The i += 4 together with the loop's i++ skips all five tag
     * bytes.
     */
    final int measureTaggedWidth(Sprite2 sprite2) {
        if (sprite2 == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < sprite2.length; i++)
            if (sprite2.bytes[i] == 64 && i + 4 < sprite2.length && sprite2.bytes[i + 4] == 64)
                i += 4;
            else
                width += glyphWidths[sprite2.bytes[i] & 0xff];
        return width;
    }

    final void drawTaggedString(Sprite2 sprite2, int x, int y,
                                int baseColor, boolean shadow) {
        // The flag is cleared before the loop because tagColor only ever sets it.
        strikeFound = false;
        int xval = x;
        if (sprite2 == null)
            return;
        // The given y is the baseline; subtracting gives the top row used by the glyph offsets.
        y -= baseline;
        int activeColor = baseColor;
        for (int i = 0; i < sprite2.length; i++)
            if (sprite2.bytes[i] == 64 && i + 4 < sprite2.length
                    && sprite2.bytes[i + 4] == 64) {
                // The tag's inner bytes, from i + 1 up to i + 4, are matched by tagColor. A result
                // of -1 leaves the current colour unchanged.
                int detected = tagColor(sprite2.substring(i + 1, (byte) -89, i + 4));
                if (detected != -1) {
                    activeColor = detected;
                }
                i += 4;
            } else {
                int glyph = sprite2.bytes[i] & 0xff;
                // Code 32 (space) draws nothing but still advances x by its width.
                if (glyph != 32) {
                    if (shadow) {
                        // The black shadow goes one pixel right and down and is drawn before the
                        // glyph, so the glyph covers it.
                        drawGlyph(glyphs[glyph], x + 1, y +  glyphOffsets[glyph] + 1, glyphWidths[glyph], glyphHeights[glyph], 0);
                    }
                    drawGlyph(glyphs[glyph], x, y +  glyphOffsets[glyph], glyphWidths[glyph], glyphHeights[glyph], activeColor);
                }
                x += glyphWidths[glyph];
            }

        if (strikeFound) {
            // The strike line runs from the starting x to the final x, at 0.7 of the baseline
            // below the top row, in 0x800000. Example: with baseline 12 it sits (int) 8.4 = 8 rows
            // below the top.
            drawHorizontalLine(xval, y +  (int) (baseline * 0.69999999999999996D), x - xval, 0x800000);
        }
    }

    /**
     * Every byte is drawn as a glyph, '@' included; no tags are parsed.
     */
    final void drawString(Sprite2 sprite2, int x, int y, int color) {
        if (sprite2 == null)
            return;
        y -= baseline;
        for (int i = 0; i < sprite2.length; i++) {
            int glyph = sprite2.bytes[i] & 0xff;
            if (glyph != 32)
                drawGlyph(glyphs[glyph], x, y +  glyphOffsets[glyph], glyphWidths[glyph], glyphHeights[glyph], color);
            x += glyphWidths[glyph];
        }

    }

    final void drawStringCentered(Sprite2 sprite2, int x, int y, int color,
                                  boolean shadow) {
        // Centres by half the tag-aware width, so tag bytes do not shift the text.
        drawTaggedString(sprite2, x - measureTaggedWidth(sprite2) / 2, y, color, shadow);
    }

    final void drawWaveString(Sprite2 sprite2, int x, int y, int color, int phase) {
        if (sprite2 == null)
            return;
        x -= measureWidth(sprite2) / 2;
        y -= baseline;
        for (int char_id = 0; char_id < sprite2.length; char_id++) {
            int char_code = sprite2.bytes[char_id] & 0xff;
            if (char_code != 32)
                drawGlyph(glyphs[char_code], x, y +  glyphOffsets[char_code] + (int) (Math.sin((double) phase / 5D + (double) char_id / 2D) * 5D), glyphWidths[char_code], glyphHeights[char_code], color);
            x += glyphWidths[char_code];
        }

    }

    final void drawSineString(Sprite2 sprite2, int x, int y, int color, int phase, int elapsed) {
        if (sprite2 == null)
            return;
        // The wave amplitude shrinks from 7 by 1 for every 8 units of elapsed and clamps at 0.
        // Example: elapsed 16 gives 5; elapsed 56 or more gives flat text.
        double d = 7D - (double) elapsed / 8D;
        if (d < 0.0)
            d = 0;
        x -= measureWidth(sprite2) / 2;
        y -= baseline;
        for (int i = 0; i < sprite2.length((byte) -124); i++) {
            int glyph = sprite2.bytes[i] & 0xff;
            if (glyph != 32)
                drawGlyph(glyphs[glyph], x, y +  glyphOffsets[glyph] + (int) (Math.sin((double) i / 1.5D + (double) phase) * d), glyphWidths[glyph], glyphHeights[glyph], color);
            x += glyphWidths[glyph];
        }

    }

    final void drawStringCentered(Sprite2 sprite2, int x, int y, int color) {
        drawString(sprite2, x - measureWidth(sprite2) / 2, y, color);
    }

    final void drawDoubleWaveString(Sprite2 sprite2, int x, int y, int color, int phase) {
        if (sprite2 == null)
            return;
        x -= measureWidth(sprite2) / 2;
        y -= baseline;
        for (int i = 0; i < sprite2.length((byte) 97); i++) {
            int glyph = sprite2.bytes[i] & 0xff;
            // The x and y offsets use different sine frequencies (i / 5 and i / 3), so each glyph
            // traces a loop rather than a straight line.
            if (glyph != 32)
                drawGlyph(glyphs[glyph], x + (int) (Math.sin((double) i / 5D + (double) phase / 5D) * 5D), y +  glyphOffsets[glyph] + (int) (Math.sin((double) i / 3D + (double) phase / 5D) * 5D), glyphWidths[glyph], glyphHeights[glyph], color);
            x += glyphWidths[glyph];
        }

    }

    /**
     * Unlike measureTaggedWidth, this counts every byte, tag bytes included.
     */
    final int measureWidth(Sprite2 sprite2) {
        if (sprite2 == null)
            return 0;
        int width = 0;
        for (int i = 0; i < sprite2.length; i++)
            width += glyphWidths[sprite2.bytes[i] & 0xff];
        return width;
    }

    private void fillGlyph(int[] pixels, byte[] data, int color,
                             int src, int dest, int w, int h, int dstStride, int srcStride) {
        // columns are handled four at a time, then the remainder one by one
        int blocks = -(w >> 2);
        int rest = -(w & 3);
        for (int y = -h; y < 0; y++) {
            for (int x = blocks; x < 0; x++) {
                // dest advances on every column whether or not the pixel is written, so the mask
                // and the buffer stay aligned.
                if (data[src++] != 0)
                    pixels[dest++] = color;
                else
                    dest++;
                if (data[src++] != 0)
                    pixels[dest++] = color;
                else
                    dest++;
                if (data[src++] != 0)
                    pixels[dest++] = color;
                else
                    dest++;
                if (data[src++] != 0)
                    pixels[dest++] = color;
                else
                    dest++;
            }
            for (int x = rest; x < 0; x++)
                if (data[src++] != 0)
                    pixels[dest++] = color;
                else
                    dest++;
            // The strides skip the columns clipped off the right and left edges, plus the rest of
            // the buffer row.
            dest += dstStride;
            src += srcStride;
        }
    }

    private void blendGlyph(int[] pixels, byte[] data, int color,
                              int src, int dest, int w, int h, int dstStride,
                              int srcStride, int alpha) {
        // Red and blue are scaled together under the 0xff00ff mask, and green separately under
        // 0xff00, so two multiplies replace three. colorVal is computed once per glyph; only the
        // existing pixel's share is worked out per pixel.
        int colorVal = ((color & 0xff00ff) * alpha & 0xff00ff00) +
                ((color & 0xff00) * alpha & 0xff0000) >> 8;
        int inverse = 256 - alpha;
        for (int y = -h; y < 0; y++) {
            for (int x = -w; x < 0; x++)
                if (data[src++] != 0) {
                    int p = pixels[dest];
                    pixels[dest++] = ((((p & 0xff00ff) * inverse & 0xff00ff00) +
                            ((p & 0xff00) * inverse & 0xff0000)) >> 8) + colorVal;
                } else {
                    dest++;
                }
            dest += dstStride;
            src += srcStride;
        }
    }

    /**
     * Clipping moves the source start and the destination start together and widens both strides
     * by the clipped columns, so each row still reads the right part of the glyph mask. Example: x
     * = clipLeft - 2 and w = 8 leave w = 6, with src and dest both starting 2 further on and both
     * strides 2 larger.
     */
    private void drawGlyph(byte[] data, int x, int y, int w, int h, int color) {
        int dest = x + y * width;
        int dstStride = width - w;
        int srcStride = 0;
        int src = 0;
        if (y < clipTop) {
            int skip = clipTop - y;
            h -= skip;
            y = clipTop;
            // The mask is stored row by row with the original width, so skipping rows skips skip *
            // w bytes.
            src += skip * w;
            dest += skip * width;
        }
        if (y + h > clipBottom)
            h -= (y + h) - clipBottom;
        if (x < clipLeft) {
            int skip = clipLeft - x;
            w -= skip;
            x = clipLeft;
            src += skip;
            dest += skip;
            srcStride += skip;
            dstStride += skip;
        }
        if (x + w > clipRight) {
            int skip = (x + w) - clipRight;
            w -= skip;
            srcStride += skip;
            dstStride += skip;
        }
        // A glyph wholly outside the clip stops here; otherwise the fill loops would get zero or
        // negative sizes.
        if (w <= 0 || h <= 0)
            return;

        fillGlyph(pixels, data, color, src, dest, w, h, dstStride, srcStride);
    }

    final void drawStringRight(Sprite2 sprite2, int x, int y, int color) {
        drawString(sprite2, x - measureWidth(sprite2), y, color);
    }

    /**
     * Clips exactly like drawGlyph, then blends instead of filling.
     */
    private final void drawGlyphAlpha(byte[] data, int x, int y, int w, int h,
                                      int color, int alpha) {
        int dest = x + y * width;
        int dstStride = width - w;
        int srcStride = 0;
        int src = 0;
        if (y < clipTop) {
            int skip = clipTop - y;
            h -= skip;
            y = clipTop;
            src += skip * w;
            dest += skip * width;
        }
        if (y + h > clipBottom)
            h -= (y + h) - clipBottom;
        if (x < clipLeft) {
            int skip = clipLeft - x;
            w -= skip;
            x = clipLeft;
            src += skip;
            dest += skip;
            srcStride += skip;
            dstStride += skip;
        }
        if (x + w > clipRight) {
            int skip = (x + w) - clipRight;
            w -= skip;
            srcStride += skip;
            dstStride += skip;
        }
        if (w <= 0 || h <= 0)
            return;

        blendGlyph(pixels, data, color, src, dest, w, h, dstStride, srcStride,
                alpha);
    }

    /**
     * The tags are static and shared by every renderer, so this affects all instances.
     */
    public static void releaseTags() {
        redTag = null;
        greenTag = null;
        darkBlueTag = null;
        yellowTag = null;
        cyanTag = null;
        magentaTag = null;
        whiteTag2 = null;
        blackTag = null;
        lightRedTag = null;
        darkRedTag = null;
        orange1Tag = null;
        orange2Tag = null;
        strikeTag = null;
        orange3Tag = null;
        green1Tag = null;
        green2Tag = null;
        green3Tag = null;
        blueTag = null;
    }

    final void drawRainbowString(Sprite2 sprite2, int x, int y, int color, boolean shadow, int seed) {
        if (sprite2 == null)
            return;
        // Reseeding from seed makes the alpha and the spacing jitter the same on every call with
        // that seed, so repeated frames do not flicker.
        random.setSeed(seed);
        // Alpha falls in 192 to 223. The shadow uses a fixed 192.
        int alpha = 192 + (random.nextInt() & 0x1f);
        y -= baseline;
        int activeColor = color;
        for (int i = 0; i < sprite2.length; i++) {
            if (sprite2.bytes[i] == 64 && i + 4 < sprite2.length
                    && sprite2.bytes[i + 4] == 64) {
                int detected = tagColor(sprite2.substring(i + 1, (byte) -118, i + 4));
                if (detected != -1) {
                    activeColor = detected;
                }
                i += 4;
            } else {
                int glyph = sprite2.bytes[i] & 0xff;
                if (glyph != 32) {
                    if (shadow) {
                        drawGlyphAlpha(glyphs[glyph], x + 1, y +  glyphOffsets[glyph] + 1, glyphWidths[glyph], glyphHeights[glyph], 0, 192);
                    }
                    drawGlyphAlpha(glyphs[glyph], x, y +  glyphOffsets[glyph], glyphWidths[glyph], glyphHeights[glyph], activeColor, alpha);
                }
                x += glyphWidths[glyph];
                // About one glyph in four gets an extra pixel of spacing. measureTaggedWidth does
                // not include this, and no strike line is drawn here.
                if ((random.nextInt() & 3) == 0)
                    x++;
            }
        }

    }

    private final int tagColor(Sprite2 sprite2) {
        // Tags are tested in this order, and the first match decides the colour. Black returns 0,
        // so -1 alone means no colour change.
        if (sprite2.matches(redTag, false))
            return 0xff0000;
        if (sprite2.matches(greenTag, false))
            return 65280;
        if (sprite2.matches(blueTag, false))
            return 255;
        if (sprite2.matches(yellowTag, false))
            return 0xffff00;
        if (sprite2.matches(cyanTag, false))
            return 65535;
        if (sprite2.matches(magentaTag, false))
            return 0xff00ff;
        if (sprite2.matches(whiteTag2, false))
            return 0xffffff;
        if (sprite2.matches(blackTag, false))
            return 0;
        if (sprite2.matches(lightRedTag, false))
            return 0xff9040;
        if (sprite2.matches(darkRedTag, false))
            return 0x800000;
        if (sprite2.matches(darkBlueTag, false))
            return 128;
        if (sprite2.matches(orange1Tag, false))
            return 0xffb000;
        if (sprite2.matches(orange2Tag, false))
            return 0xff7000;
        if (sprite2.matches(orange3Tag, false))
            return 0xff3000;
        if (sprite2.matches(green1Tag, false))
            return 0xc0ff00;
        if (sprite2.matches(green2Tag, false))
            return 8453888;
        if (sprite2.matches(green3Tag, false))
            return 4259584;
        // The strike tag sets the flag but returns -1, so the current colour is kept.
        if (sprite2.matches(strikeTag, false)) {
            strikeFound = true;
        }
        return -1;
    }

    /**
     * The glyph arrays passed in are kept and rewritten in place. pixels must hold at least 256
     * non-null rows.
     */
    FontRenderer(int[] offsets, int[] widths, int[] heights, int[] positiveOffsets, byte[][] pixels) {
	this.baseline = 0;
        this.glyphs = new byte[256][];
        this.random = new Random();
        this.strikeFound = false;;
        this.glyphOffsets = offsets;
        this.glyphWidths = widths;
        this.glyphHeights = heights;
        byte backgroundIdx = 0;
        // The background index is the last index p from 1 up where positiveOffsets[p] is 1, or 0
        // if there is none. Every glyph byte equal to it becomes 0, and every other byte becomes
        // 1.
        for (int positive = 1; positive < positiveOffsets.length; positive++) {
            if (positiveOffsets[positive] == 1) {
                backgroundIdx = (byte) positive;
            }
        }
        this.glyphs = pixels;
        for (int i = 0; i < 256; i++) {
            byte[] row = this.glyphs[i];
            int len = row.length;
            for (int j = 0; j < len; j++) {
                row[j] = (row[j] == backgroundIdx ? (byte) 0 : (byte) 1);
            }
        }
        // The baseline is the bottom of the space glyph (code 32), so the glyph offsets are
        // measured from the top of a line.
        baseline = this.glyphOffsets[32] + this.glyphHeights[32];
    }

    int                 baseline;
    private int[]       glyphOffsets;
    private int[]       glyphWidths;
    private int[]       glyphHeights;
    private byte[][]    glyphs;
    private Random      random;
    private boolean     strikeFound;
    /**
     * Three-letter tag names compared by tagColor against the bytes inside an '@...@' sequence.
     */
    private static Sprite2 redTag = Assets.fromText("red", true);
    private static Sprite2 greenTag = Assets.fromText("gre", true);
    private static Sprite2 blueTag;
    private static Sprite2 yellowTag;
    private static Sprite2 cyanTag;
    private static Sprite2 magentaTag;
    private static Sprite2 whiteTag2;
    private static Sprite2 blackTag;
    private static Sprite2 lightRedTag;
    private static Sprite2 darkRedTag;
    private static Sprite2 darkBlueTag;
    private static Sprite2 orange1Tag;
    private static Sprite2 orange2Tag;
    private static Sprite2 orange3Tag;
    private static Sprite2 green1Tag;
    private static Sprite2 green2Tag;
    private static Sprite2 green3Tag;
    private static Sprite2 strikeTag;

    static {
        blueTag = Assets.fromText("blu", true);
        yellowTag = Assets.fromText("yel", true);
        cyanTag = Assets.fromText("cya", true);
        magentaTag = Assets.fromText("mag", true);
        whiteTag2 = Assets.fromText("whi", true);
        blackTag = Assets.fromText("bla", true);
        lightRedTag = Assets.fromText("lre", true);
        darkRedTag = Assets.fromText("dre", true);
        darkBlueTag = Assets.fromText("dbl", true);
        orange1Tag = Assets.fromText("or1", true);
        orange2Tag = Assets.fromText("or2", true);
        orange3Tag = Assets.fromText("or3", true);
        green1Tag = Assets.fromText("gr1", true);
        green2Tag = Assets.fromText("gr2", true);
        green3Tag = Assets.fromText("gr3", true);
        strikeTag = Assets.fromText("str", true);
    }
}
