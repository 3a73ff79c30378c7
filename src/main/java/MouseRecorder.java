/**
 * Runnable that samples UnderlayDefinition.stateCode and Frame.mouseY into fixed arrays on its own
 * thread. It also holds the static menu tables and the tile and entity update decoders.
 */
final class MouseRecorder implements Runnable {
	static int pendingCount;
	static Sprite2 examineText;
	static Sprite2 contactText;
	static int selectedIndex;
	static Sprite2 publicChatText = Assets.fromText("Public chat", true);
	static Sprite2 suffixText;
	static Sprite2 fullWorldText;
	static int[] menuArgs;
	Object queueLock;
	static int spareInt;
	static int[] menuParam1;
	static Sprite2 backText;
	boolean running = true;
	static Sprite2[] menuLabels;
	static int[] menuParam2;
	static int worldOffset;
	static Sprite menuRenderer;
	static int spareCounter;
	static int[] menuOpcodes;
	int[] queuedTypes;
	static int[] menuParam0;
	static int maxMenuEntries;
	static int runCount;
	static int menuSelected;
	static int[] menuFlags;
	static Sprite2 unknownText;
	static int callCount;
	int queueIndex;
	int[] queuedArgs;
	static int applyCount;
	static int[] menuIds;

	/**
	 * Applies a change to one tile: it removes the existing object of kind opType (0 to 3) at
	 * (plane, tileX, tileY) with its collision flags, then places the new object if layer is at
	 * least 0. Both calls and the EntityRegistry definition lookups share the same scene and
	 * per-plane sceneBuffers.
	 */
	static final void applyTileAction(int extraFlags, int opType, int variant, int tileX, int layer, int tileY, int plane, int slot) {
		try {
			callCount++;
			// Since ~x <= -2 means x >= 1 and ~x >= -103 means x <= 102, only tiles 1 to 102 on
			// both axes are touched. Any tile outside that range skips the scene work entirely.
			if (~tileX <= -2 && ~tileY <= -2 && ~tileX >= -103 && ~tileY >= -103) {
				// While BaseWidget.hidden is set, only the plane equal to
				// InterfaceScreen.lastOpenedId is changed, and the rest return early.
				if (BaseWidget.hidden && InterfaceScreen.lastOpenedId != plane) {
					return;
				}
				int spare = 0;
				int objectId = 0;
				int fallback = -1;
				if (opType == 0) {
					objectId = InterfaceController.scene.getWallObjectId(plane, tileX, tileY);
				}
				if (opType == 1) {
					objectId = InterfaceController.scene.getWallDecorationId(plane, tileX, tileY);
				}
				int spare2 = 0;
				if (~opType == -3) {
					objectId = InterfaceController.scene.getSceneObjectId(plane, tileX, tileY);
				}
				if (opType == 3) {
					objectId = InterfaceController.scene.getGroundDecorationId(plane, tileX, tileY);
				}
				// An id of 0 means the lookup found nothing of that kind, so no removal runs, but
				// the placement below can still happen.
				if (~objectId != -1) {
					// The object's config word holds its shape in the low 5 bits. The shift count
					// 596389222 is masked by Java to its low 5 bits, giving 6, so bits 6 and 7
					// hold the rotation. The defIndex shift likewise acts as >> 14, keeping 15
					// bits.
					int packed = InterfaceController.scene.getObjectConfig(plane, tileX, tileY, objectId);
					int localType = packed & 0x1f;
					int rotation = packed >> 596389222 & 3;
					int defIndex = objectId >> -278438130 & 0x7fff;
					if (~opType == -1) {
						InterfaceController.scene.removeWallObject(plane, tileX, tileY);
						// With the usual variant of 103 (0x67), variant ^ 0x67 is 0, the same
						// argument the ground-decoration case passes directly.
						LocDefinition def = EntityRegistry.getDefinition(defIndex, variant ^ 0x67);
						if (def.isSolid) {
							NpcEntity.sceneBuffers[plane].addWallFlagsSet(localType, rotation, 3042, tileY, def.isInteractive, tileX);
						}
					}
					if (~opType == -2) {
						InterfaceController.scene.removeWallDecoration(plane, tileX, tileY);
					}
					if (~opType == -3) {
						InterfaceController.scene.removeSceneObject(plane, tileX, tileY);
						LocDefinition def = EntityRegistry.getDefinition(defIndex, variant ^ 0x67);
						// A multi-tile object whose footprint (size fields added to its origin)
						// would pass 103 on either axis returns before its flags are cleared. The
						// return also skips the placement and the trailing update.
						if (tileX - -def.renderMode > 103 || tileY - -def.renderMode > 103 || def.priority + tileX > 103 || ~(tileY - -def.priority) < -104) {
							return;
						}
						if (def.isSolid) {
							NpcEntity.sceneBuffers[plane].fillTileRect(def.priority, tileX, rotation, def.renderMode, tileY, def.isInteractive, (byte) 120);
						}
					}
					if (~opType == -4) {
						InterfaceController.scene.removeGroundDecoration(plane, tileX, tileY);
						LocDefinition def = EntityRegistry.getDefinition(defIndex, 0);
						// Ground decorations clear a single tile's flags, and only when the
						// definition is solid and frameCount is exactly 1.
						if (def.isSolid && ~def.frameCount == -2) {
							NpcEntity.sceneBuffers[plane].clearFlagsAt(tileY, (byte) -21, tileX);
						}
					}
				}
				if (layer >= 0) {
					int sceneSlot = plane;
					// Objects go to the next scene level when level 1's tile flag bit 2 is set at
					// this tile, capped so a plane of 3 stays 3. The collision buffer still uses
					// the original plane.
					if (~sceneSlot > -4 && (Map.tileFlags[1][tileX][tileY] & 2) == 2) {
						sceneSlot++;
					}
					TileRenderer.addTileObjects(slot, NpcEntity.sceneBuffers[plane], InterfaceController.scene, -23867, extraFlags, tileX, tileY, sceneSlot, layer, plane);
				}
			}
			// Only the variant 103 ends here; any other value also runs applyEntityUpdate with
			// fixed arguments.
			if (variant == 103) {
				return;
			}
			applyEntityUpdate(59, 47, 98, null);
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "ne.C(" + extraFlags + ',' + opType + ',' + variant + ',' + tileX + ',' + layer + ',' + tileY + ',' + plane + ',' + slot + ')');
		}
	}

	/**
	 * Nulls all menu tables and cached text. With clearDeep false, it first recurses once with
	 * true, which nulls the same fields, so both values end in the same state.
	 */
	public static void clearCachedState(boolean clearDeep) {
		try {
			menuOpcodes = null;
			menuParam0 = null;
			publicChatText = null;
			suffixText = null;
			menuRenderer = null;
			unknownText = null;
			menuArgs = null;
			menuParam1 = null;
			contactText = null;
			fullWorldText = null;
			menuParam2 = null;
			menuIds = null;
			examineText = null;
			backText = null;
			menuFlags = null;
			if (!clearDeep) {
				clearCachedState(true);
			}
			menuLabels = null;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "ne.B(" + clearDeep + ')');
		}
	}

	/**
	 * Decodes one entity's update block from Node.buffer in a fixed order of flag bits: 0x80,
	 * 0x40, 0x10, 8, 0x100, 0x400 and 1. The bits 0x200, 0x20 and 2 follow only when sortKey is
	 * -4. The read order must match the sender's order, or every later field is misread.
	 */
	static final void applyEntityUpdate(int sortKey, int updateFlags, int slot, PlayerEntity player) {
		boolean altPath = client.altPath;
		try {
			applyCount++;
			if ((updateFlags & 0x80) != 0) {
				player.targetIndex = Node.buffer.readUnsignedShort(true);
				// 65535 (~x == -65536) is the "none" marker and becomes -1. The animation,
				// spot-animation and id fields below use the same rule.
				if (~player.targetIndex == -65536) {
					player.targetIndex = -1;
				}
			}
			if ((0x40 & updateFlags) != 0) {
				// The appearance payload is copied into its own buffer and kept in
				// GameLoader.cacheEntries[slot], so the slot's last appearance can be decoded
				// again later.
				int length = Node.buffer.readUnsignedByte((byte) 93);
				byte[] bytes = new byte[length];
				ByteBuffer wrapped = new ByteBuffer(bytes);
				Node.buffer.readBytes(length, bytes, -15867, 0);
				GameLoader.cacheEntries[slot] = wrapped;
				player.decode(wrapped, sortKey ^ 0xfffffbfc);
			}
			if ((updateFlags & 0x10) != 0) {
				player.overheadText = Node.buffer.readString(127);
				// Text whose first byte is 126 has that byte stripped by suffix(true, 1) and is
				// always posted as type 80. Other text is posted only for the local player.
				if (~player.overheadText.unsignedByteAt(sortKey - 40, 0) != -127) {
					if (ComponentContext.localPlayer == player) {
						EntityRegistry.addMessage(86, 2, player.overheadText, player.spriteRef);
						if (altPath) {
							player.overheadText = player.overheadText.suffix(true, 1);
							EntityRegistry.addMessage(80, 2, player.overheadText, player.spriteRef);
						}
					}
				} else {
					player.overheadText = player.overheadText.suffix(true, 1);
					EntityRegistry.addMessage(80, 2, player.overheadText, player.spriteRef);
				}
				player.textEffect = 0;
				player.textColor = 0;
				player.textCycle = 150;
			}
			defBlock: {
				if (~(updateFlags & 8) != -1) {
					int defId = Node.buffer.readUnsignedShort(true);
					int startValue = Node.buffer.readUnsignedByte((byte) 52);
					if (~defId == -65536) {
						defId = -1;
					}
					if (player.anim != defId || defId == -1) {
						// A new animation is ignored when the running one has a larger defaultSize
						// (~a > ~b means a < b). For example, a new size of 2 does not replace a
						// running size of 5.
						if (defId != -1 && player.anim != -1 && ~ExceptionWrapper.getCachedDefinition(-1, defId).defaultSize > ~ExceptionWrapper.getCachedDefinition(-1, player.anim).defaultSize) {
							break defBlock;
						}
						player.anim = defId;
						player.animLoops = 0;
						player.animFrame = 0;
						player.savedStart = player.pathLength;
						player.animDelay = startValue;
						player.animCycle = 0;
						if (!altPath) {
							break defBlock;
						}
					}
					// When the same animation arrives again, lightingMode 1 restarts it from frame
					// 0 with the new delay, and 2 resets only its loop count.
					int drawMode = ExceptionWrapper.getCachedDefinition(-1, defId).lightingMode;
					if (drawMode == 1) {
						player.animFrame = 0;
						player.animDelay = startValue;
						player.animCycle = 0;
						player.animLoops = 0;
					}
					if (drawMode == 2) {
						player.animLoops = 0;
					}
				}
			}
			if (~(updateFlags & 0x100) != -1) {
				player.startX = Node.buffer.readUnsignedByte((byte) 127);
				player.startY = Node.buffer.readByteAlt(0);
				player.destX = Node.buffer.readUnsignedByte((byte) 61);
				player.destY = Node.buffer.readUnsignedByte((byte) 120);
				// Both movement cycles are stored as absolute times by adding worldOffset to the
				// relative values read.
				player.moveStartCycle = Node.buffer.readUnsignedShort(true) - -worldOffset;
				player.moveEndCycle = Node.buffer.readShortAlt((byte) 37) + worldOffset;
				player.faceDirection = Node.buffer.readByteAlt(sortKey ^ -4);
				player.resetPath(0);
			}
			if ((0x400 & updateFlags) != 0) {
				player.spotAnimId = Node.buffer.readShortAlt((byte) 37);
				int packedSpell = Node.buffer.readInt(true);
				// The int splits in two: the shift, masked to 16, gives the height, and the low 16
				// bits give a delay. If the start lies after worldOffset, frame -1 keeps the spot
				// animation from starting yet.
				player.spotAnimHeight = packedSpell >> -543701040;
				player.spotAnimStartCycle = (0xffff & packedSpell) + worldOffset;
				player.spotAnimFrame = 0;
				if (~player.spotAnimStartCycle < ~worldOffset) {
					player.spotAnimFrame = -1;
				}
				player.spotAnimCycle = 0;
				if (player.spotAnimId == 65535) {
					player.spotAnimId = -1;
				}
			}
			if (~(1 & updateFlags) != -1) {
				int packedIcon = Node.buffer.readUnsignedShort(true);
				int actionType = Node.buffer.readUnsignedByte((byte) 80);
				int byteCount = Node.buffer.readUnsignedByte((byte) 106);
				// The buffer position is saved so that the chat payload of byteCount bytes is
				// skipped afterwards even when it is not read, for example when the sender matches
				// a timestamp entry or TextureProvider.muted is nonzero.
				int savedPos = Node.buffer.position;
				spriteBlock: {
					if (player.spriteRef != null) {
						int found = 0;
						long keyHash = player.spriteRef.encodeBase37(37);
						// Only action types up to 1 are checked against
						// AssetQueue.timestamps[0..lastIndex) for the sender's base-37 name hash.
						// A match sets found and suppresses the message.
						if (~actionType >= -2) {
							int idx = 0;
							int firstPass;
							if (altPath) {
								firstPass = 0;
							} else {
								firstPass = 1;
							}
							while (true) {
								if (firstPass != 0) {
									if (idx >= SessionState.lastIndex) {
										break;
									}
									firstPass = 0;
								} else {
									if (keyHash == AssetQueue.timestamps[idx]) {
										found = 1;
										if (!altPath) {
											break;
										}
									}
									idx++;
									firstPass = 1;
								}
							}
						}
						if (found == 0 && TextureProvider.muted == 0) {
							ArrayPool.scratchBuffer.position = 0;
							Node.buffer.readBytes(byteCount, ArrayPool.scratchBuffer.data, -15867, 0);
							ArrayPool.scratchBuffer.position = 0;
							Sprite2 sprite = InterfaceComponent.decodeText(3, ArrayPool.scratchBuffer).toCapitalized(90);
							player.overheadText = sprite.trim(0);
							player.textCycle = 150;
							// packedIcon >> 8 (1940056168 masked to 8) gives the text colour, and
							// its low byte gives the effect.
							player.textColor = packedIcon >> 1940056168;
							player.textEffect = packedIcon & 0xff;
							// Types 2 and 3 post one type-80 message prefixed with hoverText. Type
							// 1 posts only the crown-prefixed type-83 message, and other types
							// post type 88.
							if (actionType == 2 || ~actionType == -4) {
								EntityRegistry.addMessage(80, 1, sprite, TileShading.concatBuffers(sortKey ^ 127, new Sprite2[]{PacketBuffer.hoverText, player.spriteRef}));
								if (!altPath) {
									break spriteBlock;
								}
							}
							if (actionType != 1) {
								EntityRegistry.addMessage(88, 2, sprite, player.spriteRef);
								if (altPath) {
									EntityRegistry.addMessage(83, 1, sprite, TileShading.concatBuffers(-113, new Sprite2[]{Session.textCrown, player.spriteRef}));
								}
							} else {
								EntityRegistry.addMessage(83, 1, sprite, TileShading.concatBuffers(-113, new Sprite2[]{Session.textCrown, player.spriteRef}));
							}
						}
					}
				}
				Node.buffer.position = byteCount + savedPos;
			}
			// Any sortKey other than -4 stops here, so hits, health and facing are read only for
			// -4. For -4, sortKey + 10264 is 10260, the same argument as the first readModByte.
			if (sortKey != -4) {
				return;
			}
			if ((0x200 & updateFlags) != 0) {
				player.addHit(Node.buffer.readModByte(10260), Node.buffer.readModByte(sortKey + 10264), false, worldOffset);
				// Health bars stay visible until 300 past worldOffset.
				player.healthCycle = 300 + worldOffset;
				player.currentHealth = Node.buffer.readByteAlt(0);
				player.maxHealth = Node.buffer.readUnsignedByte((byte) 60);
			}
			if (~(updateFlags & 0x20) != -1) {
				player.addHit(Node.buffer.readOtherByte((byte) -121), Node.buffer.readModByte(sortKey + 10264), false, worldOffset);
				player.healthCycle = 300 + worldOffset;
				player.currentHealth = Node.buffer.readByteAlt(0);
				player.maxHealth = Node.buffer.readByteAlt(0);
			}
			if (~(updateFlags & 2) == -1) {
				return;
			}
			player.faceX = Node.buffer.readUnsignedShort(true);
			player.faceY = Node.buffer.readShortAlt((byte) 37);
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "ne.A(" + sortKey + ',' + updateFlags + ',' + slot + ',' + (player != null ? "{...}" : "null") + ')');
		}
	}

	/**
	 * Samples two values into the paired arrays about every 50 ms until running is false. With
	 * altPath set, a sample is taken before running is first checked.
	 */
	public final void run() {
		boolean altPath = client.altPath;
		try {
			runCount++;
			int loop;
			if (altPath) {
				loop = 1;
			} else {
				loop = 0;
			}
			// Records the current state values (up to 500) while running.
			while (true) {
				if (loop != 0) {
					synchronized (queueLock) {
						// ~queueIndex > -501 means queueIndex < 500, the array length set in the
						// constructor. Once 500 samples are stored, later ones are dropped but the
						// loop keeps sleeping.
						if (~queueIndex > -501) {
							queuedTypes[queueIndex] = UnderlayDefinition.stateCode;
							queuedArgs[queueIndex] = Frame.mouseY;
							queueIndex++;
						}
					}
					DataBlock.sleep((byte) -115, 50L);
					loop = 0;
					continue;
				}
				// running is checked only between samples, so the thread stops after finishing its
				// current sleep.
				if (!running) {
					return;
				}
				loop = 1;
			}
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "ne.run(" + ')');
		}
	}

	public MouseRecorder() {
		queueLock = new Object();
		// Both arrays must stay the same length as the 500 bound in run, since one index writes
		// both.
		queuedTypes = new int[500];
		queueIndex = 0;
		queuedArgs = new int[500];
	}

	static {
		contactText = Assets.fromText("You need to set*6nnew contact details)3", true);
		fullWorldText = Assets.fromText("This world is full)3", true);
		backText = Assets.fromText("backhmid1", true);
		examineText = Assets.fromText("Examine @cya@", true);
		selectedIndex = -1;
		worldOffset = 0;
		unknownText = Assets.fromText("Unknown", true);
		suffixText = Assets.fromText("(Y", true);
		menuSelected = 0;
		// maxMenuEntries must be set before the menu arrays, because all 8 arrays take their
		// length from it.
		maxMenuEntries = 50;
		menuParam0 = new int[maxMenuEntries];
		menuFlags = new int[maxMenuEntries];
		menuArgs = new int[maxMenuEntries];
		menuParam1 = new int[maxMenuEntries];
		menuParam2 = new int[maxMenuEntries];
		menuLabels = new Sprite2[maxMenuEntries];
		menuIds = new int[maxMenuEntries];
		menuOpcodes = new int[maxMenuEntries];
	}

	/** Reset to -1 when the map region shifts (Session.shiftScene). */
	static int activeIndex = -1;

	/** Packed id (root << 16 | child) of the component whose item is being dragged. */
	static int dragWidget;

	/** Spell-on-ground-item entries added (IsaacRandom.renderObjects). */
	static int menuLabelCount;

	/** The world's first game port; a failed login retries on SceneState.sceneMark. */
	static int mode;
}
