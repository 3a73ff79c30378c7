/*
 * Holds one definition decoded from an opcode stream and builds its model from archive parts,
 * alongside static loaders and reset helpers that share the same caches and archives.
 * readDefinition reads opcodes until a 0 and passes each to decodeOpcode, which fills the part
 * ids, recolor pairs, scales, lighting offsets, texts and the configIds table. When configIds is
 * set, hasModel, getModel and buildModel pick an entry of that table through a variable index and
 * defer to the definition it names. Otherwise getModel merges and recolors the parts, and
 * buildModel also lights them, caches the result by cacheKey and applies up to two animations.
 * loadSprite reads IsaacRandom.configArchive, so setFileArchives has to have set that archive
 * first.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

final class NpcDefinition extends Assets {
   /**
    * Set to true by opcode 99; false by default.
    */
   boolean blocksPath;
   /**
    * Counts calls of unpackAndStore; each static field named ...Calls below counts calls of one
    * method in the same way, such as modelCalls for buildModel and bCalls for warmUp.
    */
   static int unpackCalls = 0;
   static Sprite2 welcomeText;
   static int modelCalls = 0;
   /**
    * Part model ids from opcode 60, which getModel merges in this order.
    */
   private int[] modelIds;
   /**
    * Set by opcode 14, and again as the first of the four values of opcode 17; -1 until then.
    */
   int ambient;
   /**
    * Signed byte from opcode 100, added to 64 as the first lighting value in buildModel: a byte of
    * 20 gives 84.
    */
   private int offsetX;
   /**
    * Opcode 103; 32 by default.
    */
   int modelSize;
   static int decodeOpCalls = 0;
   static int resetCalls = 0;
   /**
    * Opcode 102; -1 until read.
    */
   int interactType = -1;
   /**
    * Index into Messages.indexBuffer that picks the configIds entry when varpIndex is -1; 65535 in
    * the stream is stored as -1, meaning none.
    */
   private int ambientIdx;
   static int buildCalls = 0;
   /**
    * Five times the signed byte of opcode 101, added to 850 as the second lighting value: a byte
    * of -10 gives -50 and so 800.
    */
   private int yOffset;
   static int childCalls = 0;
   /**
    * Model ids from opcode 1, which buildModel loads and merges; it drops them when keepIds is
    * false.
    */
   private int[] animationIds;
   /**
    * Passed to GameLoader.readPixel to get the configIds index; -1, also stored for 65535, lets
    * ambientIdx or the fallback decide.
    */
   private int varpIndex;
   /**
    * Opcode 12, one unsigned byte; 1 by default.
    */
   int scale;
   static int getModelCalls = 0;
   static int defaultIdx;
   static int loadDefCalls = 0;
   static int modelLoadCalls = 0;
   static Sprite2 mapbackSprite;
   /**
    * Replacement colors from opcode 40, paired by position with recolorFrom.
    */
   private int[] recolorTo;
   static Sprite2 loadedTexturesText = Assets.fromText("Loaded textures", true);
   static Sprite2 duelInviteText;
   int ambientLight;
   static int hasModelCalls = 0;
   /**
    * Opcode 98; scales y in buildModel, and 128 leaves it unchanged.
    */
   private int scaleY;
   /**
    * Opcode 106 table of definition ids chosen by a variable: a count byte N is followed by N + 1
    * shorts, and 65535 becomes -1 for no entry.
    */
   int[] configIds;
   int mapSceneId;
   static int getSpriteCalls = 0;
   static Sprite2 cancelText = Assets.fromText("Cancel", true);
   /**
    * Opcode 97; buildModel scales both x and z by it, and 128 leaves them unchanged.
    */
   private int scaleX;
   /**
    * Cleared by opcode 107.
    */
   boolean clipped;
   static IndexedSprite cachedSprite;
   private int[] recolorFrom;
   /**
    * Five slots, filled by opcodes 30 to 34.
    */
   Sprite2[] textures;
   /**
    * Cleared by opcode 93.
    */
   boolean clippingEnabled;
   /**
    * Set to 106 by loadItemDef and to -72 by loadRc when their check value differs.
    */
   static int lastOpcodeCode;
   /**
    * Last of the four values of opcode 17, after minimapTileX and mapTileY.
    */
   int mapMarker;
   /**
    * Opcode 2 text; it starts as TextureProvider.defaultText and readDefinition nulls it for any
    * check other than -1.
    */
   Sprite2 nameText;
   /**
    * Opcode 3 text.
    */
   Sprite2 modelName;
   static int spareCounter2 = 0;
   int minimapTileX;
   static int bCalls = 0;
   /**
    * Key of this definition's lit base model in AssetQueue.loadingCache.
    */
   int cacheKey;
   static int setArchivesCalls = 0;
   static Sprite2 xLevelText;
   int mapTileY;
   static int stringCalls = 0;
   static int readBlockCalls = 0;
   /**
    * A 104 by 104 table, allocated here and nulled by clearStaticRefs.
    */
   static int[][] tileFlags;

   static {
      defaultIdx = 0;
      welcomeText = Assets.fromText("Welcome to RuneScape", true);
      duelInviteText = Assets.fromText("wishes to duel with you)3", true);
      mapbackSprite = Assets.fromText("mapback", true);
      xLevelText = Assets.fromText(" (Xlevel)2", true);
      tileFlags = new int[104][104];
      lastOpcodeCode = 0;
   }

   /**
    * Returns the definition for id from OverlayStore.cache; on a miss it decodes file id of group
    * 13 in IsaacRandom.configArchive and caches the result. Any check other than 64 returns null
    * without a lookup.
    */
   static final SpotAnimationDefinition loadSprite(int check, int id) {
      try {
         ++getSpriteCalls;
         if(check != 64) {
            return null;
         } else {
            SpotAnimationDefinition cached = (SpotAnimationDefinition)OverlayStore.cache.findEntry(-1, (long)id);
            if(cached != null) {
               return cached;
            } else {
               // A missing file still yields a definition with only cacheKey set, and that default
               // is cached too.
               byte[] data = IsaacRandom.configArchive.getFile(id, 13, 127);
               SpotAnimationDefinition definition = new SpotAnimationDefinition();
               definition.cacheKey = id;
               if(data != null) {
                  definition.readUpdate(true, new ByteBuffer(data));
               }

               // check is 64 here, so check ^ 64 passes 0.
               OverlayStore.cache.releaseEntry(definition, (long)id, check ^ 64);
               return definition;
            }
         }
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "ba.K(" + check + ',' + id + ')');
      }
   }

   /**
    * Tells whether the configIds entry in use names a definition; with no table there is nothing
    * to resolve and the answer is true. The index comes from readPixel when varpIndex is set, else
    * from Messages.indexBuffer when ambientIdx is set, else fallback is used as it is.
    */
   final boolean hasModel(int fallback) {
      try {
         ++hasModelCalls;
         if(this.configIds == null) {
            return true;
         } else {
            int index = fallback;
            if(this.varpIndex == -1) {
               if(~this.ambientIdx != 0) {
                  index = Messages.indexBuffer[this.ambientIdx];
                  if(client.flowFlag) {
                     index = GameLoader.readPixel(this.varpIndex, (byte)17);
                  }
               }
            } else {
               index = GameLoader.readPixel(this.varpIndex, (byte)17);
            }

            // With configIds {5, -1, 7}, index 2 gives true, index 1 gives false because there is
            // no entry, and index 3 or -1 gives false because it is out of range.
            return index >= 0 && index < this.configIds.length && this.configIds[index] != -1;
         }
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "ba.J(" + fallback + ')');
      }
   }

   /**
    * Copies a gzip file of source into target with a 9-byte header in front (a type byte, the
    * compressed length less its two trailing bytes, and the inflated length), then decrements the
    * trailing two-byte value. A missing source file writes nothing; any check other than 102 first
    * runs resetCaches(11).
    */
   static final void unpackAndStore(FileCache target, FileCache source, byte check, int fileId) throws IOException {
      try {
         ++unpackCalls;
         if(check != 102) {
            resetCaches(11);
         }

         byte[] compressed = source.read(-117, fileId);
         if(compressed == null) {
            return;
         }

         int uncompressedLength = 0;
         byte[] chunk = new byte[1000];
         // For example, a 500-byte file gives 498 here, a 509-byte container and a trailer at
         // offsets 507 and 508.
         int compressedLength = -2 + compressed.length;
         GZIPInputStream stream = new GZIPInputStream(new ByteArrayInputStream(compressed));

         // Only the total inflated size is needed; the inflated bytes are discarded.
         do {
            int read = stream.read(chunk, 0, chunk.length);
            // ~read == 0 holds for read == -1, the end of the stream.
            if(~read == 0) {
               break;
            }

            uncompressedLength += read;
         } while(!client.flowFlag);
         stream.close();

         // The nine free bytes at the front match the 1 + 4 + 4 header written below from position
         // 0.
         byte[] container = new byte[9 + compressed.length];
         ArrayUtil.copy(compressed, 0, container, 9, compressed.length);
         ByteBuffer buffer = new ByteBuffer(container);
         // Prefix the copied data with a type byte and both lengths.
         buffer.writeByte(-74, 2);
         buffer.writeInt(compressedLength, true);
         buffer.writeInt(uncompressedLength, true);
         // Decrement the trailing two-byte value.
         buffer.position = -2 + container.length;
         int trailer = buffer.readUnsignedShort(true);
         buffer.position = -2 + container.length;
         buffer.writeShort(-1 + trailer, -3833);
         // The written container still holds the compressed bytes, not the inflated ones.
         target.write(container.length, container, fileId, (byte)18);
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "ba.T(" + (target != null?"{...}":"null") + ',' + (source != null?"{...}":"null") + ',' + check + ',' + fileId + ')');
      }
   }

   /**
    * Returns the PlayerSlot for id from PlayerSlotStore.cache; on a miss it decodes file id of
    * group 14 in Flags.slotArchive and caches it. A missing file still caches an empty slot.
    */
   static final PlayerSlot loadItemDef(byte check, int id) {
      try {
         ++loadDefCalls;
         PlayerSlot cached = (PlayerSlot)PlayerSlotStore.cache.findEntry(-1, (long)id);
         if(cached != null) {
            return cached;
         } else {
            byte[] data = Flags.slotArchive.getFile(id, 14, 127);
            if(check <= 8) {
               lastOpcodeCode = 106;
            }

            PlayerSlot slot = new PlayerSlot();
            if(data != null) {
               slot.readEntries(new ByteBuffer(data), 0);
            }

            PlayerSlotStore.cache.releaseEntry(slot, (long)id, 0);
            return slot;
         }
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "ba.I(" + check + ',' + id + ')');
      }
   }

   /**
    * Returns SceneRenderer.loadLabel(value) for values below 999999999 and
    * ComponentContext.overflowText from 999999999 up; clear also drops mapbackSprite.
    */
   static final Sprite2 lookupString(int value, boolean clear) {
      try {
         ++stringCalls;
         if(clear) {
            mapbackSprite = null;
         }

         if(value < 999999999) {
            return SceneRenderer.loadLabel(value, -125);
         } else {
            return ComponentContext.overflowText;
         }
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "ba.W(" + value + ',' + clear + ')');
      }
   }

   /**
    * An opcode with no matching case reads no operands, so the byte after it is taken as the next
    * opcode.
    */
   final void readDefinition(int check, ByteBuffer buffer) {
      try {
         ++readBlockCalls;

         do {
            int opcode = buffer.readUnsignedByte(10260);
            if(opcode == 0) {
               break;
            }

            // Passing 17329 keeps decodeOpcode from running resetCaches after each opcode.
            this.decodeOpcode(buffer, 17329, opcode);
         } while(!client.flowFlag);
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "ba.E(" + check + ',' + (buffer != null?"{...}":"null") + ')');
      }

      // This runs after the loop: any check other than -1 drops the name read by opcode 2.
      if(check != -1) {
         this.nameText = null;
      }

   }

   /**
    * Drops three shared render references: VisibilityMap.labelFont, RenderCache.cachedEntry and
    * ScreenRenderer.backgroundImage.
    */
   static final void resetCaches(int check) {
      try {
         VisibilityMap.labelFont = null;
         ++resetCalls;
         RenderCache.cachedEntry = null;
         // Unused result; the division throws for some arguments.
         int guard = -15 % ((71 - check) / 43);
         ScreenRenderer.backgroundImage = null;
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "ba.D(" + check + ')');
      }
   }

   /**
    * Counts the call in bCalls; for check values 25 to 113 the divisor below is 0, and the
    * ArithmeticException comes back wrapped before anything is counted.
    */
   final void warmUp(byte check) {
      try {
         int guard = 111 / ((check - 69) / 45);
         ++bCalls;
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "ba.C(" + check + ')');
      }
   }

   /**
    * Nulls six static references; a check of -82 or lower also nulls welcomeText and xLevelText.
    * getModel passes 78, so the method stops after the six.
    */
   public static void clearStaticRefs(byte check) {
      try {
         cancelText = null;
         mapbackSprite = null;
         cachedSprite = null;
         loadedTexturesText = null;
         tileFlags = null;
         duelInviteText = null;
         if(check > -82) {
            return;
         } else {
            welcomeText = null;
            xLevelText = null;
         }
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "ba.G(" + check + ')');
      }
   }

   /**
    * Returns the unlit, unanimated model: through the configIds entry when a table is set, else
    * the opcode 60 parts merged and recolored. It returns null when there are no parts, when no
    * entry is valid, or while any part file is not ready in SessionState.activeScreen; nothing is
    * cached, so each call loads the parts again.
    */
   final Model getModel(int check) {
      try {
         ++getModelCalls;
         if(this.configIds != null) {
            NpcDefinition override = this.getOverrideDef(-19123);
            // 74 is above 29, so the nested call does not clear the static references.
            return override == null?null:override.getModel(74);
         } else if(this.modelIds == null) {
            return null;
         } else {
            boolean missing = false;
            int index = 0;

            while(true) {
               // ~a >= ~b means a <= b: the readiness pass ends once index reaches the part count,
               // after every part has been checked.
               if(~this.modelIds.length >= ~index) {
                  if(missing) {
                     return null;
                  }

                  Model[] parts = new Model[this.modelIds.length];
                  int part = 0;

                  while(~this.modelIds.length < ~part) {
                     parts[part] = Model.fromArchive(SessionState.activeScreen, this.modelIds[part], 0);
                     ++part;
                  }

                  Model model;
                  if(parts.length != 1) {
                     model = new Model(parts, parts.length);
                     if(client.flowFlag) {
                        model = parts[0];
                     }
                  } else {
                     model = parts[0];
                  }

                  // Any check of 29 or less also clears static references through
                  // clearStaticRefs(78).
                  if(check <= 29) {
                     clearStaticRefs((byte)78);
                  }

                  // Each recolorFrom color is replaced by the recolorTo color at the same index.
                  if(this.recolorFrom != null) {
                     for(int i = 0; ~i > ~this.recolorFrom.length; ++i) {
                        model.recolor(this.recolorFrom[i], this.recolorTo[i]);
                     }
                  }

                  return model;
               }

               if(!SessionState.activeScreen.isFileReady(0, (byte)-92, this.modelIds[index])) {
                  missing = true;
               }

               ++index;
            }
         }
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "ba.U(" + check + ')');
      }
   }

   /**
    * Returns SpotAnimation.createRecord(-12074) when VisibilityMap.loadArchive accepts groupId and
    * fileId of archive, else null. Any check other than 2 sets lastOpcodeCode to -72.
    */
   static final IndexedSprite loadRc(int check, ComponentContext archive, int groupId, int fileId) {
      try {
         ++modelLoadCalls;
         if(check != 2) {
            lastOpcodeCode = -72;
         }

         return !VisibilityMap.loadArchive((byte)114, groupId, archive, fileId)?null:SpotAnimation.createRecord(-12074);
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "ba.L(" + check + ',' + (archive != null?"{...}":"null") + ',' + groupId + ',' + fileId + ')');
      }
   }

   /**
    * Resolves the configIds entry as hasModel does but with no fallback, so it returns null when
    * neither varpIndex nor ambientIdx is set. configIds must be non-null; getModel and buildModel
    * call it only in that case.
    */
   final NpcDefinition getOverrideDef(int check) {
      try {
         ++childCalls;
         int index = -1;
         if(~this.varpIndex == 0) {
            if(this.ambientIdx != -1) {
               index = Messages.indexBuffer[this.ambientIdx];
               if(client.flowFlag) {
                  index = GameLoader.readPixel(this.varpIndex, (byte)17);
               }
            }
         } else {
            index = GameLoader.readPixel(this.varpIndex, (byte)17);
         }

         if(index >= 0 && index < this.configIds.length && this.configIds[index] != -1) {
            // Any check other than -19123 clears cancelText before the definition is loaded.
            if(check != -19123) {
               cancelText = null;
            }

            return ScreenRenderer.loadItemDefinition(this.configIds[index], 124);
         }

         return null;
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "ba.F(" + check + ')');
      }
   }

   /**
    * Returns the model posed by up to two animations at the given frames and scaled by scaleX and
    * scaleY. The base model is merged from the opcode 1 parts, recolored, prepared for animation
    * and lit once, then kept in AssetQueue.loadingCache under cacheKey, so later calls start from
    * it. It returns null when a part file is not ready or when the configIds entry names nothing.
    */
   final Model buildModel(AnimationDefinition primary, int primaryFrame, int secondaryFrame, boolean keepIds, AnimationDefinition secondary) {
      try {
         ++modelCalls;
         if(this.configIds != null) {
            NpcDefinition override = this.getOverrideDef(-19123);
            // The override is always called with keepIds true, so its part ids are kept.
            return override == null?null:override.buildModel(primary, primaryFrame, secondaryFrame, true, secondary);
         }

         Model model = (Model)AssetQueue.loadingCache.findEntry(-1, (long)this.cacheKey);
         if(model == null) {
            boolean missing = false;

            for(int index = 0; ~index > ~this.animationIds.length; ++index) {
               if(!SessionState.activeScreen.isFileReady(0, (byte)65, this.animationIds[index])) {
                  missing = true;
               }
            }

            // Nothing is cached when a part is missing, so a later call tries again.
            if(missing) {
               return null;
            }

            Model[] parts = new Model[this.animationIds.length];

            for(int part = 0; ~this.animationIds.length < ~part; ++part) {
               parts[part] = Model.fromArchive(SessionState.activeScreen, this.animationIds[part], 0);
            }

            if(parts.length != 1) {
               model = new Model(parts, parts.length);
               if(client.flowFlag) {
                  model = parts[0];
               }
            } else {
               model = parts[0];
            }

            if(this.recolorFrom != null) {
               for(int i = 0; ~this.recolorFrom.length < ~i; ++i) {
                  model.recolor(this.recolorFrom[i], this.recolorTo[i]);
               }
            }

            model.prepareAnimation();
            // The light values are 64 plus offsetX and 850 plus yOffset, with a fixed direction of
            // -30, -50, -30.
            model.applyLighting(64 + this.offsetX, 850 + this.yOffset, -30, -50, -30, true);
            AssetQueue.loadingCache.releaseEntry(model, (long)this.cacheKey, 0);
         }

         Model result;
         // With both animations null the result is a copyForAnimation of the base model; with only
         // secondary, its frame secondaryFrame; with only primary, its frame primaryFrame; with
         // both, copyFacesWithTexture mixes the two frames. The cached model is passed to these
         // calls, not returned directly.
         selected: {
            if(primary == null || secondary == null) {
               if(primary == null) {
                  if(secondary == null) {
                     result = model.copyForAnimation(true);
                     if(!client.flowFlag) {
                        break selected;
                     }
                  }

                  result = secondary.copyFaces(model, secondaryFrame, (byte)-126);
                  if(!client.flowFlag) {
                     break selected;
                  }
               }

               result = primary.copyFaces(model, primaryFrame, (byte)-126);
               if(client.flowFlag) {
                  result = primary.copyFacesWithTexture(secondaryFrame, secondary, model, 16711680, primaryFrame);
               }
            } else {
               result = primary.copyFacesWithTexture(secondaryFrame, secondary, model, 16711680, primaryFrame);
            }
         }

         if(this.scaleX != 128 || this.scaleY != 128) {
            // The x scale is used for z as well; 128 on both axes skips the call.
            result.scale(this.scaleX, this.scaleY, this.scaleX);
         }

         // With keepIds false the opcode 1 ids are dropped once the model exists.
         if(!keepIds) {
            this.animationIds = null;
         }

         return result;
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "ba.H(" + (primary != null?"{...}":"null") + ',' + primaryFrame + ',' + secondaryFrame + ',' + keepIds + ',' + (secondary != null?"{...}":"null") + ')');
      }
   }

   /**
    * Finds the group by groupName and the file by fileName inside it, then builds the sprite
    * through PacketBuffer.createSprite. Any check other than -1 also runs resetCaches(-4), after
    * the group lookup.
    */
   static final Sprite createFromArchive(ComponentContext archive, Sprite2 groupName, Sprite2 fileName, int check) {
      try {
         int groupId = archive.getGroupId(true, groupName);
         if(check != -1) {
            resetCaches(-4);
         }

         ++buildCalls;
         return PacketBuffer.createSprite(0, groupId, archive.getFileId((byte)-87, groupId, fileName), archive);
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "ba.V(" + (archive != null?"{...}":"null") + ',' + (groupName != null?"{...}":"null") + ',' + (fileName != null?"{...}":"null") + ',' + check + ')');
      }
   }

   // Opcode blocks fall through into each other; each one normally ends with a break.
   private final void decodeOpcode(ByteBuffer buffer, int check, int opcode) {
      // Operands by opcode: 1 and 60 a count byte then that many shorts; 2, 3 and 30 to 34 a
      // string; 12 a byte; 13, 14, 95, 97, 98, 102 and 103 one short; 17 four shorts; 40 a count
      // byte then pairs of shorts; 93, 99 and 107 none; 100 and 101 a signed byte; 106 two shorts,
      // a count byte and count + 1 shorts. Any other opcode reads nothing.
      try {
         ++decodeOpCalls;
         done: {
            if(opcode == 1) {
               int count = buffer.readUnsignedByte(10260);
               this.animationIds = new int[count];

               for(int i = 0; i < count; ++i) {
                  this.animationIds[i] = buffer.readUnsignedShort(true);
               }

               if(!client.flowFlag) {
                  break done;
               }
            }

            // ~x equals -x - 1, so ~opcode != -4 tests opcode != 3, ~opcode == -14 tests opcode
            // 13, and so on below.
            if(opcode != 2) {
               if(~opcode != -4) {
                  if(opcode != 12) {
                     if(~opcode == -14) {
                        this.ambientLight = buffer.readUnsignedShort(true);
                        if(!client.flowFlag) {
                           break done;
                        }
                     }

                     if(~opcode == -15) {
                        this.ambient = buffer.readUnsignedShort(true);
                        if(!client.flowFlag) {
                           break done;
                        }
                     }

                     if(opcode != 17) {
                        // Both conditions together keep opcodes outside the texture range 30 to
                        // 34.
                        if(opcode < 30 || ~opcode <= -36) {
                           if(opcode == 40) {
                              int count = buffer.readUnsignedByte(10260);
                              this.recolorTo = new int[count];
                              this.recolorFrom = new int[count];

                              for(int i = 0; ~i > ~count; ++i) {
                                 this.recolorFrom[i] = buffer.readUnsignedShort(true);
                                 this.recolorTo[i] = buffer.readUnsignedShort(true);
                              }

                              if(!client.flowFlag) {
                                 break done;
                              }
                           }

                           if(~opcode == -61) {
                              int count = buffer.readUnsignedByte(10260);
                              this.modelIds = new int[count];

                              for(int i = 0; i < count; ++i) {
                                 this.modelIds[i] = buffer.readUnsignedShort(true);
                              }

                              if(!client.flowFlag) {
                                 break done;
                              }
                           }

                           if(~opcode != -94) {
                              if(opcode == 95) {
                                 this.mapSceneId = buffer.readUnsignedShort(true);
                                 if(!client.flowFlag) {
                                    break done;
                                 }
                              }

                              if(opcode == 97) {
                                 this.scaleX = buffer.readUnsignedShort(true);
                                 if(!client.flowFlag) {
                                    break done;
                                 }
                              }

                              if(opcode != 98) {
                                 if(opcode == 99) {
                                    this.blocksPath = true;
                                    if(!client.flowFlag) {
                                       break done;
                                    }
                                 }

                                 if(~opcode == -101) {
                                    this.offsetX = buffer.readSignedByte(21);
                                    if(!client.flowFlag) {
                                       break done;
                                    }
                                 }

                                 if(opcode != 101) {
                                    if(~opcode != -103) {
                                       if(~opcode != -104) {
                                          if(opcode != 106) {
                                             if(~opcode != -108) {
                                                break done;
                                             }

                                             this.clipped = false;
                                             if(!client.flowFlag) {
                                                break done;
                                             }
                                          }

                                          this.varpIndex = buffer.readUnsignedShort(true);
                                          // 65535, the largest unsigned short, stands for no
                                          // variable.
                                          if(~this.varpIndex == -65536) {
                                             this.varpIndex = -1;
                                          }

                                          this.ambientIdx = buffer.readUnsignedShort(true);
                                          if(~this.ambientIdx == -65536) {
                                             this.ambientIdx = -1;
                                          }

                                          int count = buffer.readUnsignedByte(10260);
                                          // A count of 2 reads three ids, at indexes 0 to 2.
                                          this.configIds = new int[count + 1];

                                          for(int i = 0; ~this.configIds.length < ~i; ++i) {
                                             this.configIds[i] = buffer.readUnsignedShort(true);
                                             if(~this.configIds[i] == -65536) {
                                                this.configIds[i] = -1;
                                             }
                                          }

                                          if(!client.flowFlag) {
                                             break done;
                                          }
                                       }

                                       this.modelSize = buffer.readUnsignedShort(true);
                                       if(!client.flowFlag) {
                                          break done;
                                       }
                                    }

                                    this.interactType = buffer.readUnsignedShort(true);
                                    if(!client.flowFlag) {
                                       break done;
                                    }
                                 }

                                 this.yOffset = 5 * buffer.readSignedByte(24);
                                 if(!client.flowFlag) {
                                    break done;
                                 }
                              }

                              this.scaleY = buffer.readUnsignedShort(true);
                              if(!client.flowFlag) {
                                 break done;
                              }
                           }

                           this.clippingEnabled = false;
                           if(!client.flowFlag) {
                              break done;
                           }
                        }

                        // Slot is opcode minus 30, so opcodes 30 to 34 fill slots 0 to 4 of the
                        // five-slot array from the constructor. A string matching
                        // DiskWorker.hiddenAlias is still read, then cleared.
                        this.textures[opcode + -30] = buffer.readString(-61);
                        if(!this.textures[-30 + opcode].equalsIgnoreCase(-16064, DiskWorker.hiddenAlias)) {
                           break done;
                        }

                        this.textures[opcode + -30] = null;
                        if(!client.flowFlag) {
                           break done;
                        }
                     }

                     this.ambient = buffer.readUnsignedShort(true);
                     this.minimapTileX = buffer.readUnsignedShort(true);
                     this.mapTileY = buffer.readUnsignedShort(true);
                     this.mapMarker = buffer.readUnsignedShort(true);
                     if(!client.flowFlag) {
                        break done;
                     }
                  }

                  this.scale = buffer.readUnsignedByte(10260);
                  if(!client.flowFlag) {
                     break done;
                  }
               }

               this.modelName = buffer.readString(92);
               if(client.flowFlag) {
                  this.nameText = buffer.readString(62);
               }
            } else {
               this.nameText = buffer.readString(62);
            }
         }

         // readDefinition passes 17329 and returns here; any other check runs resetCaches(-33)
         // after the opcode.
         if(check == 17329) {
            return;
         }

         resetCaches(-33);
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "ba.B(" + (buffer != null?"{...}":"null") + ',' + check + ',' + opcode + ')');
      }
   }

   /**
    * Sets ScreenRenderer.fontB and IsaacRandom.configArchive, the archive loadSprite reads. Any
    * check other than -29838 also calls loadSprite with -38, which returns null at once.
    */
   static final void setFileArchives(ComponentContext archive, int check, ComponentContext fontArchive) {
      try {
         ScreenRenderer.fontB = fontArchive;
         if(check != -29838) {
            loadSprite(-38, 30);
         }

         IsaacRandom.configArchive = archive;
         ++setArchivesCalls;
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "ba.A(" + (archive != null?"{...}":"null") + ',' + check + ',' + (fontArchive != null?"{...}":"null") + ')');
      }
   }

   /**
    * Defaults that hold while no opcode overrides them: scales of 128 mean no scaling in
    * buildModel, -1 marks unset ids and indexes, and the five text slots wait for opcodes 30 to
    * 34.
    */
   public NpcDefinition() {
      this.modelSize = 32;
      this.mapSceneId = -1;
      this.scale = 1;
      this.offsetX = 0;
      this.scaleY = 128;
      this.yOffset = 0;
      this.blocksPath = false;
      this.clippingEnabled = true;
      this.clipped = true;
      this.ambientIdx = -1;
      this.scaleX = 128;
      this.mapMarker = -1;
      this.ambientLight = -1;
      this.nameText = TextureProvider.defaultText;
      this.mapTileY = -1;
      this.textures = new Sprite2[5];
      this.ambient = -1;
      this.minimapTileX = -1;
      this.varpIndex = -1;
   }

}
