/**
 * Decodes one definition from an opcode byte stream, then builds, caches and reshapes its 3D
 * models, and also hosts static helpers that draw the minimap, add menu entries for interface
 * components, print usage and clear shared statics. readData loops over opcodes through
 * readOpcode, and initFlags then resolves the -1 markers the constructor leaves in frameCount and
 * minimapIcon. isReady and modelsLoaded report whether the model files are available. getModel and
 * getAnimatedModel look up their own caches and fall back to buildModel, which loads, mirrors,
 * rotates, recolours, scales, translates and lights the model. Every method rethrows runtime
 * failures through ExceptionWrapper, tagged with its arguments.
 */
final class LocDefinition extends Assets {

	static int readCount;
	boolean recolorable;
	/**
	 * Shape type for each entry of modelIds at the same index; stays null when opcode 5 supplies
	 * untyped model ids.
	 */
	private int[] keyIds;
	static int getCount;
	int accessFlags;
	/**
	 * bitMasks[n] has the low n+1 bits set, for example 1, 3, 7 for n = 0, 1, 2, and -1 for n =
	 * 31.
	 */
	static int[] bitMasks;
	static int drawCount;
	private boolean hasShadow;
	static int readyCount;
	/**
	 * Index into Messages.indexBuffer used by getTransform; -1 when the stream sent 65535.
	 */
	private int recolorIndex;
	static int seed;
	static int initCount;
	private int translateZ;
	static int buildCount;
	boolean isOverlay;
	int rotation;
	private int scaleZ;
	/**
	 * Starts at -1 as an unset marker, and initFlags replaces it unless opcode 19 set it first.
	 */
	int frameCount;
	/**
	 * Starts at -1 and is resolved by initFlags to 1 for solid and 0 for non-solid when opcode 75
	 * never set it.
	 */
	int minimapIcon = -1;
	private int[] colourTargets;
	int spriteIndex;
	private int scaleY;
	int[] transformIds;
	boolean hasRenderable;
	static int modelCount;
	int ambient;
	Sprite2 animation;
	Sprite2 idleAnim;
	static long timeStamp;
	static int modelsLoadedCount;
	static ComponentContext cache;
	static int actionCount;
	/**
	 * Stored already multiplied by 5 (opcode 39), and buildModel multiplies it by 5 again for
	 * lighting.
	 */
	private int animFrame;
	static Sprite2 fpsOffSprite = Assets.fromText("::fpsoff", true);
	private int[] recolorFrom;
	/**
	 * The value 65535 in the stream becomes -1; getTransform compares it against ~check to pick
	 * its index source.
	 */
	private int headIconGroup;
	boolean clickable;
	static int loadCount;
	static int tickCount;
	static int decodeCount;
	private boolean isScaled;
	static int mapOffset;
	boolean isVisible;
	static Sprite2 mapDots = Assets.fromText("mapdots", true);
	int minimapRot;
	static int animatedCount;
	boolean isInteractive;
	int priority;
	private int translateX;
	private int brightness;
	static int usageCount;
	int renderMode;
	int turnTo;
	boolean isSolid;
	/**
	 * 128 on all three axes means unit scale, and buildModel then skips scaling.
	 */
	private int scaleX;
	/**
	 * Archive file ids; buildModel adds 65536 for mirrored cache keys and masks with 0xffff before
	 * loading.
	 */
	private int[] modelIds;
	/**
	 * Five text slots filled by opcodes 30 to 34, at index opcode - 30.
	 */
	Sprite2[] spriteSlots;
	private int translateY;
	static int[] tileBuffer;
	static Sprite2 modIconsSprite;
	static int alphaMask;
	static Sprite2 prayerIcons;
	static Sprite2 yesterdaySprite;

	static {
		loadCount = 0;
		seed = 7759444;
		bitMasks = new int[32];
		timeStamp = 0L;
		tickCount = 0;
		// mask doubles each step and overflows: at bit 30 it is Integer.MIN_VALUE, so mask - 1 is
		// Integer.MAX_VALUE, and at bit 31 it is 0, giving -1.
		int mask = 2;
		for (int bit = 0; bit < 32; bit++) {
			bitMasks[bit] = mask - 1;
			mask += mask;
		}
		modIconsSprite = Assets.fromText("mod_icons", true);
		prayerIcons = Assets.fromText("headicons_prayer", true);
		alphaMask = 255;
		tileBuffer = new int[50];
		yesterdaySprite = Assets.fromText("yesterday", true);
	}

	final void initFlags(byte check) {
		try {
			initCount++;
			// frameCount becomes 1 when untyped models exist or the first type is 10, or when any
			// sprite slot holds text, otherwise 0.
			if (frameCount == -1) {
				frameCount = 0;
				if ((modelIds != null) && ((keyIds == null) || (~keyIds[0] == -11))) {
					frameCount = 1;
				}
				for (int slot = 0; slot < 5; slot++) {
					if (spriteSlots[slot] != null) {
						frameCount = 1;
					}
				}
			}
			if (minimapIcon == -1) {
				minimapIcon = (isSolid ? 1 : 0);
			}
			// Any check other than -102 also lowers the shared alphaMask from 255 to 127.
			if (check == -102) {
				return;
			}
			alphaMask = 127;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, new StringBuffer("lc.I(").append(check).append(')').toString());
		}
	}

	static int xorBits(int left, int right) {
		try {
			return left ^ right;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e,
					new StringBuffer("lc.K(").append(left).append(',').append(right).append(')').toString());
		}
	}

	/**
	 * Returns null when no model matches type or a file fails to load. Results from the archive
	 * are stored in WidgetCache.defaultCache under the possibly mirrored id before the per-call
	 * copy is rotated and adjusted.
	 */
	private final Model buildModel(boolean animated, int offset, int orientation, boolean lightFlag, int type) {
		try {
			Model model = null;
			buildCount++;
			// Typed path: only the one model whose keyIds entry equals type is used.
			if (keyIds != null) {
				int index = -1;
				for (int i = 0; (~i > ~keyIds.length); i++) {
					if (~type == ~keyIds[i]) {
						index = i;
						break;
					}
				}
				if (index == -1) {
					return null;
				}
				int modelId = modelIds[index];
				// Mirroring flips when orientation exceeds 3, so isScaled true with orientation 5
				// is not mirrored, but with orientation 1 it is.
				boolean mirrored = (isScaled ^ (~orientation < -4));
				if (mirrored) {
					// The 65536 offset keeps mirrored and plain copies under separate cache keys;
					// 0xffff recovers the file id.
					modelId += 65536;
				}
				model = ((Model) (WidgetCache.defaultCache.findEntry(-1, (long) modelId)));
				if (model == null) {
					model = Model.fromArchive(LockHolder.frameHandler, 0xffff & modelId, 0);
					if (model == null) {
						return null;
					}
					if (mirrored) {
						model.mirror();
					}
					WidgetCache.defaultCache.releaseEntry(model, modelId, offset);
				}
			} else {
				// Untyped models only serve type 10; every model is loaded and merged.
				if (type != 10) {
					return null;
				}
				if (modelIds == null) {
					return null;
				}
				boolean mirrored = (isScaled ^ (~orientation < -4));
				int count = modelIds.length;
				for (int i = 0; (~count < ~i); i++) {
					int modelId = modelIds[i];
					if (mirrored) {
						modelId += 65536;
					}
					model = ((Model) (WidgetCache.defaultCache.findEntry(-1, (long) modelId)));
					if (model == null) {
						model = Model.fromArchive(LockHolder.frameHandler, 0xffff & modelId, 0);
						if (model == null) {
							return null;
						}
						if (mirrored) {
							model.mirror();
						}
						WidgetCache.defaultCache.releaseEntry(model, modelId, 0);
					}
					// With more than one model each is staged in ResourceRequest.componentArray
					// and merged after the loop; a single model is used as is.
					if (~count < -2) {
						ResourceRequest.componentArray[i] = model;
					}
				}
				if (~count < -2) {
					model = (new Model(ResourceRequest.componentArray, count));
				}
			}
			// Scale and translation are applied only when they differ from the defaults, and the
			// flag passed to the Model constructor is true only when no rotation, scale or
			// translation will follow.
			boolean needsScale = !(scaleX == 128 && scaleY == 128 && scaleZ == 128);
			boolean needsTranslate = (translateX != offset) || (translateY != 0) || (translateZ != 0);
			Model result = (new Model(model, orientation == 0 && (!needsScale) && (!needsTranslate), recolorFrom == null,
					true));
			// Masking keeps the quarter-turn count 0 to 3, so orientation 5 rotates 90 degrees.
			orientation &= 3;
			switch (orientation) {
			case 1:
				result.rotate90();
				break;
			case 2:
				result.rotate180();
				break;
			case 3:
				result.rotate270();
				break;
			}
			if (recolorFrom != null) {
				for (int i = 0; (~i > ~recolorFrom.length); i++) {
					result.recolor(recolorFrom[i], colourTargets[i]);
				}
			}
			if (needsScale) {
				result.scale(scaleX, scaleY, scaleZ);
			}
			if (needsTranslate) {
				result.translate(translateX, translateY, translateZ);
			}
			if (animated) {
				result.prepareAnimation();
			}
			// Example: brightness 0 and animFrame 10 (stream byte 2) give 64 and 818.
			result.applyLighting(0x40 + brightness, 768 + (animFrame * 5), -50, -10, -50, lightFlag);
			return result;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e,
					new StringBuffer("lc.D(").append(animated).append(',').append(offset).append(',')
					.append(orientation).append(',').append(lightFlag).append(',').append(type).append(')')
					.toString());
		}
	}

	/**
	 * Typed definitions check only the model matching type, and an unmatched type counts as ready.
	 * Untyped ones need every file ready, but only for type 10.
	 */
	final boolean isReady(int check, int type) {
		try {
			readyCount++;
			if (check != 65535) {
				hasRenderable = true;
			}
			if (keyIds == null) {
				if (modelIds == null) {
					return true;
				}
				if (~type != -11) {
					return true;
				}
				boolean ready = true;
				for (int i = 0; (~modelIds.length < ~i); i++) {
					ready &= LockHolder.frameHandler.isFileReady(0, (byte) -83, 0xffff & modelIds[i]);
				}
				return ready;
			}
			for (int i = 0; (~i > ~keyIds.length); i++) {
				if (~type == ~keyIds[i]) {
					return (LockHolder.frameHandler.isFileReady(0, (byte) 58, 0xffff & modelIds[i]));
				}
			}
			return true;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e,
					new StringBuffer("lc.V(").append(check).append(',').append(type).append(')').toString());
		}
	}

	/**
	 * Opcode 0 ends the definition; every other byte starts one property read by readOpcode.
	 */
	final void readData(byte check, ByteBuffer buffer) {
		try {
			decodeCount++;
			for (;;) {
				int opcode = buffer.readUnsignedByte(10260);
				if (opcode == 0) {
					break;
				}
				readOpcode(buffer, 32, opcode);
			}
			if (check > -41) {
				LocDefinition.drawMinimap(120);
			}
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e,
					new StringBuffer("lc.U(").append(check).append(',').append(buffer != null ? "{...}" : "null")
					.append(')').toString());
		}
	}

	/**
	 * Opcodes not listed here consume no bytes. Passing check 32 makes opcode 19 read with
	 * argument 10260 and counts the read in readCount.
	 */
	private final void readOpcode(ByteBuffer buffer, int check, int opcode) {
		try {
			switch (opcode) {
			case 1: {
				// Opcode 1: count pairs of a 2-byte model id and a 1-byte type; count 0 leaves
				// both arrays untouched.
				int count = buffer.readUnsignedByte(10260);
				if (~count < -1) {
					if (modelIds != null && !UnderlayDefinition.dirty) {
						// When models are already set and UnderlayDefinition.dirty is false, the entries
						// are skipped at 3 bytes each: a 2-byte model id and a 1-byte type.
						buffer.position += 3 * count;
						break;
					}
					keyIds = new int[count];
					modelIds = new int[count];
					for (int i = 0; count > i; i++) {
						modelIds[i] = buffer.readUnsignedShort(true);
						keyIds[i] = buffer.readUnsignedByte(10260);
					}
				}
				break;
			}
			case 2:
				idleAnim = buffer.readString(-115);
				break;
			case 3:
				animation = buffer.readString(76);
				break;
			case 5: {
				// Opcode 5: count 2-byte model ids with no types, so keyIds is cleared; when
				// models exist and UnderlayDefinition.dirty is false they are skipped.
				int count = buffer.readUnsignedByte(10260);
				if ((~count < -1)) {
					if ((modelIds == null) || (UnderlayDefinition.dirty)) {
						modelIds = (new int[count]);
						keyIds = (null);
						for (int i = 0; (count > i); i++) {
							modelIds[i] = (buffer.readUnsignedShort(true));
						}
					} else {
						buffer.position += count * 2;
					}
				}
				break;
			}
			case 14:
				renderMode = buffer.readUnsignedByte(10260);
				break;
			case 15:
				priority = buffer.readUnsignedByte(10260);
				break;
			case 17:
				isSolid = false;
				break;
			case 18:
				isInteractive = false;
				break;
			case 19:
				frameCount = buffer.readUnsignedByte(check + 10228);
				break;
			case 21:
				isOverlay = true;
				break;
			case 22:
				hasShadow = true;
				break;
			case 23:
				hasRenderable = true;
				break;
			case 24:
				minimapRot = buffer.readUnsignedShort(true);
				// The value 65535 is the wire form of "none" and becomes -1.
				if (~minimapRot == -65536) {
					minimapRot = -1;
				}
				break;
			case 28:
				ambient = buffer.readUnsignedByte(10260);
				break;
			case 29:
				brightness = buffer.readSignedByte(112);
				break;
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
				// Options equal to the hidden alias are dropped
				spriteSlots[opcode - 30] = (buffer.readString(-119));
				if ((spriteSlots[opcode - 30]).equalsIgnoreCase(-16064, DiskWorker.hiddenAlias)) {
					spriteSlots[opcode - 30] = null;
				}
				break;
			case 39:
				// The signed byte is scaled by 5 here, so a stored value of -3 becomes -15.
				animFrame = 5 * buffer.readSignedByte(-113);
				break;
			case 40: {
				// Opcode 40: count pairs of source and target colours, kept in parallel arrays;
				// count 0 yields empty arrays.
				int count = buffer.readUnsignedByte(10260);
				recolorFrom = (new int[count]);
				colourTargets = (new int[count]);
				for (int i = 0; i < count; i++) {
					recolorFrom[i] = (buffer.readUnsignedShort(true));
					colourTargets[i] = (buffer.readUnsignedShort(true));
				}
				break;
			}
			case 60:
				turnTo = (buffer.readUnsignedShort(true));
				break;
			case 62:
				isScaled = (true);
				break;
			case 64:
				isVisible = (false);
				break;
			case 65:
				scaleX = (buffer.readUnsignedShort(true));
				break;
			case 66:
				scaleY = (buffer.readUnsignedShort(true));
				break;
			case 67:
				scaleZ = (buffer.readUnsignedShort(true));
				break;
			case 68:
				spriteIndex = (buffer.readUnsignedShort(true));
				break;
			case 69:
				accessFlags = buffer.readUnsignedByte(10260);
				break;
			case 70:
				translateX = (buffer.readSignedShort(5689));
				break;
			case 71:
				translateY = (buffer.readSignedShort(5689));
				break;
			case 72:
				translateZ = (buffer.readSignedShort(5689));
				break;
			case 73:
				clickable = (true);
				break;
			case 74:
				recolorable = true;
				break;
			case 75:
				minimapIcon = (buffer.readUnsignedByte(10260));
				break;
			case 77: {
				headIconGroup = (buffer.readUnsignedShort(true));
				if (~headIconGroup == -65536) {
					headIconGroup = -1;
				}
				recolorIndex = (buffer.readUnsignedShort(true));
				if ((recolorIndex == 65535)) {
					recolorIndex = -1;
				}
				int count = buffer.readUnsignedByte(10260);
				// The loop is inclusive, so count + 1 ids are read: a count of 2 reads three
				// 2-byte ids, each 65535 becoming -1.
				transformIds = (new int[count + 1]);
				for (int i = 0; i <= count; i++) {
					transformIds[i] = (buffer.readUnsignedShort(true));
					if (~transformIds[i] == -65536) {
						transformIds[i] = -1;
					}
				}
				break;
			}
			}
			if (check == 32) {
				++readCount;
			}
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e,
					new StringBuffer("lc.L(").append(buffer != null ? "{...}" : "null").append(',').append(check)
					.append(',').append(opcode).append(')').toString());
		}
	}

	/**
	 * Minimap state 2 only blacks out masked pixels and draws the compass. Otherwise, with check
	 * -50, the rotated map is drawn, then the icons, dots and markers over it, each placed
	 * relative to the local player.
	 */
	static final void drawMinimap(int check) {
		try {
			UnderlayDefinition.tick(-1);
			drawCount++;
			// Mask bytes of 0 blank the canvas pixel at the same index.
			if ((~ItemDefinition.minimapState == -3)) {
				byte[] mask = Projectile.maskImage.pixels;
				int[] pixels = Canvas2.pixels;
				int length = mask.length;
				for (int i = 0; ~i > ~length; i++) {
					if (~mask[i] == -1) {
						pixels[i] = 0;
					}
				}
				GameImages.compass.drawRotatedSpans(0, 0, 33, 33, 25, 25, (Session.sizeCounter), 256,
						WorldState.compassRowStarts, (CachedFile.compassRowWidths));
				Entity.drawOverlay((byte) 76, DataBlock.graphics);
				return;
			}
			// Fine coordinates divided by 32 give minimap pixels; one tile spans 4 pixels.
			int mapX = 48 - -(ComponentContext.localPlayer.fineX / 32);
			// Any check other than -50 returns here, after the tick and counter but before
			// drawing.
			if (check != -50) {
				return;
			}
			// The sum is masked to 11 bits, giving an angle from 0 to 2047.
			int angle = Session.sizeCounter + ResourceRequest.angleOffset & 0x7ff;
			int mapY = 464 + -(ComponentContext.localPlayer.fineY / 32);
			Canvas2.mapImage.drawRotatedSpans(25, 5, 146, 151, mapX, mapY, angle, (256 - -CameraState.minimapZoom),
					Globals.minimapRowStarts, Session.minimapRowWidths);
			GameImages.compass.drawRotatedSpans(0, 0, 33, 33, 25, 25, (Session.sizeCounter), 256,
					WorldState.compassRowStarts, (CachedFile.compassRowWidths));
			// Each icon sits at tile * 4 + 2, the centre of its 4-pixel tile.
			for (int i = 0; ~i > ~(LandscapeLoader.callCount); i++) {
				Projectile.drawArrowSprite((byte) 36,
						(-(ComponentContext.localPlayer.fineY / 32) + 2 + 4 * SceneRenderer.mapFunctionY[i]),
						(Font2.mapFunctionX[i] * 4 + (2 - ComponentContext.localPlayer.fineX / 32)),
						Session.mapFunctionSprites[i]);
			}
			// Scans the 104 by 104 tile grid for the current level and marks each non-null entry
			// with dot sprite 0.
			for (int tileX = 0; tileX < 104; tileX++) {
				for (int tileY = 0; tileY < 104; tileY++) {
					if (WorldScene.viewRadius[InterfaceScreen.lastOpenedId][tileX][tileY] != null) {
						Projectile.drawArrowSprite((byte) 69,
								4 * tileY - -2 + -(ComponentContext.localPlayer.fineY / 32),
								(tileX * 4 + (2 - ComponentContext.localPlayer.fineX / 32)),
								SceneRenderer.mapDotSprites[0]);
					}
				}
			}
			// NPCs get dot sprite 1 only when their resolved definition has both clipping flags
			// set.
			for (int i = 0; (i < NpcDefinition.defaultIdx); i++) {
				NpcEntity npc = (Sprite2.entryTable[TileRenderer.bufferData[i]]);
				if ((npc != null) && (npc.isReady((byte) 126))) {
					NpcDefinition definition = npc.definitionSource;
					// A definition with configIds is swapped for its override, which may be null
					// and then hides the dot.
					if ((definition.configIds != null)) {
						definition = definition.getOverrideDef(-19123);
					}
					if ((definition != null) && (definition.clippingEnabled) && (definition.clipped)) {
						int dotX = -(ComponentContext.localPlayer.fineX / 32) + npc.fineX / 32;
						Projectile.drawArrowSprite((byte) 117, -(ComponentContext.localPlayer.fineY / 32) + npc.fineY / 32,
								dotX, SceneRenderer.mapDotSprites[1]);
					}
				}
			}
			for (int i = 0; i < ClipMixer.initCount; i++) {
				PlayerEntity player = (EntityList.entries[PlayerList.playerIndices[i]]);
				if (null != player && player.hasLogin((byte) 89)) {
					int dotX = player.fineX / 32 - ComponentContext.localPlayer.fineX / 32;
					int dotY = -(ComponentContext.localPlayer.fineY / 32) + player.fineY / 32;
					int friend = 0;
					long nameKey = player.spriteRef.encodeBase37(37);
					// A player counts as a friend only if the name hash matches and that friend's
					// world is non-zero.
					for (int f = 0; f < CachedFile.friendCount; f++) {
						if (nameKey == WallDecoration.nameHashes[f] && TimingController.friendWorlds[f] != 0) {
							friend = 1;
							break;
						}
					}
					int teammate = 0;
					if (ComponentContext.localPlayer.groupId != 0 && ~player.groupId != -1
							&& ComponentContext.localPlayer.groupId == player.groupId) {
						teammate = 1;
					}
					// Friend status wins over team status: friends use sprite 3, teammates sprite
					// 4, everyone else sprite 2.
					if (friend != 0) {
						Projectile.drawArrowSprite((byte) 81, dotY, dotX, SceneRenderer.mapDotSprites[3]);
					} else if (teammate == 0) {
						Projectile.drawArrowSprite((byte) 38, dotY, dotX, SceneRenderer.mapDotSprites[2]);
					} else {
						Projectile.drawArrowSprite((byte) 77, dotY, dotX, SceneRenderer.mapDotSprites[4]);
					}
				}
			}
			// Hint markers blink every ten cycles
			if (TileShading.sizeS != 0 && MouseRecorder.worldOffset % 20 < 10) {
				// Hint kind 1 points at an NPC slot, kind 2 at a tile coordinate, and kind 10 at a
				// player slot; slot indexes are bounds-checked first.
				if (TileShading.sizeS == 1 && WorldState.hintNpcIndex >= 0
						&& WorldState.hintNpcIndex < Sprite2.entryTable.length) {
					Entity target = Sprite2.entryTable[WorldState.hintNpcIndex];
					if (target != null) {
						int markerY = -(ComponentContext.localPlayer.fineY / 32) + target.fineY / 32;
						int markerX = target.fineX / 32 + -(ComponentContext.localPlayer.fineX / 32);
						NpcEntity.drawMinimapArrow(101, ExceptionWrapper.entityTable[1], markerX, markerY);
					}
				}
				if (TileShading.sizeS == 2) {
					// The tile marker uses the same tile * 4 + 2 placement, with coordinates
					// offset by DataBlock.sumLight and mapOffset.
					int markerY = -(ComponentContext.localPlayer.fineY / 32) + 2
							+ (-DataBlock.sumLight + PlainTile.loadCounter) * 4;
					int markerX = -(ComponentContext.localPlayer.fineX / 32)
							+ (2 + 4 * (-mapOffset + LockHolder.stage));
					NpcEntity.drawMinimapArrow(84, ExceptionWrapper.entityTable[1], markerX, markerY);
				}
				if (TileShading.sizeS == 10 && HintTarget.playerIndex >= 0
						&& EntityList.entries.length > HintTarget.playerIndex) {
					Entity target = EntityList.entries[HintTarget.playerIndex];
					if (target != null) {
						int markerY = target.fineY / 32 + -(ComponentContext.localPlayer.fineY / 32);
						int markerX = target.fineX / 32 - ComponentContext.localPlayer.fineX / 32;
						NpcEntity.drawMinimapArrow(60, ExceptionWrapper.entityTable[1], markerX, markerY);
					}
				}
			}
			// A non-zero targetX draws the destination marker at that tile.
			if (FriendServerMessages.targetX != 0) {
				int dotX = -(ComponentContext.localPlayer.fineX / 32) + FriendServerMessages.targetX * 4 + 2;
				Projectile.drawArrowSprite((byte) 87, 2 + 4 * DiskRequest.targetY - ComponentContext.localPlayer.fineY / 32,
						dotX, ExceptionWrapper.entityTable[0]);
			}
			// A white 3 by 3 square at 97, 78.
			Canvas2.fillRect(97, 78, 3, 3, 16777215);
			Entity.drawOverlay((byte) 76, DataBlock.graphics);
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, new StringBuffer("lc.A(").append(check).append(')').toString());
		}
	}

	/**
	 * The cache key packs type (if keyed) shifted by 3 and rotation shifted by 10, plus
	 * orientation; Java masks int shift distances to five bits, which turns the large constants
	 * into 3 and 10.
	 */
	final Model getModel(int type, int swHeight, int neHeight, int orientation, int nwHeight, int check,
			int seHeight) {
		try {
			long key;
			if (keyIds != null) {
				key = (type << 791170147) + (rotation << 1846887530) - -orientation;
			} else {
				key = orientation + (rotation << -1463398678);
			}
			modelCount++;
			// Throws for check values whose offset quotient is zero
			int guard = 1 / ((check - -28) / 57);
			// Cached models in ObjectModelCache are shared, so lighting uses !hasShadow at build
			// time and later changes go to a new wrapper Model.
			Model model = (Model) ObjectModelCache.models.findEntry(-1, key);
			if (model == null) {
				model = buildModel(false, 0, orientation, !hasShadow, type);
				if (model == null) {
					return null;
				}
				ObjectModelCache.models.releaseEntry(model, key, 0);
			}
			// Overlay or shadow definitions are wrapped in a new Model before any vertex change.
			if (isOverlay || hasShadow) {
				model = (new Model(model, isOverlay, hasShadow));
			}
			if (isOverlay) {
				// Bend the vertices to follow the four corner heights of the tile
				int average = (nwHeight + (neHeight + (swHeight - -seHeight))) / 4;
				for (int i = 0; model.vertexCount > i; i++) {
					int vertexX = model.verticesX[i];
					int vertexZ = model.verticesZ[i];
					int nearHeight = (seHeight - swHeight) * (vertexX + 64) / 128 + swHeight;
					int height = (vertexZ - -64) * ((neHeight - nwHeight) * (64 + vertexX) / 128 + nwHeight + -nearHeight)
							/ 128 + nearHeight;
					model.verticesY[i] += height + -average;
				}
			}
			return model;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e,
					new StringBuffer("lc.T(").append(type).append(',').append(swHeight).append(',')
					.append(neHeight).append(',').append(orientation).append(',').append(nwHeight).append(',')
					.append(check).append(',').append(seHeight).append(')').toString());
		}
	}

	static int orBits(int left, int right) {
		try {
			return left | right;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e,
					new StringBuffer("lc.H(").append(left).append(',').append(right).append(')').toString());
		}
	}

	/**
	 * Returns true when it added menu entries: two for content types 1 to 200 and 701 to 900, one
	 * for 401 to 500.
	 */
	static final boolean processAction(InterfaceComponent action, boolean clear) {
		try {
			actionCount++;
			int type = action.contentType;
			if ((~type <= -2 && ~type >= -201) || (~type <= -702 && type <= 900)) {
				BzipTables.chatCount++;
				// Maps content type to a spriteCache index: 1 to 100 and 101 to 200 both give 0 to
				// 99, 701 to 800 and 801 to 900 both give 100 to 199; for example 150 gives 49 and
				// 850 gives 149.
				if (type >= 801) {
					type -= 701;
				} else if (type >= 701) {
					type -= 601;
				} else if (type < 101) {
					type--;
				} else {
					type -= 101;
				}
				MusicDevice.addMenuEntry(0, 4, 0, 10, 0,
						(TileShading.concatBuffers(-33, new Sprite2[] { Session.textRemove, ItemDefinition.spriteCache[type] })));
				Huffman.gameMessageCount++;
				MusicDevice.addMenuEntry(0, 4, 0, 34, 0, (TileShading.concatBuffers(-68,
						(new Sprite2[] { FriendServerMessages.messagePrefix, ItemDefinition.spriteCache[type] }))));
				return true;
			}
			if (clear) {
				LocDefinition.bitMasks = null;
			}
			// Content 401 to 500 uses the component's own text after Session.textRemove.
			if (~type <= -402 && ~type >= -501) {
				SceneRenderer.messageCounter++;
				MusicDevice.addMenuEntry(0, 4, 0, 50, 0,
						TileShading.concatBuffers(-68, new Sprite2[] { Session.textRemove, action.text }));
				return true;
			}
			return false;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e,
					new StringBuffer("lc.C(").append(action != null ? "{...}" : "null").append(',').append(clear)
					.append(')').toString());
		}
	}

	/**
	 * Unlike isReady this ignores types and needs every model file; a check other than 2134, or no
	 * models, reports true.
	 */
	final boolean modelsLoaded(int check) {
		try {
			modelsLoadedCount++;
			if (check != 2134) {
				return true;
			}
			if ((modelIds == null)) {
				return true;
			}
			boolean loaded = true;
			for (int i = 0; i < modelIds.length; i++) {
				loaded &= LockHolder.frameHandler.isFileReady(0, (byte) 9, 0xffff & modelIds[i]);
			}
			return loaded;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, new StringBuffer("lc.B(").append(check).append(')').toString());
		}
	}

	/**
	 * Returns null when the index is negative, past the end, or maps to -1.
	 */
	final LocDefinition getTransform(int check) {
		try {
			int index = -1;
			getCount++;
			// When headIconGroup equals ~check, the index comes from Messages.indexBuffer at
			// recolorIndex, and recolorIndex -1 leaves it at -1; otherwise GameLoader.readPixel
			// supplies it.
			if ((~headIconGroup == check)) {
				if ((~recolorIndex != 0)) {
					index = Messages.indexBuffer[recolorIndex];
				}
			} else {
				index = GameLoader.readPixel(headIconGroup, (byte) 17);
			}
			if (~index <= -1 && transformIds.length > index && transformIds[index] != -1) {
				return EntityRegistry.getDefinition(transformIds[index], 0);
			}
			return null;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, new StringBuffer("lc.E(").append(check).append(')').toString());
		}
	}

	static final void printUsage(int check) {
		try {
			System.out.println("Usage: worldid, [live/office/local], [live/rc/wip], [lowmem/highmem], [free/members],");
			System.exit(1);
			if (check != 76) {
				mapDots = null;
			}
			usageCount++;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, new StringBuffer("lc.F(").append(check).append(')').toString());
		}
	}

	/**
	 * Drops shared sprites and buffers; a check other than 22993 also sets mapOffset, which the
	 * tile hint marker uses.
	 */
	public static void clearStatics(int check) {
		try {
			fpsOffSprite = null;
			bitMasks = null;
			mapDots = null;
			tileBuffer = null;
			yesterdaySprite = null;
			modIconsSprite = null;
			prayerIcons = null;
			cache = null;
			if (check == 22993) {
				return;
			}
			mapOffset = -103;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, new StringBuffer("lc.J(").append(check).append(')').toString());
		}
	}

	/**
	 * Uses EntityRegistry.cacheRegistry with the same key layout as getModel and always builds
	 * with animation prepared and lighting flag true.
	 */
	final Model getAnimatedModel(AnimationDefinition loader, byte check, int type, int frame, int swHeight, int neHeight,
			int seHeight, int orientation, int nwHeight) {
		try {
			animatedCount++;
			long key;
			if ((keyIds != null)) {
				key = orientation + ((type << 1664058339) + (rotation << -2112127830));
			} else {
				key = ((rotation << -2077745462) + orientation);
			}
			Model model = ((Model) (EntityRegistry.cacheRegistry.findEntry(-1, key)));
			if (model == null) {
				model = buildModel(true, 0, orientation, true, type);
				if (model == null) {
					return null;
				}
				EntityRegistry.cacheRegistry.releaseEntry(model, key, 0);
			}
			// With check other than 49 the model is still cached, but null is returned.
			if (check != 49) {
				return null;
			}
			// With no animation and no overlay the cached instance itself is returned.
			if (loader == null && !isOverlay) {
				return model;
			}
			// Otherwise the height bending below works on the model returned by copyForAnimation
			// or copyWithOrientation rather than on the cached one.
			if (loader == null) {
				model = model.copyForAnimation(true);
			} else {
				model = loader.copyWithOrientation(frame, model, (byte) -108, orientation);
			}
			if (isOverlay) {
				// Bend the vertices to follow the four corner heights of the tile
				int average = (nwHeight + neHeight + (seHeight + swHeight)) / 4;
				for (int i = 0; ~i < ~(model.vertexCount) == false && i < model.vertexCount; i++) {
					int vertexX = model.verticesX[i];
					int vertexZ = model.verticesZ[i];
					int farHeight = nwHeight - -((-nwHeight + neHeight) * (64 + vertexX) / 128);
					int nearHeight = (vertexX + 64) * (-swHeight + seHeight) / 128 + swHeight;
					int height = (-nearHeight + farHeight) * (vertexZ - -64) / 128 + nearHeight;
					model.verticesY[i] += -average + height;
				}
			}
			return model;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e,
					new StringBuffer("lc.G(").append(loader != null ? "{...}" : "null").append(',').append(check)
					.append(',').append(type).append(',').append(frame).append(',').append(swHeight).append(',')
					.append(neHeight).append(',').append(seHeight).append(',').append(orientation).append(',')
					.append(nwHeight).append(')').toString());
		}
	}

	/**
	 * Scale 128 and zero translation are the defaults buildModel skips; -1 in frameCount and
	 * minimapIcon marks values initFlags resolves later.
	 */
	public LocDefinition() {
		accessFlags = 0;
		recolorable = false;
		ambient = 16;
		idleAnim = Globals.emptyText;
		hasRenderable = false;
		scaleY = 128;
		clickable = false;
		translateZ = 0;
		spriteIndex = -1;
		isOverlay = false;
		isScaled = false;
		recolorIndex = -1;
		minimapRot = -1;
		hasShadow = false;
		isInteractive = true;
		priority = 1;
		isVisible = true;
		headIconGroup = -1;
		animFrame = 0;
		translateX = 0;
		renderMode = 1;
		scaleX = 128;
		isSolid = true;
		turnTo = -1;
		frameCount = -1;
		spriteSlots = new Sprite2[5];
		scaleZ = 128;
		translateY = 0;
		brightness = 0;
	}

	/** Friends-list world text for a friend who is not logged in (world 0). */
	static Sprite2 offlineText = Assets.fromText("@red@Offline", true);

	/** Unread message count from the login reply, shown by the welcome screen (content 662). */
	static int messageCount;

	/**
	 * Welcome-screen contact details line (content 664) while the status is 0; status 1 shows
	 * GameWindow.contactLabel with the date, status 2 MouseRecorder.contactText.
	 */
	static Sprite2 idleStatusText = Assets.fromText("Contact Details Last Set:*6n@gre@Never", true);
}
