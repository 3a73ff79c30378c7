// ISAAC keystream generator; the static members hold shared client state.
final class IsaacRandom {
    /**
     * Holds the seed until generate runs. After that it holds each batch of 256 outputs that
     * mixState writes and nextValue reads, from index 255 down to 0.
     */
    private int[] results;

    static Sprite2 gr3Text;
    /**
     * Each call increments one of these counters: generate bumps mixCount, mixState bumps
     * bumpCount, nextValue bumps nextCount, removeEntry bumps pollCount, renderObjects bumps
     * renderCount and clearFlags bumps resetCount. mixState bumps its counter even when it returns
     * early.
     */
    static int mixCount;
    static Sprite2 toText;
    static int nextCount;
    static int bumpCount;
    static int sentinel;
    /**
     * Counts the unread values left in results. generate sets it to 256, so the first nextValue
     * call returns results[255].
     */
    private int resultIndex;
    /**
     * The 256-word internal state. mixState rewrites every word of it in each round.
     */
    private int[] memory;
    /**
     * Running mix word. Within mixState it is shifted, xored and added to on every index.
     */
    private int accumulator;
    static int renderCount;
    static int pollCount;
    static int resetCount;
    static WidgetCache buffer;
    // The config archive that NpcDefinition.setFileArchives hands in; buffer above is the cache.
    static ComponentContext configArchive;
    /**
     * Rises by one on each mixState call and is added into carry before the loop runs, so
     * consecutive rounds never start from the same carry.
     */
    private int counter;
    static Sprite2 nullText;
    static Sprite2 haveText;
    static SpriteCanvas helper;
    /**
     * Chains the rounds together. Each output word of mixState is stored here and feeds the next
     * word's new memory value.
     */
    private int carry;
    static boolean disabled;
    static Sprite2 mapFunctionText;
    static int[] tempArray;
    static boolean active;
    static Sprite2 continueText;

    static 
    {
        gr3Text = Assets.fromText("@gr3@", true);
        sentinel = -1;
        toText = Assets.fromText("To ", true);
        buffer = new WidgetCache(64);
        mapFunctionText = Assets.fromText("mapfunction", true);
        disabled = false;
        nullText = Assets.fromText("null", true);
        haveText = Assets.fromText("You have @gre@", true);
        active = false;
        continueText = Assets.fromText("Continue", true);
    }

    /**
     * Removes the first entry of AssetQueue.timestamps equal to key. It closes the gap, marks the
     * sidebar for redraw and queues one outgoing packet that carries the key.
     */
    static final void removeEntry(int tag, long key) {
        try {
            ++pollCount;
            // A zero key returns before the search. Nothing is removed, no packet is written and
            // continueText is left alone.
            if(key == 0L) {
                return;
            }

            for(int index = 0; index < SessionState.lastIndex; ++index) {
                if(AssetQueue.timestamps[index] == key) {
                    // The count shrinks before the shift loop, so the loop copies exactly the
                    // entries after the match. Example: lastIndex 5 and a match at 1 gives
                    // lastIndex 4, and entries 2, 3 and 4 move to 1, 2 and 3.
                    --SessionState.lastIndex;
                    ++ComponentContext.pendingA;
                    SceneState.redrawSidebar = true;

                    // close the gap left by the removed entry
                    for(int i = index; i < SessionState.lastIndex; ++i) {
                        AssetQueue.timestamps[i] = AssetQueue.timestamps[1 + i];
                    }

                    // The packet is written after the array is updated. The break ensures that
                    // only one matching entry is removed and only one packet is sent, even if the
                    // key occurs more than once.
                    MusicDevice.outBuffer.startPacket(67, 168);
                    MusicDevice.outBuffer.writeLong((byte)98, key);
                    break;
                }
            }

            // Any tag other than 29008 also clears continueText, whether or not the key was found.
            if(tag != 29008) {
                continueText = null;
            }

        } catch
          (RuntimeException universe)
        {
            throw ExceptionWrapper.wrapException(universe, "ca.B(" + tag + ',' + key + ')');
        }
    }

    /**
     * Nulls the static text sprites, tempArray, helper and buffer, whatever dummy is, because
     * gr3Text is nulled again further down. The counters, flags, configArchive, image and
     * overlayImage keep their values.
     */
    public static void reset(int dummy) {
        try {
            if(dummy >= -42) {
                gr3Text = null;
            }

            nullText = null;
            tempArray = null;
            continueText = null;
            helper = null;
            buffer = null;
            toText = null;
            mapFunctionText = null;
            haveText = null;
            gr3Text = null;
        } catch (RuntimeException universe) {
            throw ExceptionWrapper.wrapException(universe, "ca.A(" + dummy + ')');
        }
    }

    /**
     * Builds menu entries for each packed code in Model.faceInfo[0..faceCount). Bits 29-30 of the
     * code select the kind: kind 2 is a scene object, kind 1 is an entry of Sprite2.entryTable,
     * kind 0 is an entry of EntityList.entries and kind 3 is the ground-item list on the tile.
     */
    static final void renderObjects(byte b) {
        try {
            ++renderCount;
            // Starting at -1 means only back-to-back repeats are skipped. A code that reappears
            // after a different code is processed again.
            int lastCode = -1;
            // When neither viewMode nor Huffman.unusedA is set, a single entry built from
            // ProtocolException.walkHereText is added before any per-code entries.
            if(GroundItem.viewMode == 0 && Huffman.unusedA == 0) {
                ++Sprite2.checkCount;
                MusicDevice.addMenuEntry(UnderlayDefinition.sceneCount, 4, 0, 46, Frame.tag, ProtocolException.walkHereText);
            }

            for(int index = 0; index < Model.faceCount; ++index) {
                // each entry packs tile x/y, a kind and an id
                int code = Model.faceInfo[index];
                // The shift counts reduce mod 32 to 7 here, 29 for kind and 14 for id. Example:
                // code (2 << 29) | (300 << 14) | (40 << 7) | 17 gives tileX 40, tileY 17, kind 2
                // and id 300.
                int tileX = code >> -1138839801 & 127;
                int tileY = code & 127;
                int kind = 3 & code >> 712222173;
                int id = 32767 & code >> -1452516786;
                if(code == lastCode) {
                    continue;
                }

                lastCode = code;
                // Kind 2 is only handled when getObjectConfig returns a non-negative value for
                // level InterfaceScreen.lastOpenedId.
                if(kind == 2 && InterfaceController.scene.getObjectConfig(InterfaceScreen.lastOpenedId, tileY, tileX, code) >= 0) {
                    // b ^ 20 is 0 when b is 20. That is also the only value that leaves gr3Text
                    // intact at the end.
                    LocDefinition actorDef = EntityRegistry.getDefinition(id, b ^ 20);
                    if(actorDef.transformIds != null) {
                        // A definition with transformIds is replaced by getTransform(0), which can
                        // give null. The check below skips the code in that case.
                        actorDef = actorDef.getTransform(0);
                    }

                    if(actorDef == null) {
                        continue;
                    }

                    // The three branches exclude each other. viewMode 1 adds one opcode-21 entry.
                    // Otherwise unusedA 1 adds an opcode-5 entry only when bit value 4 of
                    // Display.flags is set. Otherwise the action slots are listed.
                    if(GroundItem.viewMode == 1) {
                        ++LockHolder.mode;
                        MusicDevice.addMenuEntry(tileY, 4, code, 21, tileX, TileShading.concatBuffers(-63, new Sprite2[]{SceneTile.useVerb, InterfaceComponent.label, Node.withCyanTag, actorDef.idleAnim}));
                    } else if(Huffman.unusedA == 1) {
                        if((4 & Display.flags) == 4) {
                            MusicDevice.addMenuEntry(tileY, 4, code, 5, tileX, TileShading.concatBuffers(-79, new Sprite2[]{ClipMixer.cachedLabel, EntityText.label, actorDef.idleAnim}));
                            ++Cache.misses;
                        }
                    } else {
                        ++LandscapeLoader.pCount;
                        Sprite2[] sprites = actorDef.spriteSlots;
                        if(SceneCollisionMap.lockFlag) {
                            // With lockFlag set, the list is replaced by the result of
                            // mergePaletteTexts. If that result is null, only the opcode-1003
                            // entry is added.
                            sprites = CachedFile.mergePaletteTexts((byte)-127, sprites);
                        }

                        if(sprites != null) {
                            // Slots are visited from 4 down to 0. ~i == -n holds exactly when i ==
                            // n - 1, so the opcodes are 0→13, 1→48, 2→24, 3→54 and 4→1005. Empty
                            // slots add nothing. The array needs at least five elements.
                            for(int i = 4; i >= 0; --i) {
                                if(sprites[i] != null) {
                                    int offset = 0;
                                    ++ArrayPool.usage;
                                    if(i == 0) {
                                        offset = 13;
                                    }

                                    if(~i == -2) {
                                        offset = 48;
                                    }

                                    if(i == 2) {
                                        offset = 24;
                                    }

                                    if(~i == -4) {
                                        offset = 54;
                                    }

                                    if(~i == -5) {
                                        offset = 1005;
                                    }

                                    MusicDevice.addMenuEntry(tileY, 4, code, offset, tileX, TileShading.concatBuffers(-112, new Sprite2[]{sprites[i], EntityText.label, actorDef.idleAnim}));
                                }
                            }
                        }

                        // Shifting by -1406918994 is a shift of 14. This places rotation at the
                        // same bit position that id occupies in the packed code.
                        MusicDevice.addMenuEntry(tileY, 4, actorDef.rotation << -1406918994, 1003, tileX, TileShading.concatBuffers(-48, new Sprite2[]{MouseRecorder.examineText, actorDef.idleAnim}));
                    }
                }

                if(kind == 1) {
                    NpcEntity panelEntry = Sprite2.entryTable[id];
                    // The stacking test needs scale 1 and both fine coordinates with their low
                    // seven bits equal to 64, for example fineX 6464 (50 * 128 + 64). Other
                    // entities with exactly the same fineX and fineY then get entries first.
                    if(panelEntry.definitionSource.scale == 1 && (panelEntry.fineX & 127) == 64 && (panelEntry.fineY & 127) == 64) {
                        for(int offset = 0; offset < NpcDefinition.defaultIdx; ++offset) {
                            NpcEntity panelEntry2 = Sprite2.entryTable[TileRenderer.bufferData[offset]];
                            // The identity check keeps this NPC out of the loop, so it is added
                            // only once, by the call after both loops.
                            if(panelEntry2 != null && panelEntry != panelEntry2 && (panelEntry2.definitionSource.scale == 1) && panelEntry.fineX == panelEntry2.fineX && panelEntry2.fineY == panelEntry.fineY) {
                                ProtocolException.drawMenuOptions(TileRenderer.bufferData[offset], -31574, panelEntry2.definitionSource, tileX, tileY);
                            }
                        }

                        for(int offset = 0; offset < ClipMixer.initCount; ++offset) {
                            PlayerEntity player = EntityList.entries[Indices.indices[offset]];
                            if(player != null && panelEntry.fineX == player.fineX && player.fineY == panelEntry.fineY) {
                                Entity.bindEntity(Indices.indices[offset], tileY, player, tileX, 25162);
                            }
                        }
                    }

                    // Added for every kind-1 code, after any stacked NPCs and players.
                    ProtocolException.drawMenuOptions(id, -31574, panelEntry.definitionSource, tileX, tileY);
                }

                if(kind == 0) {
                    PlayerEntity entityEntry = EntityList.entries[id];
                    // The same centre test as for kind 1, but without the scale condition on this
                    // entry itself.
                    if((entityEntry.fineX & 127) == 64 && (entityEntry.fineY & 127) == 64) {
                        for(int offset = 0; offset < NpcDefinition.defaultIdx; ++offset) {
                            NpcEntity panelEntry3 = Sprite2.entryTable[TileRenderer.bufferData[offset]];
                            if(panelEntry3 != null && panelEntry3.definitionSource.scale == 1 && panelEntry3.fineX == entityEntry.fineX && panelEntry3.fineY == entityEntry.fineY) {
                                ProtocolException.drawMenuOptions(TileRenderer.bufferData[offset], -31574, panelEntry3.definitionSource, tileX, tileY);
                            }
                        }

                        for(int offset = 0; offset < ClipMixer.initCount; ++offset) {
                            PlayerEntity otherEntry = EntityList.entries[Indices.indices[offset]];
                            if(otherEntry != null && otherEntry != entityEntry && otherEntry.fineX == entityEntry.fineX && otherEntry.fineY == entityEntry.fineY) {
                                // With b equal to 20, b + 25142 here and b ^ 25182 below both give
                                // 25162, the same literal that the kind-1 player loop passes.
                                Entity.bindEntity(Indices.indices[offset], tileY, otherEntry, tileX, b + 25142);
                            }
                        }
                    }

                    Entity.bindEntity(id, tileY, entityEntry, tileX, b ^ 25182);
                }

                if(kind == 3) {
                    // The table is indexed by level, then tileY, then tileX.
                    LinkedNodeList list = WorldScene.viewRadius[InterfaceScreen.lastOpenedId][tileY][tileX];
                    if(list != null) {
                        for(GroundItem objectLink = (GroundItem)list.getFirst(0); objectLink != null; objectLink = (GroundItem)list.nextCursor(0)) {
                            ItemDefinition item = VisibilityMap.loadDefinition(true, objectLink.objectId);
                            // viewMode 1 adds one opcode-11 entry per item. The continue skips
                            // every other entry for that item.
                            if(GroundItem.viewMode == 1) {
                                MusicDevice.addMenuEntry(tileY, 4, objectLink.objectId, 11, tileX, TileShading.concatBuffers(-60, new Sprite2[]{SceneTile.useVerb, InterfaceComponent.label, InterfaceController.renderer, item.text}));
                                ++UnderlayDefinition.spareCount;
                                continue;
                            }

                            if(Huffman.unusedA != 1) {
                                Sprite2[] sprites = item.extraModels;
                                if(SceneCollisionMap.lockFlag) {
                                    sprites = CachedFile.mergePaletteTexts((byte)-123, sprites);
                                }

                                ++StateHolder.sizeHint;

                                // Slot opcodes are 0→19, 1→9, 2→12, 3→45 and 4→23, reading ~i ==
                                // -n as i == n - 1. rowCount is bumped for each non-empty slot.
                                for(int i = 4; i >= 0; --i) {
                                    if(sprites != null && sprites[i] != null) {
                                        int offset2 = 0;
                                        if(~i == -1) {
                                            offset2 = 19;
                                        }

                                        if(~i == -2) {
                                            offset2 = 9;
                                        }

                                        if(i == 2) {
                                            offset2 = 12;
                                        }

                                        if(i == 3) {
                                            offset2 = 45;
                                        }

                                        ++LoginScreen.rowCount;
                                        if(~i == -5) {
                                            offset2 = 23;
                                        }

                                        MusicDevice.addMenuEntry(tileY, 4, objectLink.objectId, offset2, tileX, TileShading.concatBuffers(-45, new Sprite2[]{sprites[i], ArrayPool.itemLabel, item.text}));
                                    } else if(~i == -3) {
                                        MusicDevice.addMenuEntry(tileY, b - 16, objectLink.objectId, 12, tileX, TileShading.concatBuffers(-64, new Sprite2[]{LinkedCache.label, item.text}));
                                        ++LockHolder.lastIndex;
                                    }
                                }

                                // Added once per item, after all five slots have been checked.
                                MusicDevice.addMenuEntry(tileY, 4, objectLink.objectId, 1002, tileX, TileShading.concatBuffers(-65, new Sprite2[]{SpriteCanvas.examineSprite, item.text}));
                            } else if((1 & Display.flags) == 1) {
                                ++MouseRecorder.menuLabelCount;
                                MusicDevice.addMenuEntry(tileY, 4, objectLink.objectId, 40, tileX, TileShading.concatBuffers(-93, new Sprite2[]{ClipMixer.cachedLabel, ArrayPool.itemLabel, item.text}));
                            }
                        }
                    }
                }
            }

            if(b != 20) {
                gr3Text = null;
            }

        } catch (RuntimeException universe) {
            throw ExceptionWrapper.wrapException(universe, "ca.G(" + b + ')');
        }
    }

    /**
     * Runs one ISAAC round: every memory word is replaced and a fresh block of 256 values is
     * written to results. Only b == -29 runs the loop, but counter and carry are advanced before
     * that check either way.
     */
    private final void mixState(byte b) {
        try {
            ++bumpCount;
            this.carry += ++this.counter;
            if (b != -29) {
                return;
            }

            for(int index = 0; index < 256; ++index) {
                int num1 = this.memory[index];
                // The shift counts reduce mod 32 to 13, 6, 2 and 16. index % 4 picks the step: 0
                // is << 13, 1 is >>> 6, 2 is << 2 and 3 is >>> 16.
                if(0 == (2 & index)) {
                    if((1 & index) == 0) {
                        this.accumulator ^= this.accumulator << -1479697139;
                    } else {
                        this.accumulator ^= this.accumulator >>> 1123414342;
                    }
                } else if((1 & index) != 0) {
                    this.accumulator ^= this.accumulator >>> 1487933168;
                } else {
                    this.accumulator ^= this.accumulator << 1311231842;
                }

                // + binds tighter than &, so this is (128 + index) & 255, the word half the table
                // away. Example: index 200 gives 328 & 255 = 72.
                this.accumulator += this.memory[128 + index & 255];
                // num1 >> 743909346 is num1 >> 2, since only the low five bits of the count are
                // used.
                int newValue = this.carry + (this.memory[InterfaceComponent.bitwiseAnd(num1 >> 743909346, 255)] + this.accumulator);
                this.memory[index] = newValue;
                // newValue >> 49099976 is newValue >> 8. The output word is also stored in carry,
                // so each word depends on the one before it.
                this.results[index] = this.carry = this.memory[InterfaceComponent.bitwiseAnd(1020, newValue >> 49099976) >> 2] + num1;
            }

        } catch (RuntimeException universe) {
            throw ExceptionWrapper.wrapException(universe, "ca.D(" + b + ')');
        }
    }

    static final void clearFlags(int b) {
        // Clears Scene.pending and ComponentContext.showing. Only b == 5 skips the recursive call
        // with -31.
        try {
            ++resetCount;
            Scene.pending = false;
            if (b != 5) {
                clearFlags(-31);
            }

            ComponentContext.showing = false;
        } catch (RuntimeException universe) {
            throw ExceptionWrapper.wrapException(universe, "ca.E(" + b + ')');
        }
    }

    final int nextValue(byte b) {
        try {
            ++nextCount;
            // Throws ArithmeticException, which is then wrapped, when (b + 54) / 32 is 0, that is
            // for b from -85 to -23. For example, b = -86 gives -32 / 32 = -1, so guard is -30 and
            // the call goes on.
            int guard = 30 / ((b + 54) / 32);
            // The index is post-decremented. From 1, this returns results[0] and leaves 0. The
            // next call sees 0, runs mixState, resets to 255 and returns results[255].
            if(this.resultIndex-- == 0) {
                this.mixState((byte)-29);
                this.resultIndex = 255;
            }

            return this.results[this.resultIndex];
        } catch (RuntimeException universe) {
            throw ExceptionWrapper.wrapException(universe, "ca.C(" + b + ')');
        }
    }

    /**
     * Seeds memory from the words in results, then produces the first output block. Every shown
     * caller passes b == 1, which leaves toText intact.
     */
    private final void generate(byte b) {
        try {
            ++mixCount;
            // golden ratio seed
            int num1 = -1640531527;
            int num2 = -1640531527;
            int num3 = -1640531527;
            int num4 = -1640531527;
            int num5 = -1640531527;
            int num6 = -1640531527;
            int num7 = -1640531527;
            int num8 = -1640531527;

            int i;
            // Four warm-up rounds scramble the eight words. In all three blocks the shift counts
            // reduce mod 32 to 11, 2, 8, 16, 10, 4, 8 and 9.
            for(i = 0; i < 4; ++i) {
                num8 ^= num7 << 1333535243;
                num5 += num8;
                num7 += num6;
                num7 ^= num6 >>> -1220526814;
                num4 += num7;
                num6 += num5;
                num6 ^= num5 << 1523893704;
                num3 += num6;
                num5 += num4;
                num5 ^= num4 >>> 1144550640;
                num2 += num5;
                num4 += num3;
                num4 ^= num3 << 629720202;
                num1 += num4;
                num3 += num2;
                num3 ^= num2 >>> -584456540;
                num8 += num3;
                num2 += num1;
                num2 ^= num1 << -818284024;
                num7 += num2;
                num1 += num8;
                num1 ^= num8 >>> -1581482967;
                num6 += num1;
                num8 += num7;
            }

            // first pass mixes in the seed
            for(i = 0; i < 256; i += 8) {
                // Any seed word the constructor did not fill is still zero and adds nothing here.
                num8 += this.results[i];
                num7 += this.results[1 + i];
                num6 += this.results[i - -2];
                num5 += this.results[3 + i];
                num4 += this.results[i + 4];
                num3 += this.results[5 + i];
                num2 += this.results[6 + i];
                num1 += this.results[i - -7];
                num8 ^= num7 << 1831249227;
                num5 += num8;
                num7 += num6;
                num7 ^= num6 >>> 891087842;
                num4 += num7;
                num6 += num5;
                num6 ^= num5 << 1666638888;
                num3 += num6;
                num5 += num4;
                num5 ^= num4 >>> 102340016;
                num2 += num5;
                num4 += num3;
                num4 ^= num3 << -267261174;
                num1 += num4;
                num3 += num2;
                num3 ^= num2 >>> -848353660;
                num8 += num3;
                num2 += num1;
                num2 ^= num1 << 967932840;
                num7 += num2;
                num1 += num8;
                num1 ^= num8 >>> 642998569;
                num6 += num1;
                num8 += num7;
                this.memory[i] = num8;
                this.memory[1 + i] = num7;
                this.memory[2 + i] = num6;
                this.memory[i - -3] = num5;
                this.memory[i + 4] = num4;
                this.memory[5 + i] = num3;
                this.memory[6 + i] = num2;
                this.memory[i - -7] = num1;
            }

            // second pass spreads every seed word through the whole state
            for(i = 0; i < 256; i += 8) {
                // Reads memory as the first pass wrote it, so every seed word affects the whole
                // table.
                num8 += this.memory[i];
                num7 += this.memory[i - -1];
                num6 += this.memory[2 + i];
                num5 += this.memory[3 + i];
                num4 += this.memory[4 + i];
                num3 += this.memory[5 + i];
                num2 += this.memory[i + 6];
                num1 += this.memory[7 + i];
                num8 ^= num7 << 207680715;
                num5 += num8;
                num7 += num6;
                num7 ^= num6 >>> -1811632190;
                num4 += num7;
                num6 += num5;
                num6 ^= num5 << 1365261512;
                num3 += num6;
                num5 += num4;
                num5 ^= num4 >>> -399325008;
                num2 += num5;
                num4 += num3;
                num4 ^= num3 << 40933546;
                num1 += num4;
                num3 += num2;
                num3 ^= num2 >>> -1999213052;
                num8 += num3;
                num2 += num1;
                num2 ^= num1 << -123570200;
                num7 += num2;
                num1 += num8;
                num1 ^= num8 >>> -270006615;
                num6 += num1;
                num8 += num7;
                this.memory[i] = num8;
                this.memory[1 + i] = num7;
                this.memory[2 + i] = num6;
                this.memory[i - -3] = num5;
                this.memory[i + 4] = num4;
                this.memory[5 + i] = num3;
                this.memory[6 + i] = num2;
                this.memory[7 + i] = num1;
            }

            if(b != 1) {
                toText = null;
            }

            // The first round fills results. Setting resultIndex to 256 makes nextValue start at
            // 255 without running another round.
            this.mixState((byte)-29);
            this.resultIndex = 256;

        } catch (RuntimeException universe) {
            throw ExceptionWrapper.wrapException(universe, "ca.F(" + b + ')');
        }
    }

    /**
     * Copies seed into the low words of results, leaving the rest zero. A seed longer than 256
     * fails with an index error. A null seed fails, and the wrapped message then shows "null" in
     * place of "{...}".
     */
    IsaacRandom(int[] seed) {
        try {
            this.results = new int[256];
            this.memory = new int[256];

            for(int i = 0; i < seed.length; ++i) {
                this.results[i] = seed[i];
            }

            this.generate((byte)1);
        } catch (RuntimeException universe) {
            throw ExceptionWrapper.wrapException(universe, "ca.<init>(" + (seed != null? "{...}": "null") + ')');
        }
    }

    /** Frame images released by WidgetCache.clearStatics. */
    static IndexedSprite image;
    static IndexedSprite overlayImage;
}
