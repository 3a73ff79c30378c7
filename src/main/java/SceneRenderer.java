final class SceneRenderer extends Node {

    int[] levels;
    static Sprite2 cabbageLabel;
    static int[][] levelTables = new int[][] {
        new int[] {6798, 107, 10283, 16, 4797, 7744, 5799, 4634, 33697, 22433, 2983, 54193},
        new int[] {8741, 12, 64030, 43162, 7735, 8404, 1701, 38430, 24094, 10153, 56621, 4783, 1341, 16578, 35003, 25239},
        new int[] {25238, 8742, 12, 64030, 43162, 7735, 8404, 1701, 38430, 24094, 10153, 56621, 4783, 1341, 16578, 35003},
        new int[] {4626, 11146, 6439, 12, 4758, 10270},
        new int[] {4550, 4537, 5681, 5673, 5790, 6806, 8076, 4574}
    };
    int mapLevel;
    /**
     * Incremented on every resetLabel call.
     */
    static int frameIndex = 0;
    byte[][][] tileFlags;
    static int tickOffset = 0;
    java.lang.reflect.Field[] models;
    /** Current level of each skill, from the server (the level the skills tab shows first). */
    static int[] counts = new int[25];
    static Sprite2 classicLabel;
    java.lang.reflect.Method[] sprites;
    int[] heights;
    /**
     * Incremented on every loadLabel call.
     */
    static int labelTickCount = 0;
    /**
     * Incremented on every buildItemSprite call.
     */
    static int itemSpriteCount = 0;
    int hoverIndex;
    int[] offsets;
    static int[] scratch;
    /**
     * Incremented on every processLoadQueue call.
     */
    static int drawTickCount = 0;
    /**
     * Incremented on every drawScrollbar call.
     */
    static int scrollCount = 0;
    static Sprite2 spacerLabel;
    static int[] delays;

    /**
     * Called once per tick: each queued delay drops by one, a slot that has started playing is
     * removed on the next call, and a slot whose delay goes negative is played.
     */
    static final void processLoadQueue(int guard) {
        boolean flowFlag = client.flowFlag;
        try {
            drawTickCount++;

            // Any guard of -36 or more clears scratch, including the 52 passed by drawScrollbar.
            if (guard >= -36)
                scratch = null;
            int j = 0;
            // with the flow flag set, the first pass of each loop skips its bound check
            boolean skipCheck = flowFlag;
            while (skipCheck || j < AudioQueue.count) {
                skipCheck = false;
                // The decrement comes before the expiry test, so a slot set to -100 after playing
                // becomes -101 on the next call and is removed then.
                SoundTimers.delays[j]--;
                process: {
                    if (SoundTimers.delays[j] < -10) {
                        // The count is reduced before shifting, so the copy loop reads index l + 1
                        // at most up to the old last slot and moves every later entry down by one.
                        AudioQueue.count--;
                        int l = j;
                        boolean skipShiftCheck = flowFlag;
                        while (skipShiftCheck || l < AudioQueue.count) {
                            skipShiftCheck = false;
                            Session.soundIds[l] = Session.soundIds[l + 1];
                            EffectCache.effects[l] = EffectCache.effects[l + 1];
                            SoundSettings.repeatCounts[l] = SoundSettings.repeatCounts[l + 1];
                            SoundTimers.delays[l] = SoundTimers.delays[l + 1];
                            l++;
                        }

                        // Stepping j back makes the j++ below revisit this index, which now holds
                        // the entry shifted down from the next slot.
                        j--;
                        if (!flowFlag)
                            break process;
                    }
                    SoundEffect effect = EffectCache.effects[j];
                    if (effect == null) {
                        // A missing file leaves the slot in place, so loading is retried on the
                        // next call.
                        effect = SoundEffect.loadEffect(AudioState.soundArchive, Session.soundIds[j], 0);
                        if (effect == null && !flowFlag)
                            break process;
                        // Leading silence is cut in 20 ms steps and the delay grows by the step
                        // count; for example, a delay of -1 plus 3 trimmed steps becomes 2, so the
                        // effect plays three calls later.
                        SoundTimers.delays[j] += effect.trimSilence();
                        EffectCache.effects[j] = effect;
                    }
                    if (SoundTimers.delays[j] < 0) {
                        // The effect is mixed to 8-bit samples, converted with
                        // AudioConfig.resampler, and queued with a loop count one less than the
                        // slot's repeat count.
                        SampleStream stream = SampleStream.create(effect.toSample().sync(AudioConfig.resampler), 100, VisibilityMap.maxSlot);
                        stream.setLoopCount(SoundSettings.repeatCounts[j] - 1);
                        SpotAnimation.audioBuffer.addNode(stream);
                        // A delay of -100 is already below -10, so the next decrement removes this
                        // slot rather than playing it again.
                        SoundTimers.delays[j] = -100;
                    }
                }
                j++;
            }
            // The fade drops by 20 per call and is clamped at 0, for example 50, 30, 10, 0. The
            // session start fires only on the call that reaches 0, because later calls fail the >
            // 0 test.
            if (AudioState.musicFade > 0) {
                AudioState.musicFade -= 20;
                if (AudioState.musicFade < 0)
                    AudioState.musicFade = 0;
                if (AudioState.musicFade == 0 && LocDefinition.alphaMask != 0 && Entity.currentTarget != -1)
                	SessionHandler.startSession(SceneTile.loginState, Entity.currentTarget, LocDefinition.alphaMask, false, -1, 0, 0);
            }
        } catch (RuntimeException e) {
            // The rethrown exception carries a tag and the guard value so the failing call can be
            // identified.
            throw ExceptionWrapper.wrapException(e, (new StringBuilder()).append("oe.F(").append(guard).append(')').toString());
        }
    }

    static final void drawScrollbar(int x, byte guard, int contentHeight, int scrollPosition, int y, int height) {
        try {
            scrollCount++;
            UiSprites.scrollbarArrows[0].draw(x, y);
            UiSprites.scrollbarArrows[1].draw(x, (y + height) - 16);
            Canvas2.fillRect(x, y + 16, 16, height - 32, UiColors.scrollbarTrack);
            // For example, height 100 and contentHeight 400 give 100 * 68 / 400 = 17 pixels.
            int thumbHeight = (height * (height - 32)) / contentHeight;
            if (thumbHeight < 8)
                thumbHeight = 8;
            // Continuing the example, scrollPosition 150 gives (68 - 17) * 150 / 300 = 25 pixels
            // below the top arrow.
            int thumbOffset = ((height - 32 - thumbHeight) * scrollPosition) / (contentHeight - height);
            Canvas2.fillRect(x, y + 16 + thumbOffset, 16, thumbHeight, client.scrollbarThumb);
            // Two-pixel highlight along the thumb's left and top edges.
            Canvas2.drawVerticalLine(x, y + 16 + thumbOffset, thumbHeight, Session.scrollbarHighlight);
            Canvas2.drawVerticalLine(x + 1, y + 16 + thumbOffset, thumbHeight, Session.scrollbarHighlight);
            Canvas2.drawHorizontalLine(x, y + 16 + thumbOffset, 16, Session.scrollbarHighlight);
            Canvas2.drawHorizontalLine(x, y + 17 + thumbOffset, 16, Session.scrollbarHighlight);
            // Shadow along the thumb's right and bottom edges, inset by one pixel on the second
            // line.
            Canvas2.drawVerticalLine(15 + x, y + 16 + thumbOffset, thumbHeight, client.scrollbarShadow);
            if (guard <= 33)
                processLoadQueue(52);
            Canvas2.drawVerticalLine(14 + x, y + 17 + thumbOffset, thumbHeight - 1, client.scrollbarShadow);
            Canvas2.drawHorizontalLine(x, y + 15 + thumbOffset + thumbHeight, 16, client.scrollbarShadow);
            Canvas2.drawHorizontalLine(x + 1, y + 14 + thumbOffset + thumbHeight, 15, client.scrollbarShadow);
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, (new StringBuilder()).append("oe.B(").append(x).append(',').append(guard).append(',').append(contentHeight).append(',').append(scrollPosition).append(',').append(y).append(',').append(height).append(')').toString());
        }
    }

    /**
     * outlineType 0 builds a cached icon with a drop shadow, -1 builds an uncached icon zoomed
     * 1.5x with no shadow, and a positive value paints an outline ring in that colour. Returns
     * null when the model, or the required cert sprite, cannot be built.
     */
    static final Sprite buildItemSprite(int idx, int itemCount, int spriteID, int outlineType) {
        boolean flowFlag = client.flowFlag;
        try {
            itemSpriteCount++;
            if (outlineType == 0) {
                // cached icons are tagged with the stack amount they were drawn for
                Sprite cached = (Sprite) Caches.itemSprites.findEntry(-1, spriteID);
                // An icon tagged -1 matches any stack count, because definitions without count
                // variants store -1 as their tag.
                if (cached != null && cached.originalHeight != itemCount && cached.originalHeight != -1) {
                    cached.unlink(true);
                    cached = null;
                }
                if (cached != null)
                    return cached;
            }
            ItemDefinition itemDef = VisibilityMap.loadDefinition(true, spriteID);
            if (itemDef.animFrameIds == null)
                itemCount = -1;
            // Of the first 10 thresholds, the last nonzero one not above the stack count selects
            // the variant; for example, thresholds 2 and 5 with count 7 pick the second variant.
            if (itemCount > 1) {
                int variantId = -1;
                int idx2 = 0;
                do {
                    if (idx2 >= 10)
                        break;
                    if (itemDef.animFrameDelays[idx2] <= itemCount && itemDef.animFrameDelays[idx2] != 0)
                        variantId = itemDef.animFrameIds[idx2];
                    idx2++;
                } while (true);
                if (variantId != -1)
                    itemDef = VisibilityMap.loadDefinition(true, variantId);
            }
            Model dx = itemDef.getAnimatedModel(1, (byte) -71, true);
            if (dx == null)
                return null;
            Sprite certSprite = null;
            if (idx != ~itemDef.coverId) {
                certSprite = buildItemSprite(0, 10, itemDef.spellIndex, -1);
                if (certSprite == null)
                    return null;
            }
            int[] savedOffsets = Rasterizer.getScanlineOffsets();
            int[] savedPixels = Canvas2.pixels;
            int savedHeight = Canvas2.height;
            int savedWidth = Canvas2.width;
            int savedClipRight = Canvas2.clipRight;
            int savedClipTop = Canvas2.clipTop;
            int savedClipLeft = Canvas2.clipLeft;
            int savedClipBottom = Canvas2.clipBottom;
            Sprite sprite = new Sprite(32, 32);
            Canvas2.setPixelBuffer(sprite.pixels, 32, 32);
            Session.offsetsBuffer = Rasterizer.initBuffer(Session.offsetsBuffer);
            // Zero marks an empty pixel for the border, outline and shadow passes below.
            Canvas2.fillRect(0, 0, 32, 32, 0);
            Rasterizer.usePalette = false;
            // For example, a zoom of 2000 becomes 3000 for outlineType -1 and 2080 for outlined
            // icons.
            int zoom = itemDef.respawnDelay;
            if (outlineType == -1)
                zoom = (int) (zoom * 1.5);
            if (outlineType > 0)
                zoom = (int) (zoom * 1.04);
            // The table entries carry 16 fractional bits, so multiplying by zoom and shifting
            // right by 16 gives whole-pixel offsets.
            int cos = (Rasterizer.cosTable[itemDef.animationPriority] * zoom) >> 16;
            int sin = (Rasterizer.sinTable[itemDef.animationPriority] * zoom) >> 16;
            dx.computeBounds();
            dx.render(0, itemDef.ambientLight, itemDef.minimapFunction, itemDef.animationPriority, itemDef.rotation, sin + dx.lastHeight / 2 + itemDef.heightOffset, cos + itemDef.heightOffset);
            // mark empty pixels bordering the drawn model
            for (int x = 31; x >= 0; x--) {
                for (int y = 31; y >= 0; y--)
                    if (sprite.pixels[x + y * 32] == 0)
                        if (x > 0 && sprite.pixels[(x - 1) + y * 32] > 1)
                            sprite.pixels[x + y * 32] = 1;
                        else if (y > 0 && sprite.pixels[x + (y - 1) * 32] > 1)
                            sprite.pixels[x + y * 32] = 1;
                        else if (x < 31 && sprite.pixels[x + 1 + y * 32] > 1)
                            sprite.pixels[x + y * 32] = 1;
                        else if (y < 31 && sprite.pixels[x + (y + 1) * 32] > 1)
                            sprite.pixels[x + y * 32] = 1;

            }

            // Only pixels set to the border marker 1 seed the outline, so the outline forms a
            // second ring outside the one-pixel border.
            if (outlineType > 0) {
                for (int x = 31; x >= 0; x--) {
                    for (int y = 31; y >= 0; y--)
                        if (sprite.pixels[x + y * 32] == 0) {
                            if (x > 0 && sprite.pixels[(x - 1) + y * 32] == 1)
                                sprite.pixels[x + y * 32] = outlineType;
                            else if (y > 0 && sprite.pixels[x + (y - 1) * 32] == 1)
                                sprite.pixels[x + y * 32] = outlineType;
                            else if (x < 31 && sprite.pixels[x + 1 + y * 32] == 1)
                                sprite.pixels[x + y * 32] = outlineType;
                            else if (y < 31 && sprite.pixels[x + (y + 1) * 32] == 1)
                                sprite.pixels[x + y * 32] = outlineType;
                        }

                }

            } else if (outlineType == 0) {
                // drop shadow towards the lower right
                for (int x = 31; x >= 0; x--) {
                    for (int y = 31; y >= 0; y--)
                        if (sprite.pixels[x + y * 32] == 0 && x > 0 && y > 0 && sprite.pixels[(x - 1) + (y - 1) * 32] > 0)
                            sprite.pixels[x + y * 32] = 3153952;

                }

            }
            // The cert sprite's stored size is set to 32x32 for the draw and then restored,
            // because that sprite may also sit in the cache with its own tag.
            if (itemDef.coverId != -1) {
                int width = certSprite.originalWidth;
                int height = certSprite.originalHeight;
                certSprite.originalHeight = 32;
                certSprite.originalWidth = 32;
                certSprite.drawTransparent(0, 0);
                certSprite.originalWidth = width;
                certSprite.originalHeight = height;
            }
            if (outlineType == 0)
                Caches.itemSprites.releaseEntry(sprite, spriteID, 0);
            Canvas2.setPixelBuffer(savedPixels, savedWidth, savedHeight);
            Canvas2.setClip(savedClipLeft, savedClipTop, savedClipRight, savedClipBottom);
            Rasterizer.initBuffer(savedOffsets);
            sprite.originalHeight = itemCount;
            if (itemDef.hasActions) {
                sprite.originalWidth = 33;
                if (flowFlag)
                    sprite.originalWidth = 32;
            } else
                sprite.originalWidth = 32;
            // The palette flag is set back to true rather than to whatever value it had on entry.
            Rasterizer.usePalette = true;
            return sprite;
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, (new StringBuilder()).append("oe.A(").append(idx).append(',').append(itemCount).append(',').append(spriteID).append(',').append(outlineType).append(')').toString());
        }
    }

    /**
     * Returns UnderlayDefinition.intToString applied to value with 10. Any guard above -9 also
     * clears classicLabel.
     */
    static final Sprite2 loadLabel(int value, int guard) {
        try {
            labelTickCount++;
            if (guard > -9)
                classicLabel = null;
            return UnderlayDefinition.intToString(10, value, -23235, false);
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, (new StringBuilder()).append("oe.D(").append(value).append(',').append(guard).append(')').toString());
        }
    }

    static final void resetLabel(boolean keepLabel) {
        try {
            if (!keepLabel)
                cabbageLabel = null;
            frameIndex++;
            // Releases the entries held by Hud.panel.
            Hud.panel.releaseAll(-17);
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, (new StringBuilder()).append("oe.E(").append(keepLabel).append(')').toString());
        }
    }


    /**
     * delays, counts, levelTables and spacerLabel are cleared on every call; scratch and the two
     * labels are cleared only when guard is 32.
     */
    public static void clearCaches(int guard) {
        try {
            delays = null;
            counts = null;
            levelTables = null;
            spacerLabel = null;
            if (guard != 32)
                return;
            scratch = null;
            cabbageLabel = null;
            classicLabel = null;
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, (new StringBuilder()).append("oe.C(").append(guard).append(')').toString());
        }
    }

    public SceneRenderer() {
    }

    static {
        cabbageLabel = Assets.fromText("Cabbage", true);
        classicLabel = Assets.fromText("@gre@Classic", true);
        spacerLabel = Assets.fromText(" @yel@", true);
    }

    /** File name prefix of the loc (object) map files, "l" + x + "_" + y. */
    static Sprite2 namePrefix = Assets.fromText("l", true);

    /**
     * Day of the requested recovery question change, 0 when none (welcome screen contents 661 and
     * 668).
     */
    static int deadline;

    /** Minimap dots: 0 ground item, 1 npc, 2 player, 3 friend, 4 team-mate. */
    static Sprite[] mapDotSprites;

    /** Tile y of each map function icon, parallel to Font2.mapFunctionX. */
    static int[] mapFunctionY = new int[1000];

    /** Menu entries added for a component's own action text (LocDefinition.processAction). */
    static int messageCounter;
}
