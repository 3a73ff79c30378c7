/*
 * Holds one player's appearance and rendering state and builds the model drawn for them each
 * frame. decode reads an appearance block from a ByteBuffer into worn item ids, colour choices,
 * seven animation ids and a name, then hands them to the ArrayPool in loginScreen. buildModel
 * later asks that pool for an animated model before adding a spot animation and an attached model.
 * Static helpers format a number into a label with separators and a size suffix, and paint one
 * tile's wall, object and ground-decoration marks into the map image. reset clears the static
 * sprites and the shared CRC32.
 */
import java.util.zip.CRC32;

final class PlayerEntity extends Entity {
	ArrayPool loginScreen;
	static int nicoord;
	Model mountedModel;
	// Tile bounds (min x, min y, max x, max y) of the loc the player is attached to.
	int tintA;
	int tintB;
	int tintC;
	int scale;
	int attachEndCycle;
	static int lookupCount;
	int iconId = -1;
	Sprite2 spriteRef;
	int yOffset;
	static int lastWorld;
	static int syncCount;
	int attachStartCycle;
	static int loadCount;
	static int checkCount;
	int tileX;
	int zBase;
	static int nextId = 0;
	boolean lowDetail;
	static int resetCount;
	static int renderCount;
	int loginRights;
	static int frameCount;
	int variant;
	int offset;
	int tileZ;
	int posX;
	static int defaultLevel;
	int facing;
	static Sprite2 noclipName;
	int modelId;
	int sceneLevel;
	static CachedFile objectCache;
	static int paintCount;
	/**
	 * One CRC32 shared by every player through this static field; reset drops it.
	 */
	static CRC32 checksum;
	int groupId;
	static SpriteCanvas cacheRef;
	static Sprite2 flashName;

	static {
		lastWorld = -1;
		noclipName = Assets.fromText("::noclip", true);
		defaultLevel = 99;
		checksum = new CRC32();
		flashName = Assets.fromText("flash1:", true);
	}

	public static void reset(int width) {
		try {
			flashName = null;
			checksum = null;
			cacheRef = null;
			objectCache = null;
			noclipName = null;
			if (width == -13223) {
				return;
			}
			paintTile(113, 37, 72, -92, -74, -92);
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "ud.W(" + width + ')');
		}
	}

	/**
	 * True only when an appearance pool exists and check is at least 77.
	 */
	final boolean hasLogin(byte check) {
		try {
			checkCount++;
			if (loginScreen == null) {
				return false;
			} else {
				return check >= 77;
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "ud.E(" + check + ')');
		}
	}

	/**
	 * Does nothing unless LinkedNodeList reports ready and check is -119; then w is stored in
	 * ListCache.hitCount when Messages.muted is set, otherwise sent with
	 * InterfaceController.sendCommand.
	 */
	static final void guardedSet(int w, byte check) {
		try {
			resetCount++;
			if (!LinkedNodeList.isReady(false)) {
				return;
			} else {
				if (check != -119) {
					return;
				}
				if (Messages.muted) {
					ListCache.hitCount = w;
				} else {
					InterfaceController.sendCommand(w, 93);
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "ud.B(" + w + ',' + check + ')');
		}
	}

	/**
	 * Turns value into a label, adds separators, and for long labels prefixes a shortened form;
	 * check must be 0 or the result is null after the formatting work.
	 */
	static final Sprite2 buildSprite(int check, int value) {
		try {
			lookupCount++;
			Sprite2 text = SceneRenderer.loadLabel(value, -86);

			// insert a separator every three digits from the right
			int digitPos = text.length((byte) -96) - 3;
			while (digitPos > 0) {
				text = TileShading.concatBuffers(-94, new Sprite2[]{text.substring(0, (byte) -81, digitPos), SceneState.headerLabel, text.suffix(true, digitPos)});
				digitPos -= 3;
			}

			if (check != 0) {
				return null;
			}

			// Lengths here include the inserted separators. Over 8 characters, the label becomes
			// the leading (length - 8) characters wrapped in the millions prefix and suffix,
			// followed by the full text and suffixText.
			if (text.length((byte) 24) > 8) {
				text = TileShading.concatBuffers(-53, new Sprite2[]{StringTable.millionsPrefix, text.substring(0, (byte) -99, text.length((byte) -122) - 8), Display.millionsSuffix, text, MouseRecorder.suffixText});
				return TileShading.concatBuffers(-92, new Sprite2[]{ResourceRequest.spaceLabel, text});
			}

			// Over 4 characters the same pattern uses the leading (length - 4) characters with the
			// thousands prefix and Session.textKey.
			if (text.length((byte) -111) > 4) {
				text = TileShading.concatBuffers(-39, new Sprite2[]{client.thousandsPrefix, text.substring(0, (byte) -102, -4 + text.length((byte) -100)), Session.textKey, text, MouseRecorder.suffixText});
			}

			// Every returned label starts with spaceLabel.
			return TileShading.concatBuffers(-92, new Sprite2[]{ResourceRequest.spaceLabel, text});
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "ud.D(" + check + ',' + value + ')');
		}
	}

	/**
	 * Paints the marks for tile (x, y1) on plane z into Canvas2.mapImage, a buffer 512 pixels wide
	 * where each tile is a 4 by 4 block: wall outlines or icons first, then scene object icons or
	 * diagonals, then ground decoration icons.
	 */
	static final void paintTile(int y1, int plain, int guard, int shaded, int x, int z) {
		try {
			paintCount++;
			if (guard >= -67) {
				guardedSet(53, (byte) -72);
			}

			int type = InterfaceController.scene.getWallObjectId(z, x, y1);
			if (type != 0) {
				int decor = InterfaceController.scene.getObjectConfig(z, x, y1, type);
				int rotation = (decor & 0xce) >> 6;
				int shape = 0x1f & decor;
				// plain is used for walls with a non-positive id and shaded for positive ids.
				int color = plain;
				if (type > 0) {
					color = shaded;
				}

				int[] dest = Canvas2.mapImage.pixels;
				// 52736 is 103 * 512 and 24624 is 48 * 512 + 48, so the tile maps to column 48 +
				// 4x and row 48 + 4(103 - y1), with y flipped so larger y sits higher; tile (0,
				// 103) lands at offset 24624.
				int offset = 4 * (-(y1 * 512) + 52736) + x * 4 + 24624;
				LocDefinition object = EntityRegistry.getDefinition((type & 0x1fffd728) >> 14, 0);
				if (object.spriteIndex == -1) {
					// Shapes 0 and 2 draw one 4-pixel edge chosen by rotation: 0 left column, 1
					// top row, 2 right column, 3 bottom row.
					if (shape == 0 || shape == 2) {
						if (rotation == 0) {
							dest[offset] = color;
							dest[512 + offset] = color;
							dest[1024 + offset] = color;
							dest[1536 + offset] = color;
						} else if (rotation == 1) {
							dest[offset] = color;
							dest[offset + 1] = color;
							dest[offset + 2] = color;
							dest[offset + 3] = color;
						} else if (rotation == 2) {
							dest[offset + 3] = color;
							dest[offset + 3 + 512] = color;
							dest[offset + 3 + 1024] = color;
							dest[offset + 3 + 1536] = color;
						} else if (rotation == 3) {
							dest[offset + 1536] = color;
							dest[offset + 1536 + 1] = color;
							dest[offset + 1536 + 2] = color;
							dest[offset + 1536 + 3] = color;
						}
					}

					// Shape 3 marks only one corner pixel, going clockwise from top-left as
					// rotation rises.
					if (shape == 3) {
						if (rotation == 0) {
							dest[offset] = color;
						} else if (rotation == 1) {
							dest[offset + 3] = color;
						} else if (rotation == 2) {
							dest[offset + 1536 + 3] = color;
						} else if (rotation == 3) {
							dest[offset + 1536] = color;
						}
					}

					// Shape 2 also draws the edge of the next rotation step, so with the block
					// above it forms an L-shaped corner; rotation 0 gives left plus top.
					if (shape == 2) {
						if (rotation == 3) {
							dest[offset] = color;
							dest[offset + 512] = color;
							dest[offset + 1024] = color;
							dest[offset + 1536] = color;
						} else if (rotation == 0) {
							dest[offset] = color;
							dest[offset + 1] = color;
							dest[offset + 2] = color;
							dest[offset + 3] = color;
						} else if (rotation == 1) {
							dest[offset + 3] = color;
							dest[offset + 3 + 512] = color;
							dest[offset + 3 + 1024] = color;
							dest[offset + 3 + 1536] = color;
						} else if (rotation == 2) {
							dest[offset + 1536] = color;
							dest[offset + 1536 + 1] = color;
							dest[offset + 1536 + 2] = color;
							dest[offset + 1536 + 3] = color;
						}
					}
				} else {
					IndexedSprite sprite = ArrayPool.mapIcons[object.spriteIndex];
					if (sprite != null) {
						// Icons are centred over the object's footprint, renderMode by priority
						// tiles of 4 pixels each, with half the leftover space as the margin.
						int w1 = (object.renderMode * 4 - sprite.width) / 2;
						int h1 = (object.priority * 4 - sprite.height) / 2;
						sprite.drawClipped(w1 + 48 + x * 4, h1 + 48 + (104 - y1 - object.priority) * 4);
					}
				}
			}

			type = InterfaceController.scene.getSceneObjectId(z, x, y1);
			if (type != 0) {
				int decor = InterfaceController.scene.getObjectConfig(z, x, y1, type);
				int rotation = (decor & 0xe0) >> 6;
				int shape = decor & 0x1f;
				LocDefinition object = EntityRegistry.getDefinition((0x1fffe037 & type) >> 14, 0);
				if (object.spriteIndex != -1) {
					IndexedSprite sprite = ArrayPool.mapIcons[object.spriteIndex];
					if (sprite != null) {
						int w2 = (object.renderMode * 4 - sprite.width) / 2;
						int h2 = (object.priority * 4 - sprite.height) / 2;
						sprite.drawClipped(w2 + x * 4 + 48, h2 + 48 + (104 - (y1 + object.priority)) * 4);
					}
				} else if (shape == 9) {
					int[] dest = Canvas2.mapImage.pixels;
					int color = 15658734;
					if (type > 0) {
						color = 15597568;
					}

					int centerOffset = (-(y1 * 512) + 52736) * 4 + 24624 + x * 4;
					// Shape 9 draws a diagonal: rotation 1 or 3 runs from top-left to
					// bottom-right, 0 or 2 from bottom-left to top-right; a positive id picks the
					// second colour.
					if (rotation != 0 && rotation != 2) {
						dest[centerOffset] = color;
						dest[centerOffset + 512 + 1] = color;
						dest[centerOffset + 2 + 1024] = color;
						dest[centerOffset + 3 + 1536] = color;
					} else {
						dest[centerOffset + 1536] = color;
						dest[centerOffset + 1024 + 1] = color;
						dest[centerOffset + 512 + 2] = color;
						dest[centerOffset + 3] = color;
					}
				}
			}

			int decor = InterfaceController.scene.getGroundDecorationId(z, x, y1);
			if (decor != 0) {
				LocDefinition def = EntityRegistry.getDefinition(0x7fff & decor >> 14, 0);
				if (def.spriteIndex != -1) {
					IndexedSprite sprite = ArrayPool.mapIcons[def.spriteIndex];
					if (sprite == null) {
						// A missing icon ends the call, which skips nothing since ground
						// decoration is the last pass.
						return;
					}

					int h3 = (def.priority * 4 - sprite.height) / 2;
					int w3 = (def.renderMode * 4 - sprite.width) / 2;
					sprite.drawClipped(x * 4 + 48 + w3, (104 - y1 - def.priority) * 4 + 48 + h3);
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "ud.AA(" + y1 + ',' + plain + ',' + guard + ',' + shaded + ',' + x + ',' + z + ')');
		}
	}

	/**
	 * Returns null until decode has created the appearance pool, or when the pool yields no model.
	 */
	final Model buildModel(boolean flag) {
		try {
			renderCount++;
			if (loginScreen == null) {
				return null;
			}

			// The primary animation is used only while animDelay is 0; the movement animation is
			// dropped in low detail, or when it equals the standing pose while a primary animation
			// runs.
			AnimationDefinition obj1 = anim == -1 || animDelay != 0 ? null : ExceptionWrapper.getCachedDefinition(-1, anim);
			AnimationDefinition obj2 = movementAnim == -1 || lowDetail || standAnim == movementAnim && obj1 != null ? null : ExceptionWrapper.getCachedDefinition(-1, movementAnim);
			Model model = loginScreen.getAnimatedModel(movementFrame, obj2, animFrame, obj1, 512);
			if (model == null) {
				return null;
			}

			// modelHeight is taken before the spot animation is merged, so it reflects the body
			// alone.
			model.computeBounds();
			modelHeight = model.lastHeight;
			if (!lowDetail && spotAnimId != -1 && spotAnimFrame != -1) {
				Model spotModel = NpcDefinition.loadSprite(64, spotAnimId).buildModel(553, spotAnimFrame);
				if (spotModel != null) {
					Model parts[] = {model, spotModel};
					// The spot model is shifted by -spotAnimHeight on y before merging.
					spotModel.translate(0, -spotAnimHeight, 0);
					model = new Model(parts, 2, true);
				}
			}

			if (!lowDetail && mountedModel != null) {
				// Once the attach window has ended the model is dropped; the window test below
				// uses the same bound, so it is skipped right after clearing.
				if (attachEndCycle <= MouseRecorder.worldOffset) {
					mountedModel = null;
				}

				if (attachStartCycle <= MouseRecorder.worldOffset && attachEndCycle > MouseRecorder.worldOffset) {
					Model attached = mountedModel;
					Model attachedParts[] = {model, attached};
					// The attached model is moved into this player's frame and turned against
					// targetYaw (512 takes three turns, 1024 two, 1536 one) before merging.
					attached.translate(posX - fineX, -zBase + yOffset, tileZ - fineY);

					if (targetYaw == 512) {
						attached.rotate90();
						attached.rotate90();
						attached.rotate90();
					} else if (targetYaw == 1024) {
						attached.rotate90();
						attached.rotate90();
					} else if (targetYaw == 1536) {
						attached.rotate90();
					}

					model = new Model(attachedParts, 2, true);

					// The turns after merging bring each case to four in total, and the
					// translation below negates the one above, so mountedModel is left in its
					// stored pose for later frames.
					if (targetYaw == 512) {
						attached.rotate90();
					} else if (targetYaw == 1024) {
						attached.rotate90();
						attached.rotate90();
					} else if (targetYaw == 1536) {
						attached.rotate90();
						attached.rotate90();
						attached.rotate90();
					}

					attached.translate(fineX - posX, zBase - yOffset, -tileZ + fineY);
				}
			}

			model.flagged = flag;
			return model;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "ud.C(" + flag + ')');
		}
	}

	/**
	 * Reads an appearance block from the start of src; check must be 1024 or it stops after the
	 * first three bytes.
	 */
	final void decode(ByteBuffer src, int check) {
		try {
			loadCount++;
			src.position = 0;
			int mw = -1;
			int t = src.readUnsignedByte(10260);
			iconId = src.readSignedByte(-13);
			int[] wearIds = new int[12];
			modelId = src.readSignedByte(-119);
			groupId = 0;
			if (check != 1024) {
				return;
			}

			for (int j = 0; j < 12; j++) {
				// A zero byte marks an empty slot in one byte; otherwise it is the high byte of a
				// two-byte id. Example: 0x02 then 0x05 gives 517, at least 512, so definition 5 is
				// looked up and a non-zero animationId there becomes groupId, the last such slot
				// winning.
				int k = src.readUnsignedByte(10260);
				if (k == 0) {
					wearIds[j] = 0;
				} else {
					wearIds[j] = src.readUnsignedByte(10260) + (k << 8);
					// 0xFFFF in the first slot means a single short follows into mw and the other
					// eleven slots stay 0.
					if (j == 0 && wearIds[0] == '\uFFFF') {
						mw = src.readUnsignedShort(true);
						break;
					}

					if (wearIds[j] >= 512) {
						int colourId = VisibilityMap.loadDefinition(true, -512 + wearIds[j]).animationId;
						if (colourId != 0) {
							groupId = colourId;
						}
					}
				}
			}

			int[] baseColours = new int[5];
			for (int c = 0; c < 5; c++) {
				// With check 1024, check + 9236 is 10260, the same argument as every other byte
				// read here; an out-of-range colour choice falls back to 0.
				int var = src.readUnsignedByte(check + 9236);
				if (var < 0 || var >= SpotAnimationDefinition.colourPalettes[c].length) {
					var = 0;
				}

				baseColours[c] = var;
			}

			// Seven animation ids follow, each a short where 0xFFFF means none and is stored as
			// -1.
			standAnim = src.readUnsignedShort(true);
			if (standAnim == '\uFFFF') {
				standAnim = -1;
			}

			turnAnim = src.readUnsignedShort(true);
			if (turnAnim == '\uFFFF') {
				turnAnim = -1;
			}

			walkAnim = src.readUnsignedShort(true);
			if (walkAnim == '\uFFFF') {
				walkAnim = -1;
			}

			turnAroundAnim = src.readUnsignedShort(true);
			if (turnAroundAnim == '\uFFFF') {
				turnAroundAnim = -1;
			}

			turnRightAnim = src.readUnsignedShort(true);
			if (turnRightAnim == '\uFFFF') {
				turnRightAnim = -1;
			}

			turnLeftAnim = src.readUnsignedShort(true);
			if (turnLeftAnim == '\uFFFF') {
				turnLeftAnim = -1;
			}

			runAnim = src.readUnsignedShort(true);
			if (runAnim == '\uFFFF') {
				runAnim = -1;
			}

			// The 8-byte name value goes through SceneLoader.encodeBase37 and is title-cased into
			// spriteRef.
			spriteRef = SceneLoader.encodeBase37((byte) -63, src.readLong(-124)).toTitleCase((byte) -97);
			variant = src.readUnsignedByte(10260);
			facing = src.readUnsignedShort(true);
			// The pool is created once and reused on later decodes.
			if (loginScreen == null) {
				loginScreen = new ArrayPool();
			}
			// The design screen edits the local player's own look (its preview is that look).
			if (this == ComponentContext.localPlayer) {
				OptionsHandler.settings = loginScreen;
			}

			loginScreen.setAppearance(-101, wearIds, mw, baseColours, t == 1);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "ud.A(" + (src != null ? "{...}" : "null") + ',' + check + ')');
		}
	}

	/**
	 * Starts with no attach window, no model id and default facing, variant and group.
	 */
	PlayerEntity() {
		attachEndCycle = 0;
		modelId = -1;
		facing = 0;
		lowDetail = false;
		attachStartCycle = 0;
		variant = 0;
		groupId = 0;
	}

	/**
	 * Packed id (root << 16 | child) of the interface component holding the item selected for
	 * "Use"; drawWidgets highlights the item at SceneTile.selectedItemSlot in it.
	 */
	static int selectedItemWidget;

	/** Height of the game canvas (765 x 503); the loading bar is centred in it. */
	static int screenHeight = 503;
}
