/*
 * Builds the login screen and manages the network session. initDisplay creates nine drawing
 * surfaces, paints each with a region of one title image and then of its mirror, adds a logo,
 * fills three 256-entry colour ramps and starts a login request. connect replaces the current
 * Session, drains two queues of pending nodes into caches and may send a 4-byte packet.
 * readPackets feeds an opcode stream ended by a 0 byte to handlePacket, which stores RGB values
 * and a server state in fields; restoreState runs afterwards and turns the stored values into hue,
 * saturation and lightness through rgbToHsl. Smaller helpers read a bit field, look up sprites and
 * decode a palette sprite. Several methods take a check that returns early or changes a step when
 * it differs from a set constant, and every method except the constructor rethrows a
 * RuntimeException through ExceptionWrapper with its arguments.
 */
import java.awt.Component;
import java.io.IOException;

final class GameLoader extends Assets {

    /**
     * Set by rgbToHsl as (max + min) / 2 of the channels times 256, clamped to 0 to 255; after
     * restoreState it holds the lightness of pendingValue.
     */
    int lightness;
    /**
     * Cleared by opcode 5 in handlePacket; nothing shown sets it back to true.
     */
    boolean enabled = true;
    /**
     * Last byte received with opcode 2; stays -1 until one arrives.
     */
    int serverState = -1;
    /**
     * Set by rgbToHsl and clamped to 0 to 255.
     */
    int saturation;
    /**
     * Set by rgbToHsl as the hue fraction times 256; unlike saturation it is not clamped and can
     * be negative.
     */
    int hue;
    /**
     * restoreState stores the saturation of pendingOpcode here; handlePacket sets it to 12 when
     * called with a check other than 18085.
     */
    int drawDepth;
    int savedHue;
    int savedLightness;
    /**
     * Colour read by opcode 1, and by opcodes 5 and 7 under client.flag; restoreState converts it
     * last so its HSL values are the ones left in the fields.
     */
    int pendingValue = 0;
    /**
     * Second colour set by opcode 7; -1 means none, and restoreState then skips saving a first set
     * of HSL values.
     */
    int pendingOpcode = -1;
    /**
     * Number of readPixel calls.
     */
    static int readCount;
    static int[] offsetTable;
    /**
     * Nulled by every releaseStaticBuffers call and by readPixel when its check is not 17.
     */
    static HostRequest sharedBuffer;
    /**
     * Wall-clock milliseconds taken at the end of each connect call.
     */
    static long lastConnectTime;
    /**
     * Filled in the static block below: entry n has the low n bits set, for n from 0 to 32.
     */
    static int[] bitMasks;

    static final void processTick(byte check) {
        try {
            // The two divisions throw ArithmeticException, which the catch wraps, whenever (check
            // - 54) / 60 truncates to zero, that is for check from -5 to 113; check -60 gives i =
            // -1 and passes.
            int i = (check - 54) / 60;
            i = -114 / i;
            errorCount++;
            SceneObject.textureCache.releaseAll(-17);
        } catch (RuntimeException ex) {
            throw ExceptionWrapper.wrapException(ex, "de.I(" + check + ')');
        }
    }

    /**
     * Reads a bit field from Messages.indexBuffer. It shifts right by startBit and masks with
     * LocDefinition.bitMasks at index endBit - startBit, so startBit 4 and endBit 7 use index 3.
     */
    static final int readPixel(int id, byte check) {
        try {
            readCount++;
            // The slot found for id supplies the field: ticket is its lowest bit, flags its
            // highest bit and index the entry of Messages.indexBuffer to read.
            PlayerSlot slot = NpcDefinition.loadItemDef((byte) 102, id);
            int startBit = slot.ticket;
            int varIndex = slot.index;
            int endBit = slot.flags;
            // Any check other than 17 also drops the shared sharedBuffer, yet the read below still
            // goes ahead.
            if (check != 17) {
                GameLoader.sharedBuffer = null;
            }

            // The mask comes from LocDefinition.bitMasks, not from this class's bitMasks, so
            // releaseStaticBuffers nulling GameLoader.bitMasks does not affect this read.
            return (Messages.indexBuffer[varIndex] >> startBit) & LocDefinition.bitMasks[-startBit + endBit];
        } catch (RuntimeException ex) {
            throw ExceptionWrapper.wrapException(ex, "de.K(" + id + ',' + check + ')');
        }
    }

    public static void releaseStaticBuffers(int check) {
        try {
            offsetTable = null;
            activeScene = null;
            sharedBuffer = null;
            // Any other check keeps bitMasks, cacheEntries and connectError, which the static
            // blocks fill once and nothing shown refills.
            if (check != 131071) {
                return;
            }

            GameLoader.bitMasks = null;
            GameLoader.cacheEntries = null;
            GameLoader.connectError = null;
        } catch (RuntimeException ex) {
            throw ExceptionWrapper.wrapException(ex, "de.B(" + check + ')');
        }
    }

    static final Sprite[] loadSprites(Sprite2 fileName, ComponentContext context
                                      , Sprite2 groupName, byte check) {
        try {
            decodeCount++;
            // The group is resolved first because the file lookup needs its id; both lookups run
            // even when the check then fails.
            int groupId = context.getGroupId(true, groupName);
            int fileId = context.getFileId((byte) -93, groupId, fileName);
            // A check other than -85 returns null instead of the sprites.
            if (check != -85) {
                return null;
            }

            return WallDecoration.loadComponents((byte) 78, context, fileId, groupId);
        } catch (RuntimeException ex) {
            throw ExceptionWrapper.wrapException(ex, "de.J(" + (fileName != null ? "{...}" : "null") + ',' + (context != null ?
                                                 "{...}" : "null") + ',' + (groupName != null ? "{...}" : "null") + ',' + check
                                                 + ')');
        }
    }

    static final void initDisplay(Component component, ComponentContext context, ComponentContext titleContext, byte check) {
        // when the client flag is set, each loop body below runs once before its bound is checked
        boolean flag = client.flag;

        try {
            // Counted on every call, even when the surfaces already exist.
            ++GameLoader.drawCount;
            // CachedFile.closed is set only at the end of a full run, so later calls return here
            // and keep the existing surfaces.
            if (CachedFile.closed) {
                return;
            }

            // Each new surface is followed by Canvas2.clearPixels(); the copy loops below read
            // 33920 = 128 × 265 pixels from the first two surfaces.
            PlayerEntity.cacheRef = ComponentContext.createSurface(265, component, 3, 128);
            Canvas2.clearPixels();
            ByteBuffer.bufferRef = ComponentContext.createSurface(265, component, 3, 128);
            Canvas2.clearPixels();
            Cache.panelSprite = ComponentContext.createSurface(171, component, 3, 509);
            Canvas2.clearPixels();
            TileRenderer.sceneCache = ComponentContext.createSurface(132, component, 3, 360);
            Canvas2.clearPixels();
            SpotAnimation.spriteCanvas = ComponentContext.createSurface(200, component, 3, 360);
            Canvas2.clearPixels();
            AssetQueue.cacheSlot = ComponentContext.createSurface(238, component, 3, 202);
            Canvas2.clearPixels();
            ScreenRenderer.cache = ComponentContext.createSurface(238, component, 3, 203);
            Canvas2.clearPixels();
            FriendServerMessages.chatHistory = ComponentContext.createSurface(94, component, 3, 74);
            Canvas2.clearPixels();
            GroundItem.altSprite = ComponentContext.createSurface(94, component, 3, 75);
            Canvas2.clearPixels();
            // The title image comes from titleContext; context is used further down for the logo
            // and button sprites.
            byte[] data = titleContext.getFile(true, Messages.titleLabel, ChatSettings.ignored);
            Sprite title = new Sprite(data, component);
            // paintBuffer makes a surface the drawing target, and the title is drawn at a negative
            // offset so each surface shows its own region of the image: ByteBuffer.bufferRef,
            // drawn at -637, shows title column 637 at its column 0.
            PlayerEntity.cacheRef.paintBuffer(false);
            title.draw(0, 0);
            ByteBuffer.bufferRef.paintBuffer(false);
            title.draw(-637, 0);
            Cache.panelSprite.paintBuffer(false);
            title.draw(-128, 0);
            TileRenderer.sceneCache.paintBuffer(false);
            title.draw(-202, -371);
            SpotAnimation.spriteCanvas.paintBuffer(false);
            title.draw(-202, -171);
            AssetQueue.cacheSlot.paintBuffer(false);
            title.draw(0, -265);
            ScreenRenderer.cache.paintBuffer(false);
            title.draw(-562, -265);
            // Below 119 the method stops after seven surfaces: the last two stay blank and
            // CachedFile.closed stays false, so the next call rebuilds everything.
            if (check < 119) {
                return;
            }

            FriendServerMessages.chatHistory.paintBuffer(false);
            title.draw(-128, -171);
            GroundItem.altSprite.paintBuffer(false);
            title.draw(-562, -171);
            int[] row = new int[title.width];

            // mirror the title image horizontally, one row at a time
            for (int y = 0; flag && y == 0 || y < title.height; ++y) {
                for (int x = 0; flag && x == 0 || x < title.width; ++x) {
                    // Reads row y from its right end: with width 4, x = 0 takes index 4y + 3 and x
                    // = 3 takes index 4y.
                    row[x] = title.pixels[title.width * y - 1 + -x + title.width];
                }

                // The reversed row is written back only once it is complete, since writing in
                // place would overwrite pixels not yet read.
                for (int x = 0; flag && x == 0 || x < title.width; ++x) {
                    title.pixels[x - -(y * title.width)] = row[x];
                }
            }

            // The mirrored image is drawn again into each of the nine surfaces, at offsets that
            // differ from the first pass.
            PlayerEntity.cacheRef.paintBuffer(false);
            title.draw(382, 0);
            ByteBuffer.bufferRef.paintBuffer(false);
            title.draw(-255, 0);
            Cache.panelSprite.paintBuffer(false);
            title.draw(254, 0);
            TileRenderer.sceneCache.paintBuffer(false);
            title.draw(180, -371);
            SpotAnimation.spriteCanvas.paintBuffer(false);
            title.draw(180, -171);
            AssetQueue.cacheSlot.paintBuffer(false);
            title.draw(382, -265);
            ScreenRenderer.cache.paintBuffer(false);
            title.draw(-180, -265);
            FriendServerMessages.chatHistory.paintBuffer(false);
            title.draw(254, -171);
            GroundItem.altSprite.paintBuffer(false);
            title.draw(-180, -171);
            Sprite logo = NpcDefinition.createFromArchive(context
                            , ItemDefinition.logoSprite, ChatSettings.ignored, -1);
            Cache.panelSprite.paintBuffer(false);
            // Centres the logo on title column 382: the panel surface starts at title column 128,
            // hence -128, less half the logo width; a logo 200 wide lands at x 154, y 18.
            logo.drawTransparent(-128 + (382 - logo.width / 2), 18);
            NpcDefinition.cachedSprite = Sprite2.resolveLink(-1, context
                                     , DiskRequest.loginTitle, ChatSettings.ignored);
            WidgetCache.spriteRef = Sprite2.resolveLink(-1
                    , context, ScreenRenderer.titleButtonText, ChatSettings.ignored);
            EntityList.iconSprites = LoadingScreen.buildSprites(ChatSettings.ignored, 33
                                     , ComponentContext.labelName, context);
            // Sprite copies of the first two surfaces as painted so far, 33920 pixels each.
            LoadingScreen.packetBuffer = new Sprite(128, 265);
            MouseRecorder.menuRenderer = new Sprite(128, 265);

            for (int i = 0; flag && i == 0 || i < 33920; ++i) {
                LoadingScreen.packetBuffer.pixels[i] = PlayerEntity.cacheRef.pixelData[i];
            }

            for (int i = 0; flag && i == 0 || i < 33920; ++i) {
                MouseRecorder.menuRenderer.pixels[i] = ByteBuffer.bufferRef.pixelData[i];
            }

            // First of three 256-entry ramps of 64 steps, packed as 0xRRGGBB, going black, red,
            // yellow, white: i * 262144 is red 4i, 16711680 is 0xFF0000 plus green 4i, 16776960 is
            // 0xFFFF00 plus blue 4i, then 0xFFFFFF.
            SpotAnimationDefinition.cachedInts = new int[256];

            for (int i = 0; flag && i == 0 || i < 64; ++i) {
                SpotAnimationDefinition.cachedInts[i] = 262144 * i;
            }

            for (int i = 0; flag && i == 0 || i < 64; ++i) {
                SpotAnimationDefinition.cachedInts[i - -64] = i * 1024 + 16711680;
            }

            for (int i = 0; flag && i == 0 || i < 64; ++i) {
                SpotAnimationDefinition.cachedInts[i + 128] = 16776960 + 4 * i;
            }

            for (int i = 0; flag && i == 0 || i < 64; ++i) {
                SpotAnimationDefinition.cachedInts[i - -192] = 16777215;
            }

            // Same layout going black, green (i * 1024 is green 4i), cyan (0x00FF00 plus blue 4i),
            // then white (0x00FFFF plus red 4i).
            PacketBuffer.greenPalette = new int[256];

            for (int i = 0; flag && i == 0 || i < 64; ++i) {
                PacketBuffer.greenPalette[i] = i * 1024;
            }

            for (int i = 0; flag && i == 0 || i < 64; ++i) {
                PacketBuffer.greenPalette[64 + i] = 65280 + 4 * i;
            }

            for (int i = 0; flag && i == 0 || i < 64; ++i) {
                PacketBuffer.greenPalette[128 + i] = 262144 * i + 65535;
            }

            for (int i = 0; flag && i == 0 || i < 64; ++i) {
                PacketBuffer.greenPalette[192 + i] = 16777215;
            }

            // Same layout going black, blue (4i), magenta (blue 255 plus red 4i), then white
            // (0xFF00FF plus green 4i).
            ArrayPool.bluePalette = new int[256];

            for (int i = 0; flag && i == 0 || i < 64; ++i) {
                ArrayPool.bluePalette[i] = i * 4;
            }

            for (int i = 0; flag && i == 0 || i < 64; ++i) {
                ArrayPool.bluePalette[i - -64] = 255 - -(i * 262144);
            }

            for (int i = 0; flag && i == 0 || i < 64; ++i) {
                ArrayPool.bluePalette[i - -128] = 1024 * i + 16711935;
            }

            for (int i = 0; flag && i == 0 || i < 64; ++i) {
                ArrayPool.bluePalette[192 + i] = 16777215;
            }

            PlayerSlot.slotIds = new int[32768];
            DiskRequest.lookup256 = new int[256];
            FriendServerMessages.lookupTable = new int[32768];
            SpriteCanvas.renderFlame((IndexedSprite) null, 118);
            ChatSettings.publicMode = ChatSettings.ignored;
            ChatSettings.privateMode = ChatSettings.ignored;
            DiskRequest.loadIndex = 0;
            Map.mapLayer = new int[32768];
            ArrayPool.scratchInts = new int[32768];
            // With alphaMask 0 or hidden set, onFrame runs and beginRequest is reached only under
            // client.flag; otherwise beginRequest runs directly with the same arguments.
            if (LocDefinition.alphaMask == 0 || BaseWidget.hidden) {
                SessionHandler.onFrame(10, false);
                if (flag) {
                    SessionHandler.beginRequest(false, LocDefinition.alphaMask, 10, 0
                                                , ChatSettings.ignored, SceneTile.loginState, -12
                                                , LoginScreen.mainTitle);
                }
            } else {
                SessionHandler.beginRequest(false, LocDefinition.alphaMask, 10, 0
                                            , ChatSettings.ignored, SceneTile.loginState, -12
                                            , LoginScreen.mainTitle);
            }

            // Marks the session running and sets CachedFile.closed, which makes later calls return
            // at the top.
            VisibilityMap.sendRequest(false, 4);
            Session.running = true;
            CachedFile.closed = true;
        } catch (RuntimeException ex) {
            throw ExceptionWrapper.wrapException(ex, "de.H(" + (component != null ? "{...}" : "null") + ',' + (context !=
                                                 null ? "{...}" : "null") + ',' + (titleContext != null ? "{...}" : "null") + ','
                                                 + check + ')');
        }
    }

    static final Sprite decodeSprite(byte check) {
        boolean flag = client.flag;

        try {
            ++GameLoader.callCount;
            // Fills the sprite from shared decode state: full size from LinkedCache.spriteWidth
            // and TextureProvider.soundCount, and offsets, dimensions and index bytes from entry 0
            // of each array.
            Sprite sprite = new Sprite();
            sprite.originalWidth = LinkedCache.spriteWidth;
            sprite.originalHeight = TextureProvider.soundCount;
            sprite.offsetX = SpriteOffsets.cacheSizes[0];
            sprite.offsetY = Font2.offsets[0];
            sprite.width = SceneCollisionMap.heightCache[0];
            sprite.height = HeightTable.heights[0];
            byte[] indices = SpritePixels.dataBlocks[0];
            // One index byte per pixel: a sprite 3 wide and 2 high reads 6 bytes into 6 pixels.
            int size = sprite.height * sprite.width;
            sprite.pixels = new int[size];

            for (int i = 0; flag && i == 0 || i < size; ++i) {
                // Each index byte goes with 255 through InterfaceComponent.bitwiseAnd before it
                // picks a colour from InterfaceController.bufferCache.
                sprite.pixels[i] = InterfaceController.bufferCache[InterfaceComponent.bitwiseAnd(255, (int) indices[i])];
            }

            // GameWindow.clearReferences runs before the check, so it runs even when null is
            // returned.
            GameWindow.clearReferences(-119);
            if (check != -61) {
                return null;
            }

            return sprite;
        } catch (RuntimeException ex) {
            throw ExceptionWrapper.wrapException(ex, "de.F(" + check + ')');
        }
    }

    static final void connect(boolean reloadDisplay, boolean sendFlag, Session session) {
        boolean flag = client.flag;

        try {
            // A previous session is closed and dropped first; a failure while closing is ignored
            // so the new one is still installed.
            if (InterfaceScreen.menuRenderer != null) {
                try {
                    InterfaceScreen.menuRenderer.close(-32130);
                } catch (Exception ignored) {
                }

                InterfaceScreen.menuRenderer = null;
            }

            ++GameLoader.connectCount;
            InterfaceScreen.menuRenderer = session;
            VisibilityMap.sendRequest(sendFlag, 4);
            if (reloadDisplay) {
                // Passes a null component and null contexts with check -60; initDisplay returns at
                // once when CachedFile.closed is already set.
                initDisplay((Component) null,
                            (ComponentContext) null, (ComponentContext) null, (byte) -60);
            }

            // Resets flushFlag, widgetCache, the bufferCache position and fontData before the
            // queues below are drained.
            BzipTables.flushFlag = 0;
            TileRenderer.widgetCache = null;
            StateHolder.bufferCache.position = 0;
            Font2.fontData = null;

            // Without client.flag this repeats until poll returns null, moving each pending node
            // into GameState.pool keyed by its startTime, one frameCounter down and one tickCount
            // up per node; with the flag only one node moves per call.
            do {
                Node node = (TileRenderer) SpotAnimation.pendingNodes.poll(true);
                if (node == null) {
                    break;
                }

                GameState.pool.put(-7807, node, node.startTime);
                --ItemDefinition.frameCounter;
                ++FrameStats.tickCount;
            } while (!flag);

            // Moves every entry of intCache back into modelCache, at the front of the send queue
            // Flags.pendingWriteQueue.
            do {
                TileRenderer entry = (TileRenderer) SceneLoader.intCache.poll(true);
                if (entry == null) {
                    break;
                }

                Flags.pendingWriteQueue.insertBefore(0, entry);
                AnimationDefinition.modelCache.put(-7807, entry, entry.startTime);
                // Each moved entry lowers registryCount and raises tickCounter by one.
                --EntityRegistry.registryCount;
                ++TileRenderer.tickCounter;
            } while (!flag);

            // Sent only for a non-zero flagByte: byte 4, flagByte and a zero short make 1 + 1 + 2
            // = 4 bytes, filling the buffer and matching the length 4 given to write.
            if (SceneLoader.flagByte != 0) {
                try {
                    ByteBuffer packet = new ByteBuffer(4);
                    packet.writeByte(-81, 4);
                    packet.writeByte(-47, SceneLoader.flagByte);
                    packet.writeShort(0, -3833);
                    InterfaceScreen.menuRenderer.write(4, 27132
                                                   , 0, packet.data);
                } catch (IOException ex) {
                    try {
                        // On an IOException the new session is closed, statusCode is raised and
                        // the session slot is cleared, so connect still completes without a
                        // session.
                        InterfaceScreen.menuRenderer.close(-32130);
                    } catch (Exception ignored) {
                    }

                    ++Node.statusCode;
                    InterfaceScreen.menuRenderer = null;
                }
            }

            // Reset on every path, including after a failed send.
            ByteBuffer.readOffset = 0;
            GameLoader.lastConnectTime = System.currentTimeMillis();
        } catch (RuntimeException ex) {
            throw ExceptionWrapper.wrapException(ex, "de.A(" + reloadDisplay + ',' + sendFlag + ',' + (session != null ? "{...}" : "null") + ')');
        }
    }

    public GameLoader() {
    }

    private final void handlePacket(int unused, int opcode, int check, ByteBuffer buffer) {
        boolean flag = client.flag;

        try {
            done:
            {
                // Without client.flag, opcode 1 reads pendingValue, 2 reads serverState, 5 only
                // clears enabled and 7 reads pendingOpcode; any other opcode reads nothing, so a
                // payload after it would be read as the next opcode.
                if (opcode != 1) {
                    if (opcode == 2) {
                        // With the 18085 that readPackets passes, check ^ 0x6eb1 is 0x46A5 ^
                        // 0x6EB1 = 0x2814 = 10260, the value readPackets itself passes to
                        // readUnsignedByte.
                        this.serverState = buffer.readUnsignedByte(check ^ 0x6eb1);
                        if (!flag) {
                            break done;
                        }
                    }

                    if (opcode != 5) {
                        if (opcode != 7) {
                            break done;
                        }

                        this.pendingOpcode = buffer.readMedium(true);
                        if (!flag) {
                            break done;
                        }
                    }

                    // Reached by opcode 5, and by opcode 7 under client.flag, which then also
                    // reads pendingValue.
                    this.enabled = false;
                    if (flag) {
                        this.pendingValue = buffer.readMedium(true);
                    }
                } else {
                    this.pendingValue = buffer.readMedium(true);
                }
            }

            // Any check other than 18085 sets drawDepth to 12 after the opcode is handled.
            if (18085 != check) {
                this.drawDepth = 12;
            }

            ++GameLoader.updateTicks;
        } catch (RuntimeException ex) {
            throw ExceptionWrapper.wrapException(ex, "de.G(" + unused + ',' + opcode + ',' + check + ',' + (buffer != null ?
                                                 "{...}" : "null") + ')');
        }
    }

    final void restoreState(byte check) {
        try {
            // pendingOpcode is converted and saved first because the second rgbToHsl call
            // overwrites lightness, saturation and hue; its saturation goes to drawDepth.
            if (this.pendingOpcode != -1) {
                this.rgbToHsl(255, this.pendingOpcode);
                this.savedLightness = this.lightness;
                this.drawDepth = this.saturation;
                this.savedHue = this.hue;
            }

            // Always runs, leaving the three fields for pendingValue, which is 0 unless a packet
            // set it.
            this.rgbToHsl(255, this.pendingValue);
            // A check below 9 skips only the frameTicks count.
            if (check < 9) {
                return;
            }

            ++GameLoader.frameTicks;
        } catch (RuntimeException ex) {
            throw ExceptionWrapper.wrapException(ex, "de.C(" + check + ')');
        }
    }

    final void readPackets(int mode, ByteBuffer buffer, int context) {
        boolean flag = client.flag;

        try {
            // Any non-zero mode first calls connect with no session and no display reload, which
            // closes and clears the current session.
            if (mode != 0) {
                connect(false, false, (Session) null);
            }

            ++GameLoader.packetCount;
            // Without client.flag every opcode up to the 0 byte is handled in one call, with it
            // only the first; bytes 2, 5, 0 give opcode 2 with serverState 5, then the 0 ends the
            // loop.
            do {
                int opcode = buffer.readUnsignedByte(10260);
                if (opcode == 0) {
                    return;
                }

                // Passing 18085 keeps drawDepth untouched in handlePacket.
                this.handlePacket(context, opcode, 18085, buffer);
            } while (!flag);
        } catch (RuntimeException ex) {
            throw ExceptionWrapper.wrapException(ex, "de.E(" + mode + ',' + (buffer != null ? "{...}" : "null") + ',' + context + ')');
        }
    }

    private final void rgbToHsl(int mask, int rgb) {
        boolean flag = client.flag;

        try {
            ++GameLoader.convertCount;
            // Every channel is divided by 256, so 255 becomes 0.996 and no value reaches 1; mask
            // is 255 in every call shown, keeping only the red byte.
            double red = (double) (rgb >> 16 & mask) / 256.0D;
            // 0xffe7 keeps bits 8 to 15 whole and clears only bits 3 and 4 and those above 15, so
            // after the shift green is exactly the middle byte.
            double green = (double) ((0xffe7 & rgb) >> 8) / 256.0D;
            double blue = (double) (255 & rgb) / 256.0D;
            double min = red;
            double max = red;
            if (green > max) {
                max = green;
            }

            if (max < blue) {
                max = blue;
            }

            if (min > green) {
                min = green;
            }

            if (blue < min) {
                min = blue;
            }

            double hueValue = 0.0D;
            double satValue = 0.0D;
            // Pure red 0xFF0000 gives max 0.996, min 0, light 0.498 and lightness 127.
            double light = (max + min) / 2.0D;
            this.lightness = (int) (light * 256.0D);
            // A grey, with max equal to min, keeps hue and saturation 0 and never divides by the
            // zero range.
            if (max != min) {
                hueCalc:
                {
                    // Without client.flag the channel holding max picks the formula: red uses
                    // (green - blue) / range, green adds 2 and blue adds 4; red wins a tie because
                    // it is tested first.
                    if (red != max) {
                        if (green != max) {
                            if (blue != max) {
                                break hueCalc;
                            }

                            hueValue = (red - green) / (max - min) + 4.0D;
                            if (!flag) {
                                break hueCalc;
                            }
                        }

                        hueValue = (blue - red) / (-min + max) + 2.0D;
                        if (flag) {
                            hueValue = (-blue + green) / (max - min);
                        }
                    } else {
                        hueValue = (-blue + green) / (max - min);
                    }
                }

                // Pure red has light below 0.5, so saturation is 0.996 / 0.996 = 1, which becomes
                // 256 and is clamped to 255.
                if (light < 0.5D) {
                    satValue = (max - min) / (max + min);
                }

                if (light >= 0.5D) {
                    satValue = (max - min) / (2.0D - max - min);
                }
            }

            // After this division hue is a fraction of a turn but is not wrapped: magenta 0xFF00FF
            // takes the red case, (0 - 0.996) / 0.996 = -1, giving -1/6 and hue -42.
            hueValue /= 6.0D;
            this.saturation = (int) (satValue * 256.0D);
            clampSaturation:
            {
                if (this.saturation < 0) {
                    this.saturation = 0;
                    if (!flag) {
                        break clampSaturation;
                    }
                }

                if (this.saturation > 255) {
                    this.saturation = 255;
                }
            }

            // With 8-bit channels light is at most 0.996, so lightness is already within 0 to 255
            // before these clamps.
            if (this.lightness >= 0) {
                if (this.lightness > 255) {
                    this.lightness = 255;
                    if (flag) {
                        this.lightness = 0;
                    }
                }
            } else {
                this.lightness = 0;
            }

            this.hue = (int) (hueValue * 256.0D);
        } catch (RuntimeException ex) {
            throw ExceptionWrapper.wrapException(ex, "de.D(" + mask + ',' + rgb + ')');
        }
    }

    static {
        // Entry n is 2^n - 1: index 3 is 7, index 31 is Integer.MAX_VALUE and index 32 is -1, all
        // 32 bits set.
        bitMasks = new int[]{0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535, 131071, 262143, 524287, 1048575, 2097151, 4194303, 8388607, 16777215, 33554431, 67108863, 134217727, 268435455, 536870911, 1073741823
                     , Integer.MAX_VALUE, -1};
    }

    /**
     * Counters raised by the methods above, for example drawCount by initDisplay on every call,
     * convertCount by rgbToHsl and packetCount by readPackets.
     */
    static int initCount;
    static int callCount;
    static int loadCount;
    static int errorCount;
    static int drawCount;
    static int convertCount;
    static int connectCount;
    static int packetCount;
    static int updateTicks;
    static int frameTicks;
    static int decodeCount;
    static int viewCount;
    /**
     * Holds 2048 slots from the static block below; only releaseStaticBuffers(131071) nulls it.
     */
    static ByteBuffer[] cacheEntries;
    /**
     * Nulled by every releaseStaticBuffers call.
     */
    static ResourceRequest activeScene;
    static Sprite2 connectError;
    static int pendingLoads;

    static {
        // Built once from text through Assets.fromText; releaseStaticBuffers(131071) nulls it and
        // nothing shown rebuilds it.
        GameLoader.connectError = Assets.fromText("Unable to connect)3", true);
        GameLoader.pendingLoads = 0;
        GameLoader.viewCount = 0;
        GameLoader.cacheEntries = new ByteBuffer[2048];
        // Sixteen fixed values; releaseStaticBuffers nulls this table on every call.
        GameLoader.offsetTable = new int[]{9104, 10275, 7595, 3610, 7975, 8526, 918, 38802, 24466, 10145, 58654, 5027, 1457, 16565, 34991, 25486};
    }

    /** Drawing surface of the minimap, shown at (550, 4). */
    static SpriteCanvas surface;
}
