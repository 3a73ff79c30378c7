/**
 * Holds shared static state for scene loading and four static helpers: reset, drawScene,
 * interpolate, queueTrack and isValidChar. drawScene rebuilds the scene in stages: it fetches
 * terrain and object data for every region, stops early with WidgetCache.flagState set to 1 or 2
 * if data is missing or invalid, then clears and rebuilds terrain, objects and the scene graph,
 * picks the plane, prefetches the surrounding ring of regions and sends two packets. Several
 * helpers call each other depending on their key argument, and every method wraps any
 * RuntimeException with a tag naming the method and its arguments.
 */
final class LockHolder {
   static Sprite2 loadingText = Assets.fromText("Loading wordpack )2 0(U", true);
   /**
    * Counts calls to queueTrack, including calls that return early because Session.table is null.
    */
   static int updateCount;
   static int mode;
   static Sprite2 todayLabel;
   static int[] slotTable = new int[5];
   static LinkedNodeList bufferPool;
   static int lastIndex;
   static int mapState = 0;
   /**
    * Counts calls to interpolate.
    */
   static int sampleCount;
   static int phase;
   static int stage;
   static byte[][][] tileFlags;
   static ComponentContext frameHandler;
   static int frameCounter;
   /**
    * Counts calls to drawScene, including calls that give up because data is missing.
    */
   static int tickCount;
   static Sprite2 challengeLabel;
   /**
    * Counts calls to isValidChar.
    */
   static int checkCount;
   static boolean ready;
   static int status;

   static {
      // Runs once when the class loads, after the field initializers above, so these labels and
      // the pool exist before any method runs.
      todayLabel = Assets.fromText("earlier today", true);
      ready = false;
      bufferPool = new LinkedNodeList();
      stage = 0;
      challengeLabel = Assets.fromText("Accept challenge @whi@", true);
   }

   public static void reset(byte key) {
      try {
         // Any key of -58 or higher rebuilds the scene once before the references are dropped, so
         // the rebuild still sees the old values.
         if (key >= -58) {
            drawScene(-13);
         }

         // After this point each of these fields reads as null until something assigns it again,
         // so reset should only run when nothing will read them.
         todayLabel = null;
         bufferPool = null;
         tileFlags = null;
         loadingText = null;
         challengeLabel = null;
         slotTable = null;
         frameHandler = null;
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrapException(e, "ma.E(" + key + ')');
      }
   }

   static final void drawScene(int key) {
      // While the guard flag is set, every loop below runs its body once before testing its bound.
      boolean guard = client.flowGuard;

      try {
         // Counted before any work, so calls that return early are counted too.
         ++tickCount;
         Frame.poll(false, false);
         // Reset to 0 and then raised once for each terrain or object file still not available,
         // giving the number of outstanding files.
         AnimationDefinition.viewMode = 0;
         boolean allLoaded = true;

         // Counts every region still missing terrain or object data in AnimationDefinition.viewMode. A
         // missing region blocks the whole rebuild rather than loading a partial scene.
         for (int index = 0; guard && index == 0 || index < ConnectionState.terrainData.length; ++index) {
            if (RegionIndex.terrainFileIds[index] != -1 && ConnectionState.terrainData[index] == null) {
               // The result is stored back into terrainData, so a later call only asks again for
               // slots that are still null.
               ConnectionState.terrainData[index] = DiskWorker.spareBuffer.getFile(0, RegionIndex.terrainFileIds[index], 127);
               if (ConnectionState.terrainData[index] == null) {
                  ++AnimationDefinition.viewMode;
                  allLoaded = false;
               }
            }

            if (DiskWorker.cacheSlots[index] != -1 && ClipMixer.channelBuffers[index] == null) {
               ClipMixer.channelBuffers[index] = DiskWorker.spareBuffer.fetchEncrypted(0, DiskWorker.cacheSlots[index], SpotAnimation.pixelGrid[index], -1);
               if (ClipMixer.channelBuffers[index] == null) {
                  allLoaded = false;
                  ++AnimationDefinition.viewMode;
               }
            }
         }

         // Missing data leaves flagState at 1, and nothing in the scene is cleared, so the old
         // scene stays intact until a full set arrives.
         if (!allLoaded) {
            WidgetCache.flagState = 1;
            return;
         }

         TileRenderer.clipDepth = 0;
         boolean tilesValid = true;

         for (int index = 0; guard && index == 0 || index < ConnectionState.terrainData.length; ++index) {
            byte[] data = ClipMixer.channelBuffers[index];
            if (data != null) {
               // regionIds packs region x in the low byte and region y above it. For example, id
               // 0x3432 gives x 50 and baseX 3200 minus sumLight, and y 52 gives 3328 minus
               // mapOffset. Java masks shift counts to five bits, so the shift on the next line is
               // 8.
               int baseX = 64 * (Flags.regionIds[index] & 255) - DataBlock.sumLight;
               int baseY = -LocDefinition.mapOffset + (Flags.regionIds[index] >> -793139768) * 64;
               if (GameWindow.finished) {
                  // In this mode, validation uses the fixed base 10,10 instead of the region's
                  // offset.
                  baseX = 10;
                  baseY = 10;
               }

               // Uses &= so that every region is validated even after one fails, and a single
               // failure fails them all.
               tilesValid &= GameText.validateTiles(baseY, baseX, 0, data);
            }
         }

         if (!tilesValid) {
            WidgetCache.flagState = 2;
            return;
         }

         // flagState is nonzero only after an earlier failed attempt, so the title draw happens
         // only when retrying.
         if (~WidgetCache.flagState != -1) {
            FileCache.drawTitle(true, MusicDevice.titleFont, true, LandscapeLoader.loadingWait);
         }

         // The old scene data and flag grids are cleared before anything is built, so the new
         // terrain never mixes with the previous scene.
         GameState.resetAll(16279);
         InterfaceController.scene.clear();
         // Asks the VM to collect the old scene data before the new one is allocated.
         System.gc();

         for (int plane = 0; guard && plane == 0 || plane < 4; ++plane) {
            NpcEntity.sceneBuffers[plane].resetFlagGrid(-1);
         }

         for (int plane = 0; guard && plane == 0 || plane < 4; ++plane) {
            for (int x = 0; guard && x == 0 || x < 104; ++x) {
               for (int y = 0; guard && y == 0 || y < 104; ++y) {
                  // Clears all four planes of the 104 by 104 tile grid.
                  Map.tileSettings[plane][x][y] = 0;
               }
            }
         }

         ComponentContext.resetScene(105);
         int regionCount = ConnectionState.terrainData.length;
         Frame.poll(false, true);
         if (!GameWindow.finished) {
            for (int index = 0; guard && index == 0 || index < regionCount; ++index) {
               int baseY = -LocDefinition.mapOffset + (Flags.regionIds[index] >> -38928280) * 64;
               int baseX = 64 * (Flags.regionIds[index] & 255) - DataBlock.sumLight;
               byte[] data = ConnectionState.terrainData[index];
               if (data != null) {
                  // Lays down the terrain for every region before the edge pass and the object
                  // pass that follow.
                  SceneLoader.applyTileShadows(baseX, -48 + 8 * Frame.chunkY, (SceneObject.bufferSize - 6) * 8, NpcEntity.sceneBuffers, baseY, 0, data);
               }
            }

            for (int index = 0; guard && index == 0 || index < regionCount; ++index) {
               int baseX = (Flags.regionIds[index] & 255) * 64 - DataBlock.sumLight;
               int baseY = (Flags.regionIds[index] >> -1233302904) * 64 - LocDefinition.mapOffset;
               // Regions without terrain data get their 64-tile edges patched, but only while
               // Frame.chunkY is below 800.
               if (ConnectionState.terrainData[index] == null && Frame.chunkY < 800) {
                  // Runs for each region that has no terrain, so its 64-tile square is flattened
                  // instead of left blank.
                  DataBlock.flattenArea((byte)64, 64, baseX, baseY, 64);
               }
            }

            Frame.poll(false, true);

            for (int index = 0; guard && index == 0 || index < regionCount; ++index) {
               byte[] data = ClipMixer.channelBuffers[index];
               if (data != null) {
                  int baseY = (Flags.regionIds[index] >> 17579656) * 64 - LocDefinition.mapOffset;
                  // Object placements are read only after all terrain passes are done, using the
                  // same base computed from regionIds.
                  GameWindow.readPlacements(-DataBlock.sumLight + 64 * (Flags.regionIds[index] & 255), true, NpcEntity.sceneBuffers, baseY, InterfaceController.scene, data);
               }
            }
         }

         // In this mode the scene is built chunk by chunk from GameState.tileData, where -1 marks
         // an empty chunk, instead of from whole regions.
         if (GameWindow.finished) {
            for (int plane = 0; guard && plane == 0 || plane < 4; ++plane) {
               for (int chunkX = 0; guard && chunkX == 0 || chunkX < 13; ++chunkX) {
                  for (int chunkY = 0; guard && chunkY == 0 || chunkY < 13; ++chunkY) {
                     boolean found = false;
                     int chunk = GameState.tileData[plane][chunkX][chunkY];
                     if (chunk != -1) {
                        // unpack the source chunk reference
                        int sourcePlane = (0x3803994 & chunk) >> 28801528;
                        int sourceX = (chunk & 0x3ff9) >> -359362365;
                        int rotation = (6 & chunk) >> -2112373087;
                        int sourceY = (chunk & 0xffef77) >> 535478446;
                        // Rebuilds a region id in the same layout as regionIds, because the shift
                        // is masked to 8. For example, sourceX 400 and sourceY 416 give 50 + (52
                        // << 8) = 13362.
                        int regionId = sourceX / 8 + (sourceY / 8 << 1202227848);

                        for (int slot = 0; guard && slot == 0 || slot < Flags.regionIds.length; ++slot) {
                           if (Flags.regionIds[slot] == regionId && ConnectionState.terrainData[slot] != null) {
                              // Copies the 8 by 8 source chunk, offset inside its region by 8 *
                              // (sourceX & 7) and 8 * (sourceY & 7), into tiles starting at
                              // 8*chunkX, 8*chunkY. With the guard clear, the first matching slot
                              // wins.
                              ChunkLoader.loadTerrainChunk(8 * chunkX, 8 * (7 & sourceX), rotation, ConnectionState.terrainData[slot], 8 * (sourceY & 7), -114, NpcEntity.sceneBuffers, plane, 8 * chunkY, sourcePlane);
                              found = true;
                              if (!guard) {
                                 break;
                              }
                           }
                        }
                     }

                     // A chunk with no reference, or with no loaded terrain for its region, is
                     // cleared, so no stale tiles remain in the 13 by 13 chunk grid.
                     if (!found) {
                        RegionUtil.clearChunk(chunkY * 8, true, plane, 8 * chunkX);
                     }
                  }
               }
            }

            for (int chunkX = 0; guard && chunkX == 0 || chunkX < 13; ++chunkX) {
               for (int chunkY = 0; guard && chunkY == 0 || chunkY < 13; ++chunkY) {
                  // Only plane 0 is checked here. Each empty chunk there is flattened over 8 by 8
                  // tiles.
                  if (GameState.tileData[0][chunkX][chunkY] == -1) {
                     DataBlock.flattenArea((byte)-109, 8, 8 * chunkY, chunkX * 8, 8);
                  }
               }
            }

            Frame.poll(false, true);

            for (int plane = 0; guard && plane == 0 || plane < 4; ++plane) {
               for (int chunkX = 0; guard && chunkX == 0 || chunkX < 13; ++chunkX) {
                  for (int chunkY = 0; guard && chunkY == 0 || chunkY < 13; ++chunkY) {
                     int chunk = GameState.tileData[plane][chunkX][chunkY];
                     // The test is true for every chunk except -1, the same empty marker used
                     // above.
                     if (~chunk != 0) {
                        // unpack the source chunk reference
                        int rotation = 3 & chunk >> 1761987969;
                        int sourcePlane = (chunk & 0x357af89) >> 961053336;
                        int sourceY = (chunk & 0xffe347) >> 1207257038;
                        int sourceX = chunk >> 1557835427 & 0x7ff;
                        int regionId = sourceX / 8 + (sourceY / 8 << -329522968);

                        for (int slot = 0; guard && slot == 0 || slot < Flags.regionIds.length; ++slot) {
                           if (regionId == Flags.regionIds[slot] && ClipMixer.channelBuffers[slot] != null) {
                              // Objects are placed only for regions whose object data arrived,
                              // using the same source-chunk offsets and rotation as the terrain
                              // copy.
                              SceneLoader.addLocObjects(8 * chunkX, (7 & sourceX) * 8, InterfaceController.scene, plane, sourcePlane, 8 * chunkY, NpcEntity.sceneBuffers, 118, rotation, ClipMixer.channelBuffers[slot], (7 & sourceY) * 8);
                              if (!guard) {
                                 break;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         Frame.poll(false, true);
         GameState.resetAll(16279);
         // The scene graph is built only after both terrain and objects have been written into
         // sceneBuffers.
         DataBlock.buildScene(NpcEntity.sceneBuffers, (byte)30, InterfaceController.scene);
         Frame.poll(false, true);
         int level = PlayerEntity.defaultLevel;
         // The two checks clamp level into the range lastOpenedId - 1 to lastOpenedId. For
         // example, with lastOpenedId 3, a level of 5 becomes 3 and a level of 0 becomes 2.
         if (~level < ~InterfaceScreen.lastOpenedId) {
            level = InterfaceScreen.lastOpenedId;
         }

         if (~level > ~(InterfaceScreen.lastOpenedId - 1)) {
            level = -1 + InterfaceScreen.lastOpenedId;
         }

         if (key < 112) {
            // Any key below 112 queues track 69 with delay 124. Because 71 is not 30470,
            // queueTrack first runs reset.
            queueTrack(124, (byte[])null, true, 69, 71);
         }

         if (BaseWidget.hidden) {
            InterfaceController.scene.setPlane(PlayerEntity.defaultLevel);
         } else {
            InterfaceController.scene.setPlane(0);
            if (guard) {
               InterfaceController.scene.setPlane(PlayerEntity.defaultLevel);
            }
         }

         for (int x = 0; guard && x == 0 || x < 104; ++x) {
            for (int y = 0; guard && y == 0 || y < 104; ++y) {
               // Sorts the objects on each of the 104 by 104 tiles after the plane is set.
               CachedFile.sortTileObjects(x, y, -123);
            }
         }

         AssetQueue.flushPending((byte)69);
         WidgetCache.defaultCache.releaseAll(-17);
         if (BzipTables.instance != null) {
            // This packet and its int are sent, and loadCounter raised, only when
            // BzipTables.instance exists.
            MusicDevice.outBuffer.startPacket(103, 153);
            ++AnimationDefinition.loadCounter;
            MusicDevice.outBuffer.writeInt(1057001181, true);
         }

         if (!GameWindow.finished) {
            // Divides the current position by 8 to get the region box it spans, plus or minus 6.
            // For example, bufferSize 3222 gives minX 402 and maxX 403.
            int minX = (SceneObject.bufferSize - 6) / 8;
            int maxX = (6 + SceneObject.bufferSize) / 8;
            int minY = (Frame.chunkY - 6) / 8;
            int maxY = (Frame.chunkY + 6) / 8;

            for (int regionX = minX - 1; guard && regionX == minX - 1 || regionX <= maxX + 1; ++regionX) {
               for (int regionY = minY - 1; guard && regionY == minY - 1 || regionY <= maxY + 1; ++regionY) {
                  // Only the ring one region outside that box is prefetched, so for the example
                  // above x runs over 401 and 404.
                  if (regionX < minX || regionX > maxX || regionY < minY || regionY > maxY) {
                     DiskWorker.spareBuffer.prefetch(TileShading.concatBuffers(-79, new Sprite2[]{FileCache.mText, SceneRenderer.loadLabel(regionX, -36), ListCache.separatorLabel, SceneRenderer.loadLabel(regionY, -116)}), (byte)-75);
                     DiskWorker.spareBuffer.prefetch(TileShading.concatBuffers(-58, new Sprite2[]{SceneRenderer.namePrefix, SceneRenderer.loadLabel(regionX, -125), ListCache.separatorLabel, SceneRenderer.loadLabel(regionY, -109)}), (byte)-69);
                  }
               }
            }
         }

         if (ItemDefinition.lastInteraction != -1) {
            // With the guard set, the state is changed to 35 and then to 30, so it ends at 30.
            AssetQueue.changeState(35, 23626);
            if (guard) {
               AssetQueue.changeState(30, 23626);
            }
         } else {
            AssetQueue.changeState(30, 23626);
         }

         BaseWidget.clearReferences((byte)-46);
         MusicDevice.outBuffer.startPacket(100, 91);
         LoginScreen.clearBuffers(true);
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrapException(e, "ma.B(" + key + ')');
      }
   }

   static final int interpolate(int step, int start, int end, int steps, byte key) {
      try {
         // Java masks the shift counts, so this halves 65536 minus the cosine entry, and the
         // return shifts by 16. 1024*step/steps must be a valid cosTable index, and steps must not
         // be 0.
         int weight = 65536 + -Rasterizer.cosTable[1024 * step / steps] >> 1190393825;
         ++sampleCount;
         if (key != 73) {
            isValidChar(14, -121);
         }

         // Blends start and end as a 16-bit fixed-point weighted sum. For example, a weight of
         // 32768 with start 0 and end 100 gives 50.
         return (end * weight >> 1507299600) + ((-weight + 65536) * start >> 1955719600);
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrapException(e, "ma.A(" + step + ',' + start + ',' + end + ',' + steps + ',' + key + ')');
      }
   }

   static final void queueTrack(int delay, byte[] data, boolean repeat, int trackId, int key) {
      try {
         // Any key other than 30470 runs reset first, which nulls this class's static references.
         if (key != 30470) {
            reset((byte)-61);
         }

         ++updateCount;
         if (Session.table == null) {
            return;
         }

         if (ConnectionState.currentId < 0) {
            // This is true when clickCount is 0. Only then is the stream sent at once; otherwise
            // the track, data and repeat flag wait in the pending fields.
            if (~ClickState.clickCount == -1) {
               ClipMixer.sendStream(trackId, repeat, data, 16);
            } else {
               Frame.pendingTrack = trackId;
               SceneObject.rawBytes = data;
               SpriteCanvas.initialized = repeat;
            }
         } else {
            // The delay is shortened by 20 but never goes below 1. For example, 124 becomes 104
            // and 15 becomes 1.
            delay -= 20;
            if (delay < 1) {
               delay = 1;
            }

            // The clamped delay is stored in ClickState.clickCount.
            ClickState.clickCount = delay;
            int elapsed;
            if (ConnectionState.currentId == 0) {
               FriendServerMessages.offsetX = 0;
               if (client.flowGuard) {
                  elapsed = SpriteCanvas.logScale(ConnectionState.currentId, -28803 + key) - StateHolder.state;
                  FriendServerMessages.offsetX = (FriendServerMessages.offsetX + 3600 + (elapsed - 1)) / FriendServerMessages.offsetX;
               }
            } else {
               elapsed = SpriteCanvas.logScale(ConnectionState.currentId, -28803 + key) - StateHolder.state;
               FriendServerMessages.offsetX = (FriendServerMessages.offsetX + 3600 + (elapsed - 1)) / FriendServerMessages.offsetX;
            }

            // The pending fields are overwritten, so only the newest queued track is kept.
            SceneObject.rawBytes = data;
            SpriteCanvas.initialized = repeat;
            Frame.pendingTrack = trackId;
         }
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrapException(e, "ma.D(" + delay + ',' + (data != null ? "{...}" : "null") + ',' + repeat + ',' + trackId + ',' + key + ')');
      }
   }

   static final boolean isValidChar(int ch, int key) {
      try {
         ++checkCount;
         // If (key + 9) / 37 is 0, which happens for keys -45 to 27, this throws
         // ArithmeticException, which gets wrapped below. The call from interpolate uses -121,
         // which gives 1.
         key = -4 / ((key - -9) / 37);
         // Accepts the ASCII ranges a to z (97 to 122), A to Z (65 to 90, since ~ch <= -66 means
         // ch >= 65) and 0 to 9 (48 to 57).
         if (ch >= 97 && 122 >= ch) {
            return true;
         } else if (~ch <= -66 && ch <= 90) {
            return true;
         } else {
            return ~ch <= -49 && ~ch >= -58;
         }
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrapException(e, "ma.C(" + ch + ',' + key + ')');
      }
   }

   /** A reference released by BaseWidget.clearReferences; the code using it is not present. */
   static Object held;
}
