/**
 * Draws flat, palette-shaded and textured triangles into the shared Canvas2 pixel array, one
 * scanline at a time, stepping each edge in 16.16 fixed point. initBuffer must run first: through
 * initScanlines it records the clip size, builds the per-row start offsets that all three triangle
 * routines index, and centres the projection origin, which setOrigin can later move. buildPalette
 * fills the 65536-entry colour table that shaded spans read by index. Each triangle routine splits
 * its triangle at the middle vertex into two runs of rows and hands every row to a span filler.
 * The span fillers read static state (alpha, clipping, usePalette and the two texture flags set by
 * drawTexturedTriangle), so those must hold the wanted values before a draw call.
 */
final class Rasterizer extends Canvas2 {
    /**
     * Blend weight, out of 256, kept by the pixel already in the buffer; the new colour gets 256
     * minus this. 0 sends the span fillers down their plain-store path.
     */
    static int alpha;
    /**
     * setOrigin and centerOrigin keep this equal to -originX.
     */
    static int negOriginX;
    /**
     * Supplies texel arrays, average colours and the two per-texture flags to
     * drawTexturedTriangle; assigned through setTextureSource.
     */
    static TextureSource textureSource;
    /**
     * 65536 RGB entries filled by buildPalette: 128 lightness steps for each of 512 hue/saturation
     * pairs. Shaded spans index it with the integer part of an 8.8 shade value.
     */
    static int[] palette;
    /**
     * reciprocalHalf[i] is 32768 / i for i from 1 to 511, and entry 0 stays 0. A multiply and
     * shift then replaces a division by a block count, so block counts must stay below 512.
     */
    private static int[] reciprocalHalf = new int[512];
    /**
     * Index into Canvas2.pixels of the first pixel of each clip row, built by initScanlines; each
     * triangle row loop starts at scanlineOffsets[topRow] and adds Canvas2.width per row.
     */
    private static int[] scanlineOffsets;
    /**
     * When true, the span fillers cut each span to columns 0 up to clipWidth; when false they
     * write the span exactly as given.
     */
    static boolean clipping;
    /**
     * Clip-area width in pixels, set by initScanlines; with clipping on, no span writes at or past
     * this column.
     */
    static int clipWidth;
    /**
     * Row of the projection centre inside the clip area; drawTexturedTriangle subtracts it from
     * the first drawn row before evaluating its texture planes.
     */
    static int originY;
    /**
     * Clip-area height; triangle rows at or below it are never drawn, and vertex rows past it are
     * clamped to it.
     */
    private static int clipHeight;
    /**
     * Columns from originX to the right clip edge.
     */
    static int rightEdge;
    /**
     * Rows from originY to the bottom clip edge.
     */
    static int bottomEdge;
    /**
     * Column of the projection centre inside the clip area; drawPaletteSpanTextured measures its
     * texture numerators from this column.
     */
    static int originX;
    /**
     * Picks drawPaletteSpan's mode: true looks up the palette once per four pixels, false once per
     * pixel.
     */
    static boolean usePalette;
    /**
     * Set for each textured triangle from textureSource.isLowDetail; true makes
     * drawPaletteSpanTextured use the 64-wide texel layout with a 12-bit depth shift, false the
     * 128-wide layout with a 14-bit shift.
     */
    private static boolean perspectiveCorrect;
    /**
     * reciprocal[i] is 65536 / i for i from 1 to 2047; entry 0 stays 0.
     */
    static int[] reciprocal;
    /**
     * cosTable and sinTable hold the cosine and sine of i times the fixed step used in the static
     * block, scaled by 65536, for i from 0 to 2047.
     */
    static int[] cosTable;
    static int[] sinTable;
    /**
     * Set for each textured triangle from textureSource.isOpaque; true writes every texel, false
     * skips texels that come out as 0.
     */
    private static boolean opaqueTexture;
    /**
     * setOrigin and centerOrigin keep this equal to -originY.
     */
    static int negOriginY;

    static {
        // Runs once at class load; releaseBuffers later nulls these tables, and nothing in this
        // class rebuilds them.
        alpha = 0;
        cosTable = new int[2048];
        reciprocal = new int[2048];
        palette = new int[65536];
        usePalette = true;
        opaqueTexture = false;
        sinTable = new int[2048];
        clipping = false;
        perspectiveCorrect = false;
        // Both reciprocal loops start at 1, so there is no division by zero and index 0 keeps
        // Java's default of 0.
        int i = 1;
        while (i < 512) {
            reciprocalHalf[i] = 32768 / i;
            i++;
        }
        i = 1;
        while (i < 2048) {
            reciprocal[i] = 65536 / i;
            i++;
        }
        i = 0;
        while (i < 2048) {
            // Scaled by 65536 and truncated toward zero, so sinTable[0] is 0 and cosTable[0] is
            // 65536.
            sinTable[i] = (int)(65536.0 * Math.sin((double)i * 0.0030679615));
            cosTable[i] = (int)(65536.0 * Math.cos((double)i * 0.0030679615));
            ++i;
        }
    }

    /**
     * Fills a triangle with one colour. The outer branch is chosen by the top vertex (A, else B,
     * else C). Inside it, the middle vertex decides the row where the short edge hands over to the
     * third edge, and a slope comparison decides which edge gives the left end of each span. Each
     * row goes to fillSpan, which applies alpha and the horizontal clip. The vertices may come in
     * any order and either winding.
     */
    static final void drawFlatTriangle(int yA, int yB, int yC, int xA, int xB, int xC, int colour) {
        // 16.16 fixed-point edge slopes
        int dxAb = 0;
        if (yB != yA) {
            dxAb = 65536 * (xB - xA) / (yB - yA);
        }
        int dxBc = 0;
        if (yC != yB) {
            dxBc = 65536 * (xC - xB) / (yC - yB);
        }
        int dxAc = 0;
        // dxAc is written from C to A, but (xA - xC)/(yA - yC) equals (xC - xA)/(yC - yA), so it
        // is also the slope for stepping down the edge from A.
        if (yC != yA) {
            dxAc = 65536 * (xA - xC) / (yA - yC);
        }
        // A is the top vertex. If A is already at or below clipHeight nothing is visible;
        // otherwise the other two rows are clamped so both loops stop at the clip bottom.
        if (yA <= yB && yA <= yC) {
            if (yA >= clipHeight) {
                return;
            }
            if (yB > clipHeight) {
                yB = clipHeight;
            }
            if (yC > clipHeight) {
                yC = clipHeight;
            }
            // B comes before C: rows from A to B lie between edges AC and AB, and rows from B to C
            // between AC and BC. A row count of zero or less skips its loop, because the test is
            // --n >= 0.
            if (yB < yC) {
                int xStepShort;
                int xStepLong = xStepShort = xA << 16;
                // A top row above the screen is moved to row 0 by advancing both edges over the
                // skipped rows. Because yA is negative, subtracting slope*yA adds. Example: yA =
                // -3 with dxAc of 2 pixels per row moves xStepLong right by 6 pixels.
                if (yA < 0) {
                    xStepLong -= dxAc * yA;
                    xStepShort -= dxAb * yA;
                    yA = 0;
                }
                // Start of edge BC, which replaces AB at row yB; if B is also above the screen, BC
                // is advanced the same way.
                int xEdgeEnd = xB << 16;
                if (yB < 0) {
                    xEdgeEnd -= dxBc * yB;
                    yB = 0;
                }
                // AC is the left edge when its slope is smaller. When yA == yB, AB has no rows, so
                // AC is compared with BC: both end at C, so the one with the larger slope starts
                // further left. Example: A=(0,0), B=(10,0), C=(5,10) give dxAc = +0.5 and dxBc =
                // -0.5 pixels per row, so AC is left.
                if (yA != yB && dxAc < dxAb || yA == yB && dxAc > dxBc) {
                    int lowerRows = yC - yB;
                    int upperRows = yB - yA;
                    // yA is already clamped to 0 or more and stays below clipHeight, so this index
                    // lies within the row table built for clipHeight rows.
                    int pixelOff = scanlineOffsets[yA];
                    // Upper part: AC on the left and AB on the right. fillSpan excludes the end
                    // column, and pixelOff moves down one Canvas2.width per row.
                    while (--upperRows >= 0) {
                        Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xStepLong >> 16, xStepShort >> 16);
                        xStepLong += dxAc;
                        xStepShort += dxAb;
                        pixelOff += Canvas2.width;
                    }
                    // Lower part: AC continues from where the upper loop left it, and BC replaces
                    // AB on the right.
                    while (--lowerRows >= 0) {
                        Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xStepLong >> 16, xEdgeEnd >> 16);
                        xStepLong += dxAc;
                        xEdgeEnd += dxBc;
                        pixelOff += Canvas2.width;
                    }
                    return;
                }
                // Mirror case: AB and then BC form the left edge, and AC is on the right
                // throughout.
                int lowerRows = yC - yB;
                int upperRows = yB - yA;
                int pixelOff = scanlineOffsets[yA];
                while (--upperRows >= 0) {
                    Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xStepShort >> 16, xStepLong >> 16);
                    xStepLong += dxAc;
                    xStepShort += dxAb;
                    pixelOff += Canvas2.width;
                }
                while (--lowerRows >= 0) {
                    Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xEdgeEnd >> 16, xStepLong >> 16);
                    xStepLong += dxAc;
                    xEdgeEnd += dxBc;
                    pixelOff += Canvas2.width;
                }
                return;
            }
            // C comes first or level with B: rows from A to C lie between AB and AC, then rows
            // from C to B between AB and CB.
            int xStepShort;
            int xStepLong = xStepShort = xA << 16;
            if (yA < 0) {
                xStepLong -= dxAc * yA;
                xStepShort -= dxAb * yA;
                yA = 0;
            }
            // Edge from C down toward B. dxBc serves for stepping downward from C because the
            // slope formula is symmetric, as with dxAc.
            int xEdgeEnd = xC << 16;
            if (yC < 0) {
                xEdgeEnd -= dxBc * yC;
                yC = 0;
            }
            // When yA == yC, AC is flat and gives no rows, so CB is compared with AB instead: both
            // meet at B, and CB is left when its slope is larger.
            if (yA != yC && dxAc < dxAb || yA == yC && dxBc > dxAb) {
                int lowerRows = yB - yC;
                int upperRows = yC - yA;
                int pixelOff = scanlineOffsets[yA];
                while (--upperRows >= 0) {
                    Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xStepLong >> 16, xStepShort >> 16);
                    xStepLong += dxAc;
                    xStepShort += dxAb;
                    pixelOff += Canvas2.width;
                }
                while (--lowerRows >= 0) {
                    Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xEdgeEnd >> 16, xStepShort >> 16);
                    xEdgeEnd += dxBc;
                    xStepShort += dxAb;
                    pixelOff += Canvas2.width;
                }
                return;
            }
            // Mirror case: AB stays on the left throughout, and AC and then CB form the right
            // edge.
            int lowerRows = yB - yC;
            int upperRows = yC - yA;
            int pixelOff = scanlineOffsets[yA];
            while (--upperRows >= 0) {
                Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xStepShort >> 16, xStepLong >> 16);
                xStepLong += dxAc;
                xStepShort += dxAb;
                pixelOff += Canvas2.width;
            }
            while (--lowerRows >= 0) {
                Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xStepShort >> 16, xEdgeEnd >> 16);
                xEdgeEnd += dxBc;
                xStepShort += dxAb;
                pixelOff += Canvas2.width;
            }
            return;
        }
        // B is the top vertex. The same clamps apply; edges BA and BC leave B, and whichever of A
        // or C comes first hands its edge over to edge AC.
        if (yB <= yC) {
            if (yB >= clipHeight) {
                return;
            }
            if (yC > clipHeight) {
                yC = clipHeight;
            }
            if (yA > clipHeight) {
                yA = clipHeight;
            }
            // C comes first: rows from B to C lie between BA and BC, then rows from C to A between
            // BA and CA.
            if (yC < yA) {
                int xStepShort;
                int xStepLong = xStepShort = xB << 16;
                if (yB < 0) {
                    xStepLong -= dxAb * yB;
                    xStepShort -= dxBc * yB;
                    yB = 0;
                }
                int xEdgeEnd = xC << 16;
                if (yC < 0) {
                    xEdgeEnd -= dxAc * yC;
                    yC = 0;
                }
                // BA is left when its slope is smaller. If B and C share a row, BC has no rows and
                // BA is compared with CA: both meet at A, and BA is left when its slope is larger.
                if (yB != yC && dxAb < dxBc || yB == yC && dxAb > dxAc) {
                    int lowerRows = yA - yC;
                    int upperRows = yC - yB;
                    int pixelOff = scanlineOffsets[yB];
                    while (--upperRows >= 0) {
                        Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xStepLong >> 16, xStepShort >> 16);
                        xStepLong += dxAb;
                        xStepShort += dxBc;
                        pixelOff += Canvas2.width;
                    }
                    while (--lowerRows >= 0) {
                        Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xStepLong >> 16, xEdgeEnd >> 16);
                        xStepLong += dxAb;
                        xEdgeEnd += dxAc;
                        pixelOff += Canvas2.width;
                    }
                    return;
                }
                // Mirror case: BC and then CA form the left edge, and BA is on the right.
                int lowerRows = yA - yC;
                int upperRows = yC - yB;
                int pixelOff = scanlineOffsets[yB];
                while (--upperRows >= 0) {
                    Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xStepShort >> 16, xStepLong >> 16);
                    xStepLong += dxAb;
                    xStepShort += dxBc;
                    pixelOff += Canvas2.width;
                }
                while (--lowerRows >= 0) {
                    Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xEdgeEnd >> 16, xStepLong >> 16);
                    xStepLong += dxAb;
                    xEdgeEnd += dxAc;
                    pixelOff += Canvas2.width;
                }
                return;
            }
            // A comes first or level with C: rows from B to A lie between BA and BC, then rows
            // from A to C between AC and BC.
            int xStepShort;
            int xStepLong = xStepShort = xB << 16;
            if (yB < 0) {
                xStepLong -= dxAb * yB;
                xStepShort -= dxBc * yB;
                yB = 0;
            }
            int xEdgeEnd = xA << 16;
            if (yA < 0) {
                xEdgeEnd -= dxAc * yA;
                yA = 0;
            }
            // A was not the top vertex and A is no lower than C, so yA is strictly below yB. Both
            // edges therefore start at B with real rows, and their slopes alone settle the sides.
            if (dxAb < dxBc) {
                int lowerRows = yC - yA;
                int upperRows = yA - yB;
                int pixelOff = scanlineOffsets[yB];
                while (--upperRows >= 0) {
                    Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xStepLong >> 16, xStepShort >> 16);
                    xStepLong += dxAb;
                    xStepShort += dxBc;
                    pixelOff += Canvas2.width;
                }
                while (--lowerRows >= 0) {
                    Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xEdgeEnd >> 16, xStepShort >> 16);
                    xEdgeEnd += dxAc;
                    xStepShort += dxBc;
                    pixelOff += Canvas2.width;
                }
                return;
            }
            // Mirror case: BC is on the left throughout, and BA and then AC form the right edge.
            int lowerRows = yC - yA;
            int upperRows = yA - yB;
            int pixelOff = scanlineOffsets[yB];
            while (--upperRows >= 0) {
                Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xStepShort >> 16, xStepLong >> 16);
                xStepLong += dxAb;
                xStepShort += dxBc;
                pixelOff += Canvas2.width;
            }
            while (--lowerRows >= 0) {
                Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xStepShort >> 16, xEdgeEnd >> 16);
                xEdgeEnd += dxAc;
                xStepShort += dxBc;
                pixelOff += Canvas2.width;
            }
            return;
        }
        // C is the top vertex, strictly above both A and B given the earlier tests, so neither
        // edge from C is flat and plain slope comparisons pick the sides.
        if (yC >= clipHeight) {
            return;
        }
        if (yA > clipHeight) {
            yA = clipHeight;
        }
        if (yB > clipHeight) {
            yB = clipHeight;
        }
        // A comes first: rows from C to A lie between CB and CA, then rows from A to B between CB
        // and AB.
        if (yA < yB) {
            int xStepShort;
            int xStepLong = xStepShort = xC << 16;
            if (yC < 0) {
                xStepLong -= dxBc * yC;
                xStepShort -= dxAc * yC;
                yC = 0;
            }
            // Edge from A down toward B, taking over from CA at row yA; dxAb is that edge's slope
            // read downward from A.
            int xEdgeEnd = xA << 16;
            if (yA < 0) {
                xEdgeEnd -= dxAb * yA;
                yA = 0;
            }
            // CB is the left edge when its slope is smaller.
            if (dxBc < dxAc) {
                int lowerRows = yB - yA;
                int upperRows = yA - yC;
                int pixelOff = scanlineOffsets[yC];
                while (--upperRows >= 0) {
                    Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xStepLong >> 16, xStepShort >> 16);
                    xStepLong += dxBc;
                    xStepShort += dxAc;
                    pixelOff += Canvas2.width;
                }
                while (--lowerRows >= 0) {
                    Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xStepLong >> 16, xEdgeEnd >> 16);
                    xStepLong += dxBc;
                    xEdgeEnd += dxAb;
                    pixelOff += Canvas2.width;
                }
                return;
            }
            // Mirror case: CA and then AB form the left edge, and CB is on the right.
            int lowerRows = yB - yA;
            int upperRows = yA - yC;
            int pixelOff = scanlineOffsets[yC];
            while (--upperRows >= 0) {
                Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xStepShort >> 16, xStepLong >> 16);
                xStepLong += dxBc;
                xStepShort += dxAc;
                pixelOff += Canvas2.width;
            }
            while (--lowerRows >= 0) {
                Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xEdgeEnd >> 16, xStepLong >> 16);
                xStepLong += dxBc;
                xEdgeEnd += dxAb;
                pixelOff += Canvas2.width;
            }
            return;
        }
        // B comes first or level with A: rows from C to B lie between CB and CA, then rows from B
        // to A between BA and CA. If yA == yB the lower loop runs no rows.
        int xStepShort;
        int xStepLong = xStepShort = xC << 16;
        if (yC < 0) {
            xStepLong -= dxBc * yC;
            xStepShort -= dxAc * yC;
            yC = 0;
        }
        int xEdgeEnd = xB << 16;
        if (yB < 0) {
            xEdgeEnd -= dxAb * yB;
            yB = 0;
        }
        // CB is left when its slope is smaller; CA stays on the other side for the whole triangle.
        if (dxBc < dxAc) {
            int lowerRows = yA - yB;
            int upperRows = yB - yC;
            int pixelOff = scanlineOffsets[yC];
            while (--upperRows >= 0) {
                Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xStepLong >> 16, xStepShort >> 16);
                xStepLong += dxBc;
                xStepShort += dxAc;
                pixelOff += Canvas2.width;
            }
            while (--lowerRows >= 0) {
                Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xEdgeEnd >> 16, xStepShort >> 16);
                xEdgeEnd += dxAb;
                xStepShort += dxAc;
                pixelOff += Canvas2.width;
            }
            return;
        }
        // Mirror case: CA is on the left throughout, and CB and then BA form the right edge.
        int lowerRows = yA - yB;
        int upperRows = yB - yC;
        int pixelOff = scanlineOffsets[yC];
        while (--upperRows >= 0) {
            Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xStepShort >> 16, xStepLong >> 16);
            xStepLong += dxBc;
            xStepShort += dxAc;
            pixelOff += Canvas2.width;
        }
        while (--lowerRows >= 0) {
            Rasterizer.fillSpan(Canvas2.pixels, pixelOff, colour, 0, xStepShort >> 16, xEdgeEnd >> 16);
            xEdgeEnd += dxAb;
            xStepShort += dxAc;
            pixelOff += Canvas2.width;
        }
    }

    /**
     * Fills columns startX up to but not including endX on one row, starting at pixels[offset +
     * startX]. With alpha 0 it stores the colour as is; otherwise each pixel becomes
     * colour*(256-alpha)/256 plus old*alpha/256, computed per channel.
     */
    private static final void fillSpan(int[] pixels, int offset, int colour, int opacity, int startX, int endX) {
        // Only the right end is cut to clipWidth and only the left end to 0. A span lying wholly
        // off one side ends with startX >= endX and returns below.
        if (clipping) {
            if (endX > clipWidth) {
                endX = clipWidth;
            }
            if (startX < 0) {
                startX = 0;
            }
        }
        if (startX >= endX) {
            return;
        }
        offset += startX;
        // Operator precedence makes this (endX - startX) >> 2: four pixels per pass, then the 0 to
        // 3 left over. Example: a 10-pixel span runs 2 blocks and 2 single pixels.
        int widthBlocks = endX - startX >> 2;
        if (alpha == 0) {
            while (--widthBlocks >= 0) {
                pixels[offset++] = colour;
                pixels[offset++] = colour;
                pixels[offset++] = colour;
                pixels[offset++] = colour;
            }
            int remaining = endX - startX & 3;
            while (--remaining >= 0) {
                pixels[offset++] = colour;
            }
            return;
        }
        int destAlpha = alpha;
        int srcAlpha = 256 - alpha;
        // The source share is computed once for the whole span. Red and blue are scaled in one
        // multiply and green in another, and the masks drop the bits that spill into the
        // neighbouring channel. Example: alpha 128, colour 0xFF0000 over 0x0000FF gives 0x7F0000 +
        // 0x00007F = 0x7F007F.
        int blended = ((colour & 16711935) * srcAlpha >> 8 & 16711935) + ((colour & 65280) * srcAlpha >> 8 & 65280);
        while (--widthBlocks >= 0) {
            // The index offset++ is taken before the right-hand side runs, so pixels[offset - 1]
            // there is the pixel that is written.
            pixels[offset++] = blended + ((pixels[offset - 1] & 16711935) * destAlpha >> 8 & 16711935) + ((pixels[offset - 1] & 65280) * destAlpha >> 8 & 65280);
            pixels[offset++] = blended + ((pixels[offset - 1] & 16711935) * destAlpha >> 8 & 16711935) + ((pixels[offset - 1] & 65280) * destAlpha >> 8 & 65280);
            pixels[offset++] = blended + ((pixels[offset - 1] & 16711935) * destAlpha >> 8 & 16711935) + ((pixels[offset - 1] & 65280) * destAlpha >> 8 & 65280);
            pixels[offset++] = blended + ((pixels[offset - 1] & 16711935) * destAlpha >> 8 & 16711935) + ((pixels[offset - 1] & 65280) * destAlpha >> 8 & 65280);
        }
        // (endX - startX) & 3 gives the pixels left after the four-pixel blocks; each is blended
        // the same way.
        int remaining = endX - startX & 3;
        while (--remaining >= 0) {
            pixels[offset++] = blended + ((pixels[offset - 1] & 16711935) * destAlpha >> 8 & 16711935) + ((pixels[offset - 1] & 65280) * destAlpha >> 8 & 65280);
        }
    }

    /**
     * Replaces the low 7 bits of a 16-bit palette index, its lightness, with a lit value and keeps
     * the bits above them. The stored lightness is scaled by (127 - intensity)/128 and clamped to
     * 2..126. Example: colour 300 (lightness 44, upper bits 256) with intensity 27 gives 100*44 >>
     * 7 = 34, so the result is 290.
     */
    private static final int shadeColor(int colour, int intensity) {
        intensity = (127 - intensity) * (colour & 127) >> 7;
        if (intensity < 2) {
            intensity = 2;
        } else if (intensity > 126) {
            intensity = 126;
        }
        return (colour &= 65408) + intensity;
    }

    /**
     * Moves the projection centre to screen point (x, y). It recovers the clip corner from
     * scanlineOffsets[0], which initScanlines sets to clipY*width + clipX, and stores the origin
     * relative to that corner. Example: width 765 and clip corner (4, 4) give offset 3064, row 4
     * and column 4, so setOrigin(260, 170) yields originX 256 and originY 166. scanlineOffsets
     * must already exist.
     */
    static final void setOrigin(int x, int y) {
        int offset = scanlineOffsets[0];
        // Integer division gives the row and the remainder the column; this split holds while the
        // clip's left column is less than Canvas2.width.
        int row = offset / Canvas2.width;
        offset -= row * Canvas2.width;
        originX = x - offset;
        negOriginX = -originX;
        rightEdge = Rasterizer.clipWidth - originX;
        originY = y - row;
        negOriginY = -originY;
        bottomEdge = Rasterizer.clipHeight - originY;
    }

    /**
     * Draws one textured, lit row from startX to endX (end excluded) at dst[offset + startX]. The
     * texture coordinates come from the numerators uRow and vRow and the depth depthRow at the
     * span start, are divided out every 8 pixels, and are stepped linearly between. Lighting moves
     * once per 8-pixel block: its upper bits choose one of four texel blocks and a right shift
     * applied to each texel. The u and v arguments are used only when the first divisor is zero.
     */
    private static final void drawPaletteSpanTextured(int[] dst, int[] texture, int u, int v, int offset, int startX, int endX, int shadeStart, int shadeEnd, int uRow, int vRow, int depthRow, int uStep, int vStep, int depthStep) {
        // An empty or reversed span draws nothing; the clipped path relies on this before dividing
        // by endX - startX.
        if (startX >= endX) {
            return;
        }
        int blocks;
        int shadeStep;
        int shade;
        if (clipping) {
            // Per-pixel shade step taken from the unclipped width, so moving startX to 0 can
            // advance shadeStart over the hidden pixels.
            int pixelStep = (shadeEnd - shadeStart) / (endX - startX);
            if (endX > clipWidth) {
                endX = clipWidth;
            }
            if (startX < 0) {
                shadeStart -= startX * pixelStep;
                startX = 0;
            }
            if (startX >= endX) {
                return;
            }
            // After clipping, blocks counts 8-pixel groups and the step is made per block at the
            // shade << 9 scale: multiplying by 8 is << 3, and 9 more bits give << 12.
            blocks = endX - startX >> 3;
            shadeStep = pixelStep << 12;
            shade = shadeStart << 9;
        } else {
            // reciprocalHalf[blocks] is 32768/blocks, so (difference * 32768/blocks) >> 6 equals
            // (difference << 9) / blocks. Example: shadeStart 0, shadeEnd 1600 and an 80-pixel
            // span give 10 blocks and 1600*3276 >> 6 = 81900, against an exact 81920. Spans under
            // 8 pixels get no step and only run the remainder loop.
            if (endX - startX > 7) {
                blocks = endX - startX >> 3;
                shadeStep = (shadeEnd - shadeStart) * reciprocalHalf[blocks] >> 6;
            } else {
                blocks = 0;
                shadeStep = 0;
            }
            // shadeStart arrives as a light value times 256 from drawTexturedTriangle, so shade
            // holds the light value from bit 17 up. shade >> 23 is then light / 64, and bits 21
            // and 22 are bits 4 and 5 of the light value.
            shade = shadeStart << 9;
        }
        int pos = offset + startX;
        // Both halves below repeat the same steps with different masks, shifts and clamps; the
        // flag set from isLowDetail chooses between them.
        if (perspectiveCorrect) {
            // 64x64 texel layout; texture coordinates are recomputed every 8 pixels
            int nextU = 0;
            int nextV = 0;
            // Numerators at the span's first pixel: the steps arrive per 8 pixels, so >> 3 gives
            // the per-pixel rate, multiplied by the column counted from originX.
            int columnX = startX - originX;
            int uNum = uRow + (uStep >> 3) * columnX;
            int vNum = vRow + (vStep >> 3) * columnX;
            int depth = depthRow + (depthStep >> 3) * columnX;
            // Dropping 12 bits of depth makes u a texel column times 64; clamping to 0..4032 (63 *
            // 64) keeps texU >> 6 within columns 0 to 63. A zero divisor leaves u and v at their
            // arguments.
            int divisor = depth >> 12;
            if (divisor != 0) {
                u = uNum / divisor;
                v = vNum / divisor;
                if (u < 0) {
                    u = 0;
                } else if (u > 4032) {
                    u = 4032;
                }
            }
            // Coordinates 8 pixels further on, which the first block steps toward.
            uNum += uStep;
            vNum += vStep;
            depth += depthStep;
            divisor = depth >> 12;
            if (divisor != 0) {
                nextU = uNum / divisor;
                nextV = vNum / divisor;
                if (nextU < 7) {
                    nextU = 7;
                } else if (nextU > 4032) {
                    nextU = 4032;
                }
            }
            // Per-pixel deltas across the 8-pixel block. The arithmetic shift rounds toward
            // negative infinity, so a block can fall up to 7 units short of nextU; the resync at
            // the block's end absorbs this.
            int du = nextU - u >> 3;
            int dv = nextV - v >> 3;
            // The two shade bits, moved down 3 places, land at bits 18 and 19 of texU. After >> 6
            // they add 4096 times 0 to 3 to the index, selecting one of four 64x64 blocks of
            // texels.
            int texU = u + ((shade & 0x600000) >> 3);
            int shift = shade >> 23;
            if (opaqueTexture) {
                while (blocks-- > 0) {
                    // v & 0xfc0 keeps v's row as a multiple of 64, to which the column and block
                    // offset from texU >> 6 are added. Because v is masked rather than clamped,
                    // rows wrap modulo 64.
                    dst[pos++] = texture[(v & 0xfc0) + (texU >> 6)] >>> shift;
                    texU += du;
                    v += dv;
                    dst[pos++] = texture[(v & 0xfc0) + (texU >> 6)] >>> shift;
                    texU += du;
                    v += dv;
                    dst[pos++] = texture[(v & 0xfc0) + (texU >> 6)] >>> shift;
                    texU += du;
                    v += dv;
                    dst[pos++] = texture[(v & 0xfc0) + (texU >> 6)] >>> shift;
                    texU += du;
                    v += dv;
                    dst[pos++] = texture[(v & 0xfc0) + (texU >> 6)] >>> shift;
                    texU += du;
                    v += dv;
                    dst[pos++] = texture[(v & 0xfc0) + (texU >> 6)] >>> shift;
                    texU += du;
                    v += dv;
                    dst[pos++] = texture[(v & 0xfc0) + (texU >> 6)] >>> shift;
                    texU += du;
                    v += dv;
                    dst[pos++] = texture[(v & 0xfc0) + (texU >> 6)] >>> shift;
                    // At the end of each block the walk restarts exactly at the predicted
                    // coordinates, so rounding in du and dv does not build up across blocks; then
                    // the next block is predicted.
                    int segmentU = nextU;
                    v = nextV;
                    uNum += uStep;
                    vNum += vStep;
                    depth += depthStep;
                    divisor = depth >> 12;
                    if (divisor != 0) {
                        nextU = uNum / divisor;
                        nextV = vNum / divisor;
                        if (nextU < 7) {
                            nextU = 7;
                        } else if (nextU > 4032) {
                            nextU = 4032;
                        }
                    }
                    du = nextU - segmentU >> 3;
                    dv = nextV - v >> 3;
                    // The shade moves only here, so the texel block and the shift change only on
                    // 8-pixel boundaries.
                    shade += shadeStep;
                    texU = segmentU + ((shade & 0x600000) >> 3);
                    shift = shade >> 23;
                }
                // The last 0 to 7 pixels keep the final block's deltas and shade.
                int remaining = endX - startX & 7;
                while (remaining-- > 0) {
                    dst[pos++] = texture[(v & 0xfc0) + (texU >> 6)] >>> shift;
                    texU += du;
                    v += dv;
                }
                return;
            }
            // zero texels are transparent
            while (blocks-- > 0) {
                // The test comes after the shift, so a non-zero texel that shifts down to 0 is
                // skipped as well.
                int texel = texture[(v & 0xfc0) + (texU >> 6)] >>> shift;
                if (texel != 0) {
                    dst[pos] = texel;
                }
                pos++;
                texU += du;
                v += dv;
                texel = texture[(v & 0xfc0) + (texU >> 6)] >>> shift;
                if (texel != 0) {
                    dst[pos] = texel;
                }
                pos++;
                texU += du;
                v += dv;
                texel = texture[(v & 0xfc0) + (texU >> 6)] >>> shift;
                if (texel != 0) {
                    dst[pos] = texel;
                }
                pos++;
                texU += du;
                v += dv;
                texel = texture[(v & 0xfc0) + (texU >> 6)] >>> shift;
                if (texel != 0) {
                    dst[pos] = texel;
                }
                pos++;
                texU += du;
                v += dv;
                texel = texture[(v & 0xfc0) + (texU >> 6)] >>> shift;
                if (texel != 0) {
                    dst[pos] = texel;
                }
                pos++;
                texU += du;
                v += dv;
                texel = texture[(v & 0xfc0) + (texU >> 6)] >>> shift;
                if (texel != 0) {
                    dst[pos] = texel;
                }
                pos++;
                texU += du;
                v += dv;
                texel = texture[(v & 0xfc0) + (texU >> 6)] >>> shift;
                if (texel != 0) {
                    dst[pos] = texel;
                }
                pos++;
                texU += du;
                v += dv;
                texel = texture[(v & 0xfc0) + (texU >> 6)] >>> shift;
                if (texel != 0) {
                    dst[pos] = texel;
                }
                pos++;
                int segmentU = nextU;
                v = nextV;
                uNum += uStep;
                vNum += vStep;
                depth += depthStep;
                divisor = depth >> 12;
                if (divisor != 0) {
                    nextU = uNum / divisor;
                    nextV = vNum / divisor;
                    if (nextU < 7) {
                        nextU = 7;
                    } else if (nextU > 4032) {
                        nextU = 4032;
                    }
                }
                du = nextU - segmentU >> 3;
                dv = nextV - v >> 3;
                shade += shadeStep;
                texU = segmentU + ((shade & 0x600000) >> 3);
                shift = shade >> 23;
            }
            // Leftover pixels, skipping zeros as in the blocks.
            int remaining = endX - startX & 7;
            while (remaining-- > 0) {
                int texel = texture[(v & 0xfc0) + (texU >> 6)] >>> shift;
                if (texel != 0) {
                    dst[pos] = texel;
                }
                pos++;
                texU += du;
                v += dv;
            }
            return;
        }
        // 128x128 texel layout
        int nextU = 0;
        int nextV = 0;
        int columnX = startX - originX;
        int uNum = uRow + (uStep >> 3) * columnX;
        int vNum = vRow + (vStep >> 3) * columnX;
        int depth = depthRow + (depthStep >> 3) * columnX;
        // Dropping 14 bits instead of 12 makes u four times as large, a texel column times 128,
        // for a texture twice as wide; the clamp 16256 is 127 * 128.
        int divisor = depth >> 14;
        if (divisor != 0) {
            u = uNum / divisor;
            v = vNum / divisor;
            if (u < 0) {
                u = 0;
            } else if (u > 16256) {
                u = 16256;
            }
        }
        uNum += uStep;
        vNum += vStep;
        depth += depthStep;
        divisor = depth >> 14;
        if (divisor != 0) {
            nextU = uNum / divisor;
            nextV = vNum / divisor;
            if (nextU < 7) {
                nextU = 7;
            } else if (nextU > 16256) {
                nextU = 16256;
            }
        }
        int du = nextU - u >> 3;
        int dv = nextV - v >> 3;
        // Here the shade bits are added unshifted; after texU >> 7 they land at bits 14 and 15,
        // adding 16384 times 0 to 3 to pick one of four 128x128 blocks.
        int texU = u + (shade & 0x600000);
        int shift = shade >> 23;
        if (opaqueTexture) {
            while (blocks-- > 0) {
                // v & 0x3f80 keeps v's row as a multiple of 128, so rows wrap modulo 128.
                dst[pos++] = texture[(v & 0x3f80) + (texU >> 7)] >>> shift;
                texU += du;
                v += dv;
                dst[pos++] = texture[(v & 0x3f80) + (texU >> 7)] >>> shift;
                texU += du;
                v += dv;
                dst[pos++] = texture[(v & 0x3f80) + (texU >> 7)] >>> shift;
                texU += du;
                v += dv;
                dst[pos++] = texture[(v & 0x3f80) + (texU >> 7)] >>> shift;
                texU += du;
                v += dv;
                dst[pos++] = texture[(v & 0x3f80) + (texU >> 7)] >>> shift;
                texU += du;
                v += dv;
                dst[pos++] = texture[(v & 0x3f80) + (texU >> 7)] >>> shift;
                texU += du;
                v += dv;
                dst[pos++] = texture[(v & 0x3f80) + (texU >> 7)] >>> shift;
                texU += du;
                v += dv;
                dst[pos++] = texture[(v & 0x3f80) + (texU >> 7)] >>> shift;
                // Same end-of-block resync as the 64-wide path.
                int segmentU = nextU;
                v = nextV;
                uNum += uStep;
                vNum += vStep;
                depth += depthStep;
                divisor = depth >> 14;
                if (divisor != 0) {
                    nextU = uNum / divisor;
                    nextV = vNum / divisor;
                    if (nextU < 7) {
                        nextU = 7;
                    } else if (nextU > 16256) {
                        nextU = 16256;
                    }
                }
                du = nextU - segmentU >> 3;
                dv = nextV - v >> 3;
                shade += shadeStep;
                texU = segmentU + (shade & 0x600000);
                shift = shade >> 23;
            }
            int remaining = endX - startX & 7;
            while (remaining-- > 0) {
                dst[pos++] = texture[(v & 0x3f80) + (texU >> 7)] >>> shift;
                texU += du;
                v += dv;
            }
            return;
        }
        // Zero-skipping variant of the loop above, for textures whose opaque flag is false.
        while (blocks-- > 0) {
            int texel = texture[(v & 0x3f80) + (texU >> 7)] >>> shift;
            if (texel != 0) {
                dst[pos] = texel;
            }
            pos++;
            texU += du;
            v += dv;
            texel = texture[(v & 0x3f80) + (texU >> 7)] >>> shift;
            if (texel != 0) {
                dst[pos] = texel;
            }
            pos++;
            texU += du;
            v += dv;
            texel = texture[(v & 0x3f80) + (texU >> 7)] >>> shift;
            if (texel != 0) {
                dst[pos] = texel;
            }
            pos++;
            texU += du;
            v += dv;
            texel = texture[(v & 0x3f80) + (texU >> 7)] >>> shift;
            if (texel != 0) {
                dst[pos] = texel;
            }
            pos++;
            texU += du;
            v += dv;
            texel = texture[(v & 0x3f80) + (texU >> 7)] >>> shift;
            if (texel != 0) {
                dst[pos] = texel;
            }
            pos++;
            texU += du;
            v += dv;
            texel = texture[(v & 0x3f80) + (texU >> 7)] >>> shift;
            if (texel != 0) {
                dst[pos] = texel;
            }
            pos++;
            texU += du;
            v += dv;
            texel = texture[(v & 0x3f80) + (texU >> 7)] >>> shift;
            if (texel != 0) {
                dst[pos] = texel;
            }
            pos++;
            texU += du;
            v += dv;
            texel = texture[(v & 0x3f80) + (texU >> 7)] >>> shift;
            if (texel != 0) {
                dst[pos] = texel;
            }
            pos++;
            int segmentU = nextU;
            v = nextV;
            uNum += uStep;
            vNum += vStep;
            depth += depthStep;
            divisor = depth >> 14;
            if (divisor != 0) {
                nextU = uNum / divisor;
                nextV = vNum / divisor;
                if (nextU < 7) {
                    nextU = 7;
                } else if (nextU > 16256) {
                    nextU = 16256;
                }
            }
            du = nextU - segmentU >> 3;
            dv = nextV - v >> 3;
            shade += shadeStep;
            texU = segmentU + (shade & 0x600000);
            shift = shade >> 23;
        }
        // Leftover pixels, still skipping zeros.
        int remaining = endX - startX & 7;
        while (remaining-- > 0) {
            int texel = texture[(v & 0x3f80) + (texU >> 7)] >>> shift;
            if (texel != 0) {
                dst[pos] = texel;
            }
            pos++;
            texU += du;
            v += dv;
        }
    }

    /**
     * Sets up the clip size and row offsets from Canvas2's current clip bounds. A null argument
     * makes a fresh offset table; a non-null one is adopted as the table.
     */
    static final int[] initBuffer(int[] pixels) {
        return Rasterizer.initScanlines(Canvas2.clipLeft, Canvas2.clipTop, Canvas2.clipRight, Canvas2.clipBottom, pixels);
    }

    /**
     * Fills palette with 512 hue/saturation groups of 128 lightness steps at index hsl * 128 +
     * light. The upper six bits of hsl choose one of 64 hues and the low three one of 8
     * saturations. Each entry is converted from HSL to RGB and passed through applyGamma. Example:
     * index 1000 is hsl 7, light 104, giving hue 1/128, saturation 0.9375 and lightness 0.8125.
     */
    static final void buildPalette(double brightness) {
        // The exponent is jittered by up to 0.015 either way on each call, so two calls with the
        // same brightness give slightly different tables.
        double gamma = brightness + (Math.random() * 0.03 - 0.015);
        int index = 0;
        int hsl = 0;
        while (hsl < 512) {
            // Values sit in the middle of their bins: hue adds half of 1/64 and saturation half of
            // 1/8.
            double hue = (hsl >> 3) / 64.0 + 0.0078125;
            double saturation = (hsl & 7) / 8.0 + 0.0625;
            int light = 0;
            while (light < 128) {
                double lightness = light / 128.0;
                double red = lightness;
                double green = lightness;
                double blue = lightness;
                if (saturation != 0.0) {
                    // Standard HSL conversion: q is the highest channel value and p the lowest,
                    // and red, green and blue are read a third of a turn apart on the hue circle.
                    double q = lightness < 0.5 ? lightness * (1.0 + saturation) : lightness + saturation - lightness * saturation;
                    double p = 2.0 * lightness - q;
                    double hueRed = hue + 0.3333333333333333;
                    if (hueRed > 1.0) {
                        hueRed -= 1.0;
                    }
                    double hueGreen = hue;
                    double hueBlue = hue - 0.3333333333333333;
                    if (hueBlue < 0.0) {
                        hueBlue += 1.0;
                    }
                    // Piecewise ramp for one channel: rising from p over the first sixth, flat at
                    // q up to one half, falling back to p by two thirds, then flat at p.
                    if (6.0 * hueRed < 1.0) {
                        red = p + (q - p) * 6.0 * hueRed;
                    } else if (2.0 * hueRed < 1.0) {
                        red = q;
                    } else if (3.0 * hueRed < 2.0) {
                        red = p + (q - p) * (0.6666666666666666 - hueRed) * 6.0;
                    } else {
                        red = p;
                    }
                    if (6.0 * hueGreen < 1.0) {
                        green = p + (q - p) * 6.0 * hueGreen;
                    } else if (2.0 * hueGreen < 1.0) {
                        green = q;
                    } else if (3.0 * hueGreen < 2.0) {
                        green = p + (q - p) * (0.6666666666666666 - hueGreen) * 6.0;
                    } else {
                        green = p;
                    }
                    if (6.0 * hueBlue < 1.0) {
                        blue = p + (q - p) * 6.0 * hueBlue;
                    } else if (2.0 * hueBlue < 1.0) {
                        blue = q;
                    } else if (3.0 * hueBlue < 2.0) {
                        blue = p + (q - p) * (0.6666666666666666 - hueBlue) * 6.0;
                    } else {
                        blue = p;
                    }
                }
                // Channels lie in 0..1 and become 0..255 by truncation after multiplying by 256.
                int redByte = (int)(red * 256.0);
                int greenByte = (int)(green * 256.0);
                int blueByte = (int)(blue * 256.0);
                int rgb = (redByte << 16) + (greenByte << 8) + blueByte;
                rgb = Rasterizer.applyGamma(rgb, gamma);
                // 0 is reserved for transparency
                if (rgb == 0) {
                    rgb = 1;
                }
                // Entries are written in order, so index advances by exactly 65536 over the two
                // loops and fills the array.
                palette[index++] = rgb;
                ++light;
            }
            ++hsl;
        }
    }

    /**
     * Must be called before drawTexturedTriangle, which dereferences textureSource directly.
     */
    static final void setTextureSource(TextureSource src) {
        textureSource = src;
    }

    /**
     * Draws a lit, textured triangle. The tex arguments are read as three 3-vectors: P = (texU1,
     * texV1, depth1), M = P minus the second set, and N = the third set minus P. The components of
     * N x P, M x P and N x M, scaled by shifts of 14, 8 and 5, give the u, v and depth planes.
     * Rows are walked as in drawFlatTriangle, with light stepped along each edge and the planes
     * advanced per row; each row goes to drawPaletteSpanTextured.
     */
    static final void drawTexturedTriangle(int yA, int yB, int yC, int xA, int xB, int xC, int light1, int light2, int light3, int texU1, int texU2, int texU3, int texV1, int texV2, int texV3, int depth1, int depth2, int depth3, int textureId) {
        // When no texel array comes back, the triangle is drawn Gouraud-shaded in the texture's
        // average colour, with each vertex's light applied through shadeColor.
        int[] texture = textureSource.getTexels(textureId, -4308);
        if (texture == null) {
            int rgb = textureSource.getAverageColor((byte)114, textureId);
            Rasterizer.drawShadedTriangle(yA, yB, yC, xA, xB, xC, Rasterizer.shadeColor(rgb, light1), Rasterizer.shadeColor(rgb, light2), Rasterizer.shadeColor(rgb, light3));
            return;
        }
        // Both flags are static fields read by drawPaletteSpanTextured, so they must be set here
        // before any row is drawn.
        perspectiveCorrect = textureSource.isLowDetail((byte)122, textureId);
        opaqueTexture = textureSource.isOpaque((byte)21, textureId);
        int duM = texU1 - texU2;
        int dvM = texV1 - texV2;
        int dzM = depth1 - depth2;
        int duN = texU3 - texU1;
        int dvN = texV3 - texV1;
        int dzN = depth3 - depth1;
        // The X coefficients are shifted 3 bits more than the Y ones, making them steps per 8
        // pixels, which the span divides by 8 for its per-pixel start.
        int uOrigin = duN * texV1 - dvN * texU1 << 14;
        int uStepX = dvN * depth1 - dzN * texV1 << 8;
        int uStepY = dzN * texU1 - duN * depth1 << 5;
        int vOrigin = duM * texV1 - dvM * texU1 << 14;
        int vStepX = dvM * depth1 - dzM * texV1 << 8;
        int vStepY = dzM * texU1 - duM * depth1 << 5;
        int wOrigin = dvM * duN - duM * dvN << 14;
        int wStepX = dzM * dvN - dvM * dzN << 8;
        int wStepY = duM * dzN - dzM * duN << 5;
        // Edge slopes are as in drawFlatTriangle, and light is stepped beside them in 16.16.
        // Example: a light change of 12 over 6 rows gives 131072 per row.
        int dxAb = 0;
        int dUAb = 0;
        if (yB != yA) {
            dxAb = 65536 * (xB - xA) / (yB - yA);
            dUAb = 65536 * (light2 - light1) / (yB - yA);
        }
        int dxBc = 0;
        int dUBc = 0;
        if (yC != yB) {
            dxBc = 65536 * (xC - xB) / (yC - yB);
            dUBc = 65536 * (light3 - light2) / (yC - yB);
        }
        int dxAc = 0;
        int dUAc = 0;
        if (yC != yA) {
            dxAc = 65536 * (xA - xC) / (yA - yC);
            dUAc = 65536 * (light1 - light3) / (yA - yC);
        }
        // A on top; the row layout matches drawFlatTriangle's first case, with light and plane
        // values carried along.
        if (yA <= yB && yA <= yC) {
            if (yA >= clipHeight) {
                return;
            }
            if (yB > clipHeight) {
                yB = clipHeight;
            }
            if (yC > clipHeight) {
                yC = clipHeight;
            }
            if (yB < yC) {
                int xStepShort;
                int xStepLong = xStepShort = xA << 16;
                int shadeStepShort;
                // Light starts at light << 16; spans receive it >> 8, the light value times 256,
                // which drawPaletteSpanTextured then shifts left by 9.
                int shadeStepLong = shadeStepShort = light1 << 16;
                if (yA < 0) {
                    xStepLong -= dxAc * yA;
                    xStepShort -= dxAb * yA;
                    shadeStepLong -= dUAc * yA;
                    shadeStepShort -= dUAb * yA;
                    yA = 0;
                }
                int xEdgeEnd = xB << 16;
                int shadeEdgeEnd = light2 << 16;
                if (yB < 0) {
                    xEdgeEnd -= dxBc * yB;
                    shadeEdgeEnd -= dUBc * yB;
                    yB = 0;
                }
                // Plane values for the first drawn row, counted from originY. They are taken after
                // yA is clamped, so a triangle starting above the screen begins with row 0's
                // values.
                int rowY = yA - originY;
                int uRow = uOrigin + uStepY * rowY;
                int vRow = vOrigin + vStepY * rowY;
                int wRow = wOrigin + wStepY * rowY;
                // The side tests and the flat-top case match drawFlatTriangle.
                if (yA != yB && dxAc < dxAb || yA == yB && dxAc > dxBc) {
                    int lowerRows = yC - yB;
                    int upperRows = yB - yA;
                    int pixelOff = scanlineOffsets[yA];
                    while (--upperRows >= 0) {
                        // The u and v arguments are 0; they matter only if the first depth divisor
                        // in the span is zero.
                        Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xStepLong >> 16, xStepShort >> 16, shadeStepLong >> 8, shadeStepShort >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                        xStepLong += dxAc;
                        xStepShort += dxAb;
                        shadeStepLong += dUAc;
                        shadeStepShort += dUAb;
                        pixelOff += Canvas2.width;
                        // Each row down adds the Y coefficients, keeping the planes in step with
                        // pixelOff.
                        uRow += uStepY;
                        vRow += vStepY;
                        wRow += wStepY;
                    }
                    while (--lowerRows >= 0) {
                        Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xStepLong >> 16, xEdgeEnd >> 16, shadeStepLong >> 8, shadeEdgeEnd >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                        xStepLong += dxAc;
                        xEdgeEnd += dxBc;
                        shadeStepLong += dUAc;
                        shadeEdgeEnd += dUBc;
                        pixelOff += Canvas2.width;
                        uRow += uStepY;
                        vRow += vStepY;
                        wRow += wStepY;
                    }
                    return;
                }
                // Mirror case: AB and then BC give the left end and its light, AC the right.
                int lowerRows = yC - yB;
                int upperRows = yB - yA;
                int pixelOff = scanlineOffsets[yA];
                while (--upperRows >= 0) {
                    Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xStepShort >> 16, xStepLong >> 16, shadeStepShort >> 8, shadeStepLong >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                    xStepLong += dxAc;
                    xStepShort += dxAb;
                    shadeStepLong += dUAc;
                    shadeStepShort += dUAb;
                    pixelOff += Canvas2.width;
                    uRow += uStepY;
                    vRow += vStepY;
                    wRow += wStepY;
                }
                while (--lowerRows >= 0) {
                    Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xEdgeEnd >> 16, xStepLong >> 16, shadeEdgeEnd >> 8, shadeStepLong >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                    xStepLong += dxAc;
                    xEdgeEnd += dxBc;
                    shadeStepLong += dUAc;
                    shadeEdgeEnd += dUBc;
                    pixelOff += Canvas2.width;
                    uRow += uStepY;
                    vRow += vStepY;
                    wRow += wStepY;
                }
                return;
            }
            // A on top with C first or level with B: AB and AC, then CB and AB below row yC.
            int xStepShort;
            int xStepLong = xStepShort = xA << 16;
            int shadeStepShort;
            int shadeStepLong = shadeStepShort = light1 << 16;
            if (yA < 0) {
                xStepLong -= dxAc * yA;
                xStepShort -= dxAb * yA;
                shadeStepLong -= dUAc * yA;
                shadeStepShort -= dUAb * yA;
                yA = 0;
            }
            int xEdgeEnd = xC << 16;
            int shadeEdgeEnd = light3 << 16;
            if (yC < 0) {
                xEdgeEnd -= dxBc * yC;
                shadeEdgeEnd -= dUBc * yC;
                yC = 0;
            }
            int rowY = yA - originY;
            int uRow = uOrigin + uStepY * rowY;
            int vRow = vOrigin + vStepY * rowY;
            int wRow = wOrigin + wStepY * rowY;
            // When yA == yC, CB and AB are compared because both meet at B.
            if (yA != yC && dxAc < dxAb || yA == yC && dxBc > dxAb) {
                int lowerRows = yB - yC;
                int upperRows = yC - yA;
                int pixelOff = scanlineOffsets[yA];
                while (--upperRows >= 0) {
                    Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xStepLong >> 16, xStepShort >> 16, shadeStepLong >> 8, shadeStepShort >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                    xStepLong += dxAc;
                    xStepShort += dxAb;
                    shadeStepLong += dUAc;
                    shadeStepShort += dUAb;
                    pixelOff += Canvas2.width;
                    uRow += uStepY;
                    vRow += vStepY;
                    wRow += wStepY;
                }
                while (--lowerRows >= 0) {
                    Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xEdgeEnd >> 16, xStepShort >> 16, shadeEdgeEnd >> 8, shadeStepShort >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                    xEdgeEnd += dxBc;
                    xStepShort += dxAb;
                    shadeEdgeEnd += dUBc;
                    shadeStepShort += dUAb;
                    pixelOff += Canvas2.width;
                    uRow += uStepY;
                    vRow += vStepY;
                    wRow += wStepY;
                }
                return;
            }
            // Mirror case: AB on the left throughout, AC and then CB on the right.
            int lowerRows = yB - yC;
            int upperRows = yC - yA;
            int pixelOff = scanlineOffsets[yA];
            while (--upperRows >= 0) {
                Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xStepShort >> 16, xStepLong >> 16, shadeStepShort >> 8, shadeStepLong >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                xStepLong += dxAc;
                xStepShort += dxAb;
                shadeStepLong += dUAc;
                shadeStepShort += dUAb;
                pixelOff += Canvas2.width;
                uRow += uStepY;
                vRow += vStepY;
                wRow += wStepY;
            }
            while (--lowerRows >= 0) {
                Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xStepShort >> 16, xEdgeEnd >> 16, shadeStepShort >> 8, shadeEdgeEnd >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                xEdgeEnd += dxBc;
                xStepShort += dxAb;
                shadeEdgeEnd += dUBc;
                shadeStepShort += dUAb;
                pixelOff += Canvas2.width;
                uRow += uStepY;
                vRow += vStepY;
                wRow += wStepY;
            }
            return;
        }
        // B on top: edges BA and BC leave B; the row planes start at yB.
        if (yB <= yC) {
            if (yB >= clipHeight) {
                return;
            }
            if (yC > clipHeight) {
                yC = clipHeight;
            }
            if (yA > clipHeight) {
                yA = clipHeight;
            }
            // C comes first: BA and BC above row yC, BA and CA below it.
            if (yC < yA) {
                int xStepShort;
                int xStepLong = xStepShort = xB << 16;
                int shadeStepShort;
                int shadeStepLong = shadeStepShort = light2 << 16;
                if (yB < 0) {
                    xStepLong -= dxAb * yB;
                    xStepShort -= dxBc * yB;
                    shadeStepLong -= dUAb * yB;
                    shadeStepShort -= dUBc * yB;
                    yB = 0;
                }
                int xEdgeEnd = xC << 16;
                int shadeEdgeEnd = light3 << 16;
                if (yC < 0) {
                    xEdgeEnd -= dxAc * yC;
                    shadeEdgeEnd -= dUAc * yC;
                    yC = 0;
                }
                // rowY uses yB, the first drawn row in this case, after its clamp to 0.
                int rowY = yB - originY;
                int uRow = uOrigin + uStepY * rowY;
                int vRow = vOrigin + vStepY * rowY;
                int wRow = wOrigin + wStepY * rowY;
                // BA is left when its slope is smaller; on a shared B/C row, BA is compared with
                // CA, which it meets at A.
                if (yB != yC && dxAb < dxBc || yB == yC && dxAb > dxAc) {
                    int lowerRows = yA - yC;
                    int upperRows = yC - yB;
                    int pixelOff = scanlineOffsets[yB];
                    while (--upperRows >= 0) {
                        Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xStepLong >> 16, xStepShort >> 16, shadeStepLong >> 8, shadeStepShort >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                        xStepLong += dxAb;
                        xStepShort += dxBc;
                        shadeStepLong += dUAb;
                        shadeStepShort += dUBc;
                        pixelOff += Canvas2.width;
                        uRow += uStepY;
                        vRow += vStepY;
                        wRow += wStepY;
                    }
                    while (--lowerRows >= 0) {
                        Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xStepLong >> 16, xEdgeEnd >> 16, shadeStepLong >> 8, shadeEdgeEnd >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                        xStepLong += dxAb;
                        xEdgeEnd += dxAc;
                        shadeStepLong += dUAb;
                        shadeEdgeEnd += dUAc;
                        pixelOff += Canvas2.width;
                        uRow += uStepY;
                        vRow += vStepY;
                        wRow += wStepY;
                    }
                    return;
                }
                // Mirror case: BC and then CA on the left, BA on the right.
                int lowerRows = yA - yC;
                int upperRows = yC - yB;
                int pixelOff = scanlineOffsets[yB];
                while (--upperRows >= 0) {
                    Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xStepShort >> 16, xStepLong >> 16, shadeStepShort >> 8, shadeStepLong >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                    xStepLong += dxAb;
                    xStepShort += dxBc;
                    shadeStepLong += dUAb;
                    shadeStepShort += dUBc;
                    pixelOff += Canvas2.width;
                    uRow += uStepY;
                    vRow += vStepY;
                    wRow += wStepY;
                }
                while (--lowerRows >= 0) {
                    Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xEdgeEnd >> 16, xStepLong >> 16, shadeEdgeEnd >> 8, shadeStepLong >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                    xStepLong += dxAb;
                    xEdgeEnd += dxAc;
                    shadeStepLong += dUAb;
                    shadeEdgeEnd += dUAc;
                    pixelOff += Canvas2.width;
                    uRow += uStepY;
                    vRow += vStepY;
                    wRow += wStepY;
                }
                return;
            }
            // A comes first or level with C: BA and BC above row yA, AC and BC below it.
            int xStepShort;
            int xStepLong = xStepShort = xB << 16;
            int shadeStepShort;
            int shadeStepLong = shadeStepShort = light2 << 16;
            if (yB < 0) {
                xStepLong -= dxAb * yB;
                xStepShort -= dxBc * yB;
                shadeStepLong -= dUAb * yB;
                shadeStepShort -= dUBc * yB;
                yB = 0;
            }
            int xEdgeEnd = xA << 16;
            int shadeEdgeEnd = light1 << 16;
            if (yA < 0) {
                xEdgeEnd -= dxAc * yA;
                shadeEdgeEnd -= dUAc * yA;
                yA = 0;
            }
            // Plane evaluation starts at the clamped top row yB.
            int rowY = yB - originY;
            int uRow = uOrigin + uStepY * rowY;
            int vRow = vOrigin + vStepY * rowY;
            int wRow = wOrigin + wStepY * rowY;
            // yA lies strictly below yB here, so BA always has rows and the slope comparison alone
            // decides the sides.
            if (dxAb < dxBc) {
                int lowerRows = yC - yA;
                int upperRows = yA - yB;
                int pixelOff = scanlineOffsets[yB];
                while (--upperRows >= 0) {
                    Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xStepLong >> 16, xStepShort >> 16, shadeStepLong >> 8, shadeStepShort >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                    xStepLong += dxAb;
                    xStepShort += dxBc;
                    shadeStepLong += dUAb;
                    shadeStepShort += dUBc;
                    pixelOff += Canvas2.width;
                    uRow += uStepY;
                    vRow += vStepY;
                    wRow += wStepY;
                }
                while (--lowerRows >= 0) {
                    Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xEdgeEnd >> 16, xStepShort >> 16, shadeEdgeEnd >> 8, shadeStepShort >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                    xEdgeEnd += dxAc;
                    xStepShort += dxBc;
                    shadeEdgeEnd += dUAc;
                    shadeStepShort += dUBc;
                    pixelOff += Canvas2.width;
                    uRow += uStepY;
                    vRow += vStepY;
                    wRow += wStepY;
                }
                return;
            }
            // Mirror case: BC on the left throughout, BA and then AC on the right.
            int lowerRows = yC - yA;
            int upperRows = yA - yB;
            int pixelOff = scanlineOffsets[yB];
            while (--upperRows >= 0) {
                Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xStepShort >> 16, xStepLong >> 16, shadeStepShort >> 8, shadeStepLong >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                xStepLong += dxAb;
                xStepShort += dxBc;
                shadeStepLong += dUAb;
                shadeStepShort += dUBc;
                pixelOff += Canvas2.width;
                uRow += uStepY;
                vRow += vStepY;
                wRow += wStepY;
            }
            while (--lowerRows >= 0) {
                Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xStepShort >> 16, xEdgeEnd >> 16, shadeStepShort >> 8, shadeEdgeEnd >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                xEdgeEnd += dxAc;
                xStepShort += dxBc;
                shadeEdgeEnd += dUAc;
                shadeStepShort += dUBc;
                pixelOff += Canvas2.width;
                uRow += uStepY;
                vRow += vStepY;
                wRow += wStepY;
            }
            return;
        }
        // C on top, strictly above A and B, so neither edge from C is flat.
        if (yC >= clipHeight) {
            return;
        }
        if (yA > clipHeight) {
            yA = clipHeight;
        }
        if (yB > clipHeight) {
            yB = clipHeight;
        }
        // A comes first: CB and CA above row yA, CB and AB below it.
        if (yA < yB) {
            int xStepShort;
            int xStepLong = xStepShort = xC << 16;
            int shadeStepShort;
            int shadeStepLong = shadeStepShort = light3 << 16;
            if (yC < 0) {
                xStepLong -= dxBc * yC;
                xStepShort -= dxAc * yC;
                shadeStepLong -= dUBc * yC;
                shadeStepShort -= dUAc * yC;
                yC = 0;
            }
            int xEdgeEnd = xA << 16;
            int shadeEdgeEnd = light1 << 16;
            if (yA < 0) {
                xEdgeEnd -= dxAb * yA;
                shadeEdgeEnd -= dUAb * yA;
                yA = 0;
            }
            // Plane evaluation starts at the clamped top row yC.
            int rowY = yC - originY;
            int uRow = uOrigin + uStepY * rowY;
            int vRow = vOrigin + vStepY * rowY;
            int wRow = wOrigin + wStepY * rowY;
            // CB is the left edge when its slope is smaller.
            if (dxBc < dxAc) {
                int lowerRows = yB - yA;
                int upperRows = yA - yC;
                int pixelOff = scanlineOffsets[yC];
                while (--upperRows >= 0) {
                    Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xStepLong >> 16, xStepShort >> 16, shadeStepLong >> 8, shadeStepShort >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                    xStepLong += dxBc;
                    xStepShort += dxAc;
                    shadeStepLong += dUBc;
                    shadeStepShort += dUAc;
                    pixelOff += Canvas2.width;
                    uRow += uStepY;
                    vRow += vStepY;
                    wRow += wStepY;
                }
                while (--lowerRows >= 0) {
                    Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xStepLong >> 16, xEdgeEnd >> 16, shadeStepLong >> 8, shadeEdgeEnd >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                    xStepLong += dxBc;
                    xEdgeEnd += dxAb;
                    shadeStepLong += dUBc;
                    shadeEdgeEnd += dUAb;
                    pixelOff += Canvas2.width;
                    uRow += uStepY;
                    vRow += vStepY;
                    wRow += wStepY;
                }
                return;
            }
            // Mirror case: CA and then AB on the left, CB on the right.
            int lowerRows = yB - yA;
            int upperRows = yA - yC;
            int pixelOff = scanlineOffsets[yC];
            while (--upperRows >= 0) {
                Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xStepShort >> 16, xStepLong >> 16, shadeStepShort >> 8, shadeStepLong >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                xStepLong += dxBc;
                xStepShort += dxAc;
                shadeStepLong += dUBc;
                shadeStepShort += dUAc;
                pixelOff += Canvas2.width;
                uRow += uStepY;
                vRow += vStepY;
                wRow += wStepY;
            }
            while (--lowerRows >= 0) {
                Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xEdgeEnd >> 16, xStepLong >> 16, shadeEdgeEnd >> 8, shadeStepLong >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                xStepLong += dxBc;
                xEdgeEnd += dxAb;
                shadeStepLong += dUBc;
                shadeEdgeEnd += dUAb;
                pixelOff += Canvas2.width;
                uRow += uStepY;
                vRow += vStepY;
                wRow += wStepY;
            }
            return;
        }
        // B comes first or level with A: CB and CA above row yB, BA and CA below it.
        int xStepShort;
        int xStepLong = xStepShort = xC << 16;
        int shadeStepShort;
        int shadeStepLong = shadeStepShort = light3 << 16;
        if (yC < 0) {
            xStepLong -= dxBc * yC;
            xStepShort -= dxAc * yC;
            shadeStepLong -= dUBc * yC;
            shadeStepShort -= dUAc * yC;
            yC = 0;
        }
        int xEdgeEnd = xB << 16;
        int shadeEdgeEnd = light2 << 16;
        if (yB < 0) {
            xEdgeEnd -= dxAb * yB;
            shadeEdgeEnd -= dUAb * yB;
            yB = 0;
        }
        // Plane evaluation starts at the clamped top row yC.
        int rowY = yC - originY;
        int uRow = uOrigin + uStepY * rowY;
        int vRow = vOrigin + vStepY * rowY;
        int wRow = wOrigin + wStepY * rowY;
        // CB on the left above yB, then BA; CA stays on the right.
        if (dxBc < dxAc) {
            int lowerRows = yA - yB;
            int upperRows = yB - yC;
            int pixelOff = scanlineOffsets[yC];
            while (--upperRows >= 0) {
                Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xStepLong >> 16, xStepShort >> 16, shadeStepLong >> 8, shadeStepShort >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                xStepLong += dxBc;
                xStepShort += dxAc;
                shadeStepLong += dUBc;
                shadeStepShort += dUAc;
                pixelOff += Canvas2.width;
                uRow += uStepY;
                vRow += vStepY;
                wRow += wStepY;
            }
            while (--lowerRows >= 0) {
                Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xEdgeEnd >> 16, xStepShort >> 16, shadeEdgeEnd >> 8, shadeStepShort >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
                xEdgeEnd += dxAb;
                xStepShort += dxAc;
                shadeEdgeEnd += dUAb;
                shadeStepShort += dUAc;
                pixelOff += Canvas2.width;
                uRow += uStepY;
                vRow += vStepY;
                wRow += wStepY;
            }
            return;
        }
        // Mirror case: CA on the left throughout, CB and then BA on the right.
        int lowerRows = yA - yB;
        int upperRows = yB - yC;
        int pixelOff = scanlineOffsets[yC];
        while (--upperRows >= 0) {
            Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xStepShort >> 16, xStepLong >> 16, shadeStepShort >> 8, shadeStepLong >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
            xStepLong += dxBc;
            xStepShort += dxAc;
            shadeStepLong += dUBc;
            shadeStepShort += dUAc;
            pixelOff += Canvas2.width;
            uRow += uStepY;
            vRow += vStepY;
            wRow += wStepY;
        }
        while (--lowerRows >= 0) {
            Rasterizer.drawPaletteSpanTextured(Canvas2.pixels, texture, 0, 0, pixelOff, xStepShort >> 16, xEdgeEnd >> 16, shadeStepShort >> 8, shadeEdgeEnd >> 8, uRow, vRow, wRow, uStepX, vStepX, wStepX);
            xEdgeEnd += dxAb;
            xStepShort += dxAc;
            shadeEdgeEnd += dUAb;
            shadeStepShort += dUAc;
            pixelOff += Canvas2.width;
            uRow += uStepY;
            vRow += vStepY;
            wRow += wStepY;
        }
    }

    /**
     * Drops every table and the row offsets. Nothing here reallocates reciprocalHalf, reciprocal,
     * sinTable, cosTable or palette, so later draw or buildPalette calls would dereference null.
     * initBuffer with a null argument can rebuild scanlineOffsets.
     */
    public static void releaseBuffers() {
        scanlineOffsets = null;
        palette = null;
        textureSource = null;
        reciprocalHalf = null;
        reciprocal = null;
        sinTable = null;
        cosTable = null;
    }

    /**
     * Puts the origin at the middle of the clip area. Example: clipWidth 512 and clipHeight 334
     * give originX 256, originY 167, rightEdge 256, bottomEdge 167 and negOriginX -256; for odd
     * sizes the extra column or row goes to the right or bottom edge.
     */
    static final void centerOrigin() {
        originX = Rasterizer.clipWidth / 2;
        negOriginX = -originX;
        rightEdge = Rasterizer.clipWidth - originX;
        originY = Rasterizer.clipHeight / 2;
        negOriginY = -originY;
        bottomEdge = Rasterizer.clipHeight - originY;
    }

    /**
     * Returns the live array rather than a copy; writes through it change where later rows are
     * drawn.
     */
    static final int[] getScanlineOffsets() {
        return scanlineOffsets;
    }

    /**
     * Raises each 8-bit channel, read as a fraction of 256, to gammaFactor and scales it back.
     * Example: channel 128 with gammaFactor 0.8 is 0.5^0.8, about 0.574, giving 147; factors below
     * 1 raise channels and factors above 1 lower them, while 0 stays 0. The colour must fit in 24
     * bits because red is taken as colour >> 16 without a mask.
     */
    static final int applyGamma(int colour, double gammaFactor) {
        double d = (colour >> 16) / 256.0;
        double d1 = (colour >> 8 & 255) / 256.0;
        double d2 = (colour & 255) / 256.0;
        d = Math.pow(d, gammaFactor);
        d1 = Math.pow(d1, gammaFactor);
        d2 = Math.pow(d2, gammaFactor);
        return ((int)(d * 256.0) << 16) + ((int)(d1 * 256.0) << 8) + (int)(d2 * 256.0);
    }

    /**
     * Records the clip size and sets up the row offsets. With no array given, it builds one entry
     * per clip row at (clipY + row) * Canvas2.width + clipX; a given array is adopted as is and
     * must hold at least clipHeight rows. The origin is then centred, replacing any earlier
     * setOrigin.
     */
    private static final int[] initScanlines(int clipX, int clipY, int clipMaxX, int clipMaxY, int[] rasterBuffer) {
        Rasterizer.clipWidth = clipMaxX - clipX;
        Rasterizer.clipHeight = clipMaxY - clipY;
        if (rasterBuffer == null) {
            int height = Rasterizer.clipHeight;
            // A zero-height clip still gets a one-entry array, and height is bumped so that entry
            // is filled too.
            scanlineOffsets = new int[height == 0 ? ++height : height];
            int currentY = 0;
            while (currentY < height) {
                scanlineOffsets[currentY] = (clipY + currentY) * Canvas2.width + clipX;
                ++currentY;
            }
        } else {
            scanlineOffsets = rasterBuffer;
        }
        centerOrigin();
        return scanlineOffsets;
    }

    /**
     * Draws one Gouraud row whose colour is palette[shade >> 8], where shadeStart and shadeEnd are
     * palette indices in 8.8 form. In palette mode the index is sampled once per four pixels,
     * otherwise once per pixel. alpha blends as in fillSpan.
     */
    private static final void drawPaletteSpan(int[] pixels, int offset, int colour, int opacity, int startX, int endX, int shadeStart, int shadeEnd) {
        int count;
        int shadeStep;
        int destAlpha;
        int srcAlpha;
        int rgb;
        if (usePalette) {
            if (clipping) {
                // Per-pixel step from the unclipped width, used to advance shadeStart past hidden
                // left pixels; spans of 3 pixels or fewer get no step. The step is then multiplied
                // by 4 for use per block.
                if (endX - startX > 3) {
                    shadeStep = (shadeEnd - shadeStart) / (endX - startX);
                } else {
                    shadeStep = 0;
                }
                if (endX > clipWidth) {
                    endX = clipWidth;
                }
                if (startX < 0) {
                    shadeStart -= startX * shadeStep;
                    startX = 0;
                }
                if (startX >= endX) {
                    return;
                }
                offset += startX;
                // count is the number of four-pixel blocks in the clipped span.
                count = endX - startX >> 2;
                shadeStep <<= 2;
            } else {
                if (startX >= endX) {
                    return;
                }
                offset += startX;
                count = endX - startX >> 2;
                // reciprocalHalf[count] is 32768/count, so the >> 15 makes this the difference
                // divided by count, a step per block. Example: shadeStart 0x1000 and shadeEnd
                // 0x3000 over 32 pixels give count 8 and 8192*4096 >> 15 = 1024, four palette
                // entries per block. count must stay below 512.
                if (count > 0) {
                    shadeStep = (shadeEnd - shadeStart) * reciprocalHalf[count] >> 15;
                } else {
                    shadeStep = 0;
                }
            }
            if (alpha == 0) {
                while (--count >= 0) {
                    // One palette lookup covers four pixels.
                    rgb = palette[shadeStart >> 8];
                    shadeStart += shadeStep;
                    pixels[offset++] = rgb;
                    pixels[offset++] = rgb;
                    pixels[offset++] = rgb;
                    pixels[offset++] = rgb;
                }
                // The 0 to 3 leftover pixels share one colour from the current shade.
                count = endX - startX & 3;
                if (count > 0) {
                    rgb = palette[shadeStart >> 8];
                    do {
                        pixels[offset++] = rgb;
                    } while (--count > 0);
                }
                return;
            }
            destAlpha = alpha;
            srcAlpha = 256 - alpha;
            // Each block's colour has its source share computed once, then is blended into four
            // pixels.
            while (--count >= 0) {
                rgb = palette[shadeStart >> 8];
                shadeStart += shadeStep;
                int blended = ((rgb & 16711935) * srcAlpha >> 8 & 16711935) + ((rgb & 65280) * srcAlpha >> 8 & 65280);
                pixels[offset++] = blended + ((pixels[offset - 1] & 16711935) * destAlpha >> 8 & 16711935) + ((pixels[offset - 1] & 65280) * destAlpha >> 8 & 65280);
                pixels[offset++] = blended + ((pixels[offset - 1] & 16711935) * destAlpha >> 8 & 16711935) + ((pixels[offset - 1] & 65280) * destAlpha >> 8 & 65280);
                pixels[offset++] = blended + ((pixels[offset - 1] & 16711935) * destAlpha >> 8 & 16711935) + ((pixels[offset - 1] & 65280) * destAlpha >> 8 & 65280);
                pixels[offset++] = blended + ((pixels[offset - 1] & 16711935) * destAlpha >> 8 & 16711935) + ((pixels[offset - 1] & 65280) * destAlpha >> 8 & 65280);
            }
            count = endX - startX & 3;
            if (count > 0) {
                rgb = palette[shadeStart >> 8];
                rgb = ((rgb & 16711935) * srcAlpha >> 8 & 16711935) + ((rgb & 65280) * srcAlpha >> 8 & 65280);
                do {
                    pixels[offset++] = rgb + ((pixels[offset - 1] & 16711935) * destAlpha >> 8 & 16711935) + ((pixels[offset - 1] & 65280) * destAlpha >> 8 & 65280);
                } while (--count > 0);
            }
            return;
        }
        // Per-pixel mode: the empty test comes first because the step divides by endX - startX.
        if (startX >= endX) {
            return;
        }
        shadeStep = (shadeEnd - shadeStart) / (endX - startX);
        if (clipping) {
            if (endX > clipWidth) {
                endX = clipWidth;
            }
            if (startX < 0) {
                shadeStart -= startX * shadeStep;
                startX = 0;
            }
            if (startX >= endX) {
                return;
            }
        }
        offset += startX;
        // count is at least 1 here, which the do-while needs, since the clipped case returned on
        // an empty span.
        count = endX - startX;
        if (alpha == 0) {
            do {
                pixels[offset++] = palette[shadeStart >> 8];
                shadeStart += shadeStep;
            } while (--count > 0);
            return;
        }
        destAlpha = alpha;
        srcAlpha = 256 - alpha;
        do {
            rgb = palette[shadeStart >> 8];
            shadeStart += shadeStep;
            rgb = ((rgb & 16711935) * srcAlpha >> 8 & 16711935) + ((rgb & 65280) * srcAlpha >> 8 & 65280);
            pixels[offset++] = rgb + ((pixels[offset - 1] & 16711935) * destAlpha >> 8 & 16711935) + ((pixels[offset - 1] & 65280) * destAlpha >> 8 & 65280);
        } while (--count > 0);
    }

    /**
     * Gouraud triangle: the same row walk as drawFlatTriangle, with light values stepped along the
     * edges and each row handed to drawPaletteSpan, which reads them as palette indices.
     */
    static final void drawShadedTriangle(int yA, int yB, int yC, int xA, int xB, int xC, int light1, int light2, int light3) {
        int dxAb = 0;
        int dUAb = 0;
        if (yB != yA) {
            dxAb = 65536 * (xB - xA) / (yB - yA);
            // Light steps keep 15 fractional bits: a start of light << 15 keeps a palette index up
            // to 65535 inside an int, which << 16 would overflow.
            dUAb = 32768 * (light2 - light1) / (yB - yA);
        }
        int dxBc = 0;
        int dUBc = 0;
        if (yC != yB) {
            dxBc = 65536 * (xC - xB) / (yC - yB);
            dUBc = 32768 * (light3 - light2) / (yC - yB);
        }
        int dxAc = 0;
        int dUAc = 0;
        if (yC != yA) {
            dxAc = 65536 * (xA - xC) / (yA - yC);
            dUAc = 32768 * (light1 - light3) / (yA - yC);
        }
        // A on top; the clamps and the split at the middle vertex are as in drawFlatTriangle.
        if (yA <= yB && yA <= yC) {
            if (yA >= clipHeight) {
                return;
            }
            if (yB > clipHeight) {
                yB = clipHeight;
            }
            if (yC > clipHeight) {
                yC = clipHeight;
            }
            // B comes before C: AC and AB above row yB, AC and BC below it.
            if (yB < yC) {
                int xStepShort;
                int xStepLong = xStepShort = xA << 16;
                int shadeStepShort;
                // Spans receive edge light >> 7, the palette index in 8.8 form that
                // drawPaletteSpan reads with >> 8. Example: light 300 starts as 9830400 and is
                // passed as 76800, and 76800 >> 8 is 300.
                int shadeStepLong = shadeStepShort = light1 << 15;
                if (yA < 0) {
                    xStepLong -= dxAc * yA;
                    xStepShort -= dxAb * yA;
                    shadeStepLong -= dUAc * yA;
                    shadeStepShort -= dUAb * yA;
                    yA = 0;
                }
                int xEdgeEnd = xB << 16;
                int shadeEdgeEnd = light2 << 15;
                if (yB < 0) {
                    xEdgeEnd -= dxBc * yB;
                    shadeEdgeEnd -= dUBc * yB;
                    yB = 0;
                }
                // Side test as in drawFlatTriangle; when yA == yB, AC is compared with BC, which
                // it meets at C.
                if (yA != yB && dxAc < dxAb || yA == yB && dxAc > dxBc) {
                    int lowerRows = yC - yB;
                    int upperRows = yB - yA;
                    int pixelOff = scanlineOffsets[yA];
                    while (--upperRows >= 0) {
                        Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xStepLong >> 16, xStepShort >> 16, shadeStepLong >> 7, shadeStepShort >> 7);
                        xStepLong += dxAc;
                        xStepShort += dxAb;
                        shadeStepLong += dUAc;
                        shadeStepShort += dUAb;
                        pixelOff += Canvas2.width;
                    }
                    while (--lowerRows >= 0) {
                        Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xStepLong >> 16, xEdgeEnd >> 16, shadeStepLong >> 7, shadeEdgeEnd >> 7);
                        xStepLong += dxAc;
                        xEdgeEnd += dxBc;
                        shadeStepLong += dUAc;
                        shadeEdgeEnd += dUBc;
                        pixelOff += Canvas2.width;
                    }
                    return;
                }
                // Mirror case: AB and then BC on the left, AC on the right.
                int lowerRows = yC - yB;
                int upperRows = yB - yA;
                int pixelOff = scanlineOffsets[yA];
                while (--upperRows >= 0) {
                    Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xStepShort >> 16, xStepLong >> 16, shadeStepShort >> 7, shadeStepLong >> 7);
                    xStepLong += dxAc;
                    xStepShort += dxAb;
                    shadeStepLong += dUAc;
                    shadeStepShort += dUAb;
                    pixelOff += Canvas2.width;
                }
                while (--lowerRows >= 0) {
                    Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xEdgeEnd >> 16, xStepLong >> 16, shadeEdgeEnd >> 7, shadeStepLong >> 7);
                    xStepLong += dxAc;
                    xEdgeEnd += dxBc;
                    shadeStepLong += dUAc;
                    shadeEdgeEnd += dUBc;
                    pixelOff += Canvas2.width;
                }
                return;
            }
            // C first or level with B: AB and AC above row yC, CB and AB below it.
            int xStepShort;
            int xStepLong = xStepShort = xA << 16;
            int shadeStepShort;
            int shadeStepLong = shadeStepShort = light1 << 15;
            if (yA < 0) {
                xStepLong -= dxAc * yA;
                xStepShort -= dxAb * yA;
                shadeStepLong -= dUAc * yA;
                shadeStepShort -= dUAb * yA;
                yA = 0;
            }
            int xEdgeEnd = xC << 16;
            int shadeEdgeEnd = light3 << 15;
            if (yC < 0) {
                xEdgeEnd -= dxBc * yC;
                shadeEdgeEnd -= dUBc * yC;
                yC = 0;
            }
            // When yA == yC, CB is compared with AB, which it meets at B.
            if (yA != yC && dxAc < dxAb || yA == yC && dxBc > dxAb) {
                int lowerRows = yB - yC;
                int upperRows = yC - yA;
                int pixelOff = scanlineOffsets[yA];
                while (--upperRows >= 0) {
                    Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xStepLong >> 16, xStepShort >> 16, shadeStepLong >> 7, shadeStepShort >> 7);
                    xStepLong += dxAc;
                    xStepShort += dxAb;
                    shadeStepLong += dUAc;
                    shadeStepShort += dUAb;
                    pixelOff += Canvas2.width;
                }
                while (--lowerRows >= 0) {
                    Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xEdgeEnd >> 16, xStepShort >> 16, shadeEdgeEnd >> 7, shadeStepShort >> 7);
                    xEdgeEnd += dxBc;
                    xStepShort += dxAb;
                    shadeEdgeEnd += dUBc;
                    shadeStepShort += dUAb;
                    pixelOff += Canvas2.width;
                }
                return;
            }
            // Mirror case: AB on the left throughout, AC and then CB on the right.
            int lowerRows = yB - yC;
            int upperRows = yC - yA;
            int pixelOff = scanlineOffsets[yA];
            while (--upperRows >= 0) {
                Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xStepShort >> 16, xStepLong >> 16, shadeStepShort >> 7, shadeStepLong >> 7);
                xStepLong += dxAc;
                xStepShort += dxAb;
                shadeStepLong += dUAc;
                shadeStepShort += dUAb;
                pixelOff += Canvas2.width;
            }
            while (--lowerRows >= 0) {
                Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xStepShort >> 16, xEdgeEnd >> 16, shadeStepShort >> 7, shadeEdgeEnd >> 7);
                xEdgeEnd += dxBc;
                xStepShort += dxAb;
                shadeEdgeEnd += dUBc;
                shadeStepShort += dUAb;
                pixelOff += Canvas2.width;
            }
            return;
        }
        // B on top: edges BA and BC leave B.
        if (yB <= yC) {
            if (yB >= clipHeight) {
                return;
            }
            if (yC > clipHeight) {
                yC = clipHeight;
            }
            if (yA > clipHeight) {
                yA = clipHeight;
            }
            // C comes first: BA and BC above row yC, BA and CA below it.
            if (yC < yA) {
                int xStepShort;
                int xStepLong = xStepShort = xB << 16;
                int shadeStepShort;
                int shadeStepLong = shadeStepShort = light2 << 15;
                if (yB < 0) {
                    xStepLong -= dxAb * yB;
                    xStepShort -= dxBc * yB;
                    shadeStepLong -= dUAb * yB;
                    shadeStepShort -= dUBc * yB;
                    yB = 0;
                }
                int xEdgeEnd = xC << 16;
                int shadeEdgeEnd = light3 << 15;
                if (yC < 0) {
                    xEdgeEnd -= dxAc * yC;
                    shadeEdgeEnd -= dUAc * yC;
                    yC = 0;
                }
                // BA is left when its slope is smaller; on a shared B/C row it is compared with CA
                // instead.
                if (yB != yC && dxAb < dxBc || yB == yC && dxAb > dxAc) {
                    int lowerRows = yA - yC;
                    int upperRows = yC - yB;
                    int pixelOff = scanlineOffsets[yB];
                    while (--upperRows >= 0) {
                        Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xStepLong >> 16, xStepShort >> 16, shadeStepLong >> 7, shadeStepShort >> 7);
                        xStepLong += dxAb;
                        xStepShort += dxBc;
                        shadeStepLong += dUAb;
                        shadeStepShort += dUBc;
                        pixelOff += Canvas2.width;
                    }
                    while (--lowerRows >= 0) {
                        Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xStepLong >> 16, xEdgeEnd >> 16, shadeStepLong >> 7, shadeEdgeEnd >> 7);
                        xStepLong += dxAb;
                        xEdgeEnd += dxAc;
                        shadeStepLong += dUAb;
                        shadeEdgeEnd += dUAc;
                        pixelOff += Canvas2.width;
                    }
                    return;
                }
                // Mirror case: BC and then CA on the left, BA on the right.
                int lowerRows = yA - yC;
                int upperRows = yC - yB;
                int pixelOff = scanlineOffsets[yB];
                while (--upperRows >= 0) {
                    Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xStepShort >> 16, xStepLong >> 16, shadeStepShort >> 7, shadeStepLong >> 7);
                    xStepLong += dxAb;
                    xStepShort += dxBc;
                    shadeStepLong += dUAb;
                    shadeStepShort += dUBc;
                    pixelOff += Canvas2.width;
                }
                while (--lowerRows >= 0) {
                    Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xEdgeEnd >> 16, xStepLong >> 16, shadeEdgeEnd >> 7, shadeStepLong >> 7);
                    xStepLong += dxAb;
                    xEdgeEnd += dxAc;
                    shadeStepLong += dUAb;
                    shadeEdgeEnd += dUAc;
                    pixelOff += Canvas2.width;
                }
                return;
            }
            // A comes first or level with C: BA and BC above row yA, AC and BC below it.
            int xStepShort;
            int xStepLong = xStepShort = xB << 16;
            int shadeStepShort;
            int shadeStepLong = shadeStepShort = light2 << 15;
            if (yB < 0) {
                xStepLong -= dxAb * yB;
                xStepShort -= dxBc * yB;
                shadeStepLong -= dUAb * yB;
                shadeStepShort -= dUBc * yB;
                yB = 0;
            }
            int xEdgeEnd = xA << 16;
            int shadeEdgeEnd = light1 << 15;
            if (yA < 0) {
                xEdgeEnd -= dxAc * yA;
                shadeEdgeEnd -= dUAc * yA;
                yA = 0;
            }
            // yA lies strictly below yB here, so the slope comparison alone decides the sides.
            if (dxAb < dxBc) {
                int lowerRows = yC - yA;
                int upperRows = yA - yB;
                int pixelOff = scanlineOffsets[yB];
                while (--upperRows >= 0) {
                    Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xStepLong >> 16, xStepShort >> 16, shadeStepLong >> 7, shadeStepShort >> 7);
                    xStepLong += dxAb;
                    xStepShort += dxBc;
                    shadeStepLong += dUAb;
                    shadeStepShort += dUBc;
                    pixelOff += Canvas2.width;
                }
                while (--lowerRows >= 0) {
                    Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xEdgeEnd >> 16, xStepShort >> 16, shadeEdgeEnd >> 7, shadeStepShort >> 7);
                    xEdgeEnd += dxAc;
                    xStepShort += dxBc;
                    shadeEdgeEnd += dUAc;
                    shadeStepShort += dUBc;
                    pixelOff += Canvas2.width;
                }
                return;
            }
            // Mirror case: BC on the left throughout, BA and then AC on the right.
            int lowerRows = yC - yA;
            int upperRows = yA - yB;
            int pixelOff = scanlineOffsets[yB];
            while (--upperRows >= 0) {
                Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xStepShort >> 16, xStepLong >> 16, shadeStepShort >> 7, shadeStepLong >> 7);
                xStepLong += dxAb;
                xStepShort += dxBc;
                shadeStepLong += dUAb;
                shadeStepShort += dUBc;
                pixelOff += Canvas2.width;
            }
            while (--lowerRows >= 0) {
                Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xStepShort >> 16, xEdgeEnd >> 16, shadeStepShort >> 7, shadeEdgeEnd >> 7);
                xEdgeEnd += dxAc;
                xStepShort += dxBc;
                shadeEdgeEnd += dUAc;
                shadeStepShort += dUBc;
                pixelOff += Canvas2.width;
            }
            return;
        }
        // C on top, strictly above A and B.
        if (yC >= clipHeight) {
            return;
        }
        if (yA > clipHeight) {
            yA = clipHeight;
        }
        if (yB > clipHeight) {
            yB = clipHeight;
        }
        // A comes first: CB and CA above row yA, CB and AB below it.
        if (yA < yB) {
            int xStepShort;
            int xStepLong = xStepShort = xC << 16;
            int shadeStepShort;
            int shadeStepLong = shadeStepShort = light3 << 15;
            if (yC < 0) {
                xStepLong -= dxBc * yC;
                xStepShort -= dxAc * yC;
                shadeStepLong -= dUBc * yC;
                shadeStepShort -= dUAc * yC;
                yC = 0;
            }
            int xEdgeEnd = xA << 16;
            int shadeEdgeEnd = light1 << 15;
            if (yA < 0) {
                xEdgeEnd -= dxAb * yA;
                shadeEdgeEnd -= dUAb * yA;
                yA = 0;
            }
            // CB is the left edge when its slope is smaller.
            if (dxBc < dxAc) {
                int lowerRows = yB - yA;
                int upperRows = yA - yC;
                int pixelOff = scanlineOffsets[yC];
                while (--upperRows >= 0) {
                    Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xStepLong >> 16, xStepShort >> 16, shadeStepLong >> 7, shadeStepShort >> 7);
                    xStepLong += dxBc;
                    xStepShort += dxAc;
                    shadeStepLong += dUBc;
                    shadeStepShort += dUAc;
                    pixelOff += Canvas2.width;
                }
                while (--lowerRows >= 0) {
                    Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xStepLong >> 16, xEdgeEnd >> 16, shadeStepLong >> 7, shadeEdgeEnd >> 7);
                    xStepLong += dxBc;
                    xEdgeEnd += dxAb;
                    shadeStepLong += dUBc;
                    shadeEdgeEnd += dUAb;
                    pixelOff += Canvas2.width;
                }
                return;
            }
            // Mirror case: CA and then AB on the left, CB on the right.
            int lowerRows = yB - yA;
            int upperRows = yA - yC;
            int pixelOff = scanlineOffsets[yC];
            while (--upperRows >= 0) {
                Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xStepShort >> 16, xStepLong >> 16, shadeStepShort >> 7, shadeStepLong >> 7);
                xStepLong += dxBc;
                xStepShort += dxAc;
                shadeStepLong += dUBc;
                shadeStepShort += dUAc;
                pixelOff += Canvas2.width;
            }
            while (--lowerRows >= 0) {
                Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xEdgeEnd >> 16, xStepLong >> 16, shadeEdgeEnd >> 7, shadeStepLong >> 7);
                xStepLong += dxBc;
                xEdgeEnd += dxAb;
                shadeStepLong += dUBc;
                shadeEdgeEnd += dUAb;
                pixelOff += Canvas2.width;
            }
            return;
        }
        // B comes first or level with A: CB and CA above row yB, BA and CA below it.
        int xStepShort;
        int xStepLong = xStepShort = xC << 16;
        int shadeStepShort;
        int shadeStepLong = shadeStepShort = light3 << 15;
        if (yC < 0) {
            xStepLong -= dxBc * yC;
            xStepShort -= dxAc * yC;
            shadeStepLong -= dUBc * yC;
            shadeStepShort -= dUAc * yC;
            yC = 0;
        }
        int xEdgeEnd = xB << 16;
        int shadeEdgeEnd = light2 << 15;
        if (yB < 0) {
            xEdgeEnd -= dxAb * yB;
            shadeEdgeEnd -= dUAb * yB;
            yB = 0;
        }
        // CB and then BA on the left, CA on the right.
        if (dxBc < dxAc) {
            int lowerRows = yA - yB;
            int upperRows = yB - yC;
            int pixelOff = scanlineOffsets[yC];
            while (--upperRows >= 0) {
                Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xStepLong >> 16, xStepShort >> 16, shadeStepLong >> 7, shadeStepShort >> 7);
                xStepLong += dxBc;
                xStepShort += dxAc;
                shadeStepLong += dUBc;
                shadeStepShort += dUAc;
                pixelOff += Canvas2.width;
            }
            while (--lowerRows >= 0) {
                Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xEdgeEnd >> 16, xStepShort >> 16, shadeEdgeEnd >> 7, shadeStepShort >> 7);
                xEdgeEnd += dxAb;
                xStepShort += dxAc;
                shadeEdgeEnd += dUAb;
                shadeStepShort += dUAc;
                pixelOff += Canvas2.width;
            }
            return;
        }
        // Mirror case: CA on the left throughout, CB and then BA on the right.
        int lowerRows = yA - yB;
        int upperRows = yB - yC;
        int pixelOff = scanlineOffsets[yC];
        while (--upperRows >= 0) {
            Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xStepShort >> 16, xStepLong >> 16, shadeStepShort >> 7, shadeStepLong >> 7);
            xStepLong += dxBc;
            xStepShort += dxAc;
            shadeStepLong += dUBc;
            shadeStepShort += dUAc;
            pixelOff += Canvas2.width;
        }
        while (--lowerRows >= 0) {
            Rasterizer.drawPaletteSpan(Canvas2.pixels, pixelOff, 0, 0, xStepShort >> 16, xEdgeEnd >> 16, shadeStepShort >> 7, shadeEdgeEnd >> 7);
            xEdgeEnd += dxAb;
            xStepShort += dxAc;
            shadeEdgeEnd += dUAb;
            shadeStepShort += dUAc;
            pixelOff += Canvas2.width;
        }
    }
}
