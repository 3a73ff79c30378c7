/**
 * A moving actor of the scene: the common part of the player (PlayerEntity) and the NPC
 * (NpcEntity). It holds the fine position (128 units per tile), the queue of tiles still to walk,
 * the facing, the animation state (stand/walk/turn/run ids, the primary animation, the movement
 * animation and the spot animation), the overhead text, the hit splats, the health bar and the
 * forced-movement path written by the update blocks. The subclasses build the model
 * (buildModel), which the scene fetches through getDelegate.
 *
 * The class also holds some shared statics of the original class: the player update list, a few
 * redraw flags and caches, and the player right-click menu builder.
 */
abstract class Entity extends BaseWidget {

	/** Fine x in scene units: tile * 128 + size * 64 for an entity standing on a tile. */
	int fineX;

	/** Fine y in scene units, the second ground axis. */
	int fineY;

	/** Footprint in tiles (1 for players and most NPCs). */
	int size = 1;

	/** Tiles still to walk; index 0 is the newest (the server position), the last is next. */
	int[] pathX = new int[10];

	/** y of the tiles in pathX. */
	int[] pathY = new int[10];

	/** Whether each queued tile is run to rather than walked to. */
	boolean[] pathRun = new boolean[10];

	/** Number of queued tiles in pathX/pathY. */
	int pathLength;

	/** pathLength when the primary animation started; a stalled walk waits for it. */
	int savedStart;

	/** Ticks the walk has been held back, reset when forced movement ends. */
	int stepCounter;

	/** Turn rate in 2048ths of a turn per cycle; 0 means the entity never turns. */
	int turnSpeed = 32;

	/** Current facing, 0..2047. */
	int yaw;

	/** Facing the entity turns toward, 0..2047. */
	int targetYaw;

	/**
	 * Entity faced: an NPC slot below 32768, a player slot + 32768 above, or -1 for none.
	 */
	int targetIndex = -1;

	/** Tile to face (x * 2 + size, absolute), 0 when none is pending. */
	int faceX;

	/** Tile to face (y * 2 + size, absolute), 0 when none is pending. */
	int faceY;

	/** Standing animation. */
	int standAnim = -1;

	/** Animation played while turning on the spot. */
	int turnAnim = -1;

	/** Walking animation. */
	int walkAnim = -1;

	/** Walking backwards (turned half round). */
	int turnAroundAnim = -1;

	/** Walking sideways to the right. */
	int turnRightAnim = -1;

	/** Walking sideways to the left. */
	int turnLeftAnim = -1;

	/** Running animation. */
	int runAnim = -1;

	/** The movement animation now playing (one of the stand/walk/turn/run ids). */
	int movementAnim = -1;

	/** Frame of movementAnim. */
	int movementFrame;

	/** Cycles spent in movementFrame. */
	int movementCycle;

	/** The primary (update-block) animation, -1 for none. */
	int anim = -1;

	/** Frame of anim. */
	int animFrame;

	/** Cycles spent in animFrame. */
	int animCycle;

	/** Cycles left before anim starts; while nonzero the animation is held. */
	int animDelay;

	/** Times anim has looped. */
	int animLoops;

	/** Whether the playing animation stretches its frames (the scene then merges the model). */
	boolean animStretches;

	/** Spot animation (graphic) id, -1 for none. */
	int spotAnimId = -1;

	/** Frame of the spot animation; -1 until it starts. */
	int spotAnimFrame;

	/** Cycles spent in spotAnimFrame. */
	int spotAnimCycle;

	/** Height of the spot animation above the ground. */
	int spotAnimHeight;

	/** Cycle at which the spot animation starts. */
	int spotAnimStartCycle;

	/** Forced movement: start tile x (scene tiles). */
	int startX;

	/** Forced movement: start tile y. */
	int startY;

	/** Forced movement: destination tile x. */
	int destX;

	/** Forced movement: destination tile y. */
	int destY;

	/** Forced movement: cycle at which the move from start to destination begins. */
	int moveStartCycle;

	/** Forced movement: cycle at which the destination is reached. */
	int moveEndCycle;

	/** Forced movement: facing during the move (0..3 for south, west, north, east). */
	int faceDirection;

	/** Text said over the head, null for none. */
	Sprite2 overheadText;

	/** Colour index of the overhead text. */
	int textColor;

	/** Effect index of the overhead text (wave, scroll, slide ...). */
	int textEffect;

	/** Cycles the overhead text remains; it is dropped when this reaches 0. */
	int textCycle = 100;

	/** Damage shown by each of the four hit splats. */
	int[] hitDamages = new int[4];

	/** Splat type (sprite index) of each hit splat. */
	int[] hitTypes = new int[4];

	/** Cycle until which each hit splat shows. */
	int[] hitCycles = new int[4];

	/** Cycle until which the health bar shows. */
	int healthCycle = -1000;

	/** Health shown by the bar. */
	int currentHealth;

	/** Maximum health for the bar. */
	int maxHealth;

	/** Height of the last built model, used to place overhead text and icons. */
	int modelHeight = 200;

	/** Cycle of the last update that mentioned this entity; stale entities are dropped. */
	int lastUpdateCycle;

	/**
	 * Player (and local player) indices that carry an update block this tick, 2047 standing for
	 * the local player.
	 */
	static int[] pendingUpdates = new int[2048];

	/** Random offset of the camera target along y (fine units). */
	static int baseY;

	/** Height subtracted from the ground under the camera target. */
	static int lastMouseX;

	/** Cache cleared by UiAssets.tick. */
	static WidgetCache cache = new WidgetCache(64);

	/** The shared data file of the disk cache (main_file_cache.dat2); null when not opened. */
	static CachedFile cacheFile;

	/** Cache of the GameLoader definitions read by SpotAnimation.loadDefinition. */
	static WidgetCache cacheStore = new WidgetCache(64);

	/** Music track playing now, -1 for none. */
	static int currentTarget = -1;

	/** Chat menu option shown to staff. */
	static Sprite2 examineLabel = Assets.fromText("Report abuse @whi@", true);

	/** Title-screen image released by WidgetCache.clearStatics. */
	static SpriteCanvas image;

	/** The side tabs (buttons and the open tab) must be drawn again. */
	static boolean redrawTabs = false;

	/** Right-click options on other players (slots 0-4), set by the server; null for none. */
	static Sprite2[] playerOptions = new Sprite2[5];

	/** Options in playerOptions that always go below the walk option. */
	static boolean[] playerOptionsLowPriority = new boolean[5];

	/** Label of the total level shown for players in skill areas. */
	static Sprite2 skillLabel = Assets.fromText(" (skill)2", true);

	/** Run energy in percent. */
	static int runEnergy;

	/** Carried weight in kg. */
	static int weight;

	/** Sideways shift of each flame row on the title screen, scrolled up every step. */
	static int[] flameShift = new int[256];

	/** Position of the rune mask under the flames; a new rune is drawn each time it wraps. */
	static int flameMaskOffset;

	/** Fade of the flames to green: counts down from 1024, 0 when red. */
	static int greenFade;

	/** Fade of the flames to blue: counts down from 1024, 0 when red. */
	static int blueFade;

	/** Menu opcodes of the player menu. Attack-style options get 2000 added to drop them. */
	static final int USE_ON_PLAYER = 2;
	static final int SPELL_ON_PLAYER = 6;
	static final int[] PLAYER_OPTION_CODES = {20, 22, 25, 14, 17};

	Entity() {
	}

	/**
	 * Builds this entity's model for the scene; null while the appearance or definition is
	 * missing. The flag is passed through to the subclass.
	 */
	abstract Model buildModel(boolean flag);

	/**
	 * The scene renders entities through their built model.
	 */
	@Override
	Model getDelegate(boolean build) {
		return buildModel(build);
	}

	/**
	 * True once the entity can be drawn: a player needs a decoded appearance (hasLogin), an NPC a
	 * definition (NpcEntity overrides this).
	 */
	boolean isReady(byte check) {
		if (this instanceof PlayerEntity) {
			return ((PlayerEntity) this).hasLogin(check);
		}
		return false;
	}

	/**
	 * Drops the queued walk, as after a teleport or forced movement. The check is not used.
	 */
	final void resetPath(int check) {
		pathLength = 0;
		savedStart = 0;
	}

	/**
	 * Places the entity on tile (x, y). Without reset a tile within 8 of the current one is
	 * queued as a walk step; otherwise (or further away) the path is dropped and the entity
	 * jumps to the tile centre. An animation that stops on movement is ended. The check is not
	 * used.
	 */
	final void setPosition(byte check, boolean reset, int y, int x) {
		if (anim != -1 && ExceptionWrapper.getCachedDefinition(-1, anim).shadingModeB == 1) {
			anim = -1;
		}
		if (!reset) {
			int dx = x - pathX[0];
			int dy = y - pathY[0];
			// The window is measured from pathX[0], the newest queued tile, not from the fine
			// position.
			if (dx >= -8 && dx <= 8 && dy >= -8 && dy <= 8) {
				// The count is capped at 9 so the shift below writes no further than index 9 of
				// the 10-slot arrays. With nine tiles already queued, index 8 is copied over index
				// 9 and the tile that was there is lost.
				if (pathLength < 9) {
					pathLength++;
				}
				for (int i = pathLength; i > 0; i--) {
					pathX[i] = pathX[i - 1];
					pathY[i] = pathY[i - 1];
					pathRun[i] = pathRun[i - 1];
				}
				pathX[0] = x;
				pathY[0] = y;
				pathRun[0] = false;
				return;
			}
		}
		// A jump keeps the tile in pathX[0] as the anchor for later step calls. Example: tile 50
		// with size 1 gives fineX 50 * 128 + 64 = 6464.
		pathLength = 0;
		savedStart = 0;
		stepCounter = 0;
		pathX[0] = x;
		pathY[0] = y;
		fineX = pathX[0] * 128 + size * 64;
		fineY = pathY[0] * 128 + size * 64;
	}

	/**
	 * Queues one step from the newest path tile in a direction 0..7 (0 north-west, 1 north, 2
	 * north-east, 3 west, 4 east, 5 south-west, 6 south, 7 south-east), walked or run. The check
	 * is not used.
	 */
	final void step(int direction, boolean check, boolean run) {
		// Steps start from the newest queued tile, so several steps in one update chain on from
		// each other.
		int x = pathX[0];
		int y = pathY[0];
		if (direction == 0) {
			x--;
			y++;
		}
		if (direction == 1) {
			y++;
		}
		if (direction == 2) {
			x++;
			y++;
		}
		if (direction == 3) {
			x--;
		}
		if (direction == 4) {
			x++;
		}
		if (direction == 5) {
			x--;
			y--;
		}
		if (direction == 6) {
			y--;
		}
		if (direction == 7) {
			x++;
			y--;
		}
		if (anim != -1 && ExceptionWrapper.getCachedDefinition(-1, anim).shadingModeB == 1) {
			anim = -1;
		}
		// This uses the same nine-tile cap and shift as setPosition.
		if (pathLength < 9) {
			pathLength++;
		}
		for (int i = pathLength; i > 0; i--) {
			pathX[i] = pathX[i - 1];
			pathY[i] = pathY[i - 1];
			pathRun[i] = pathRun[i - 1];
		}
		pathX[0] = x;
		pathY[0] = y;
		pathRun[0] = run;
	}

	/**
	 * Shows a hit splat in the first slot that has expired by cycle; it lasts 70 cycles. With all
	 * four slots busy the hit is not shown. The check is not used.
	 */
	final void addHit(int damage, int type, boolean check, int cycle) {
		for (int i = 0; i < 4; i++) {
			// A slot is free once its end cycle has passed. Slots start at 0, so all four are free
			// at first. A hit at cycle 100 shows until cycle 170.
			if (hitCycles[i] <= cycle) {
				hitDamages[i] = damage;
				hitTypes[i] = type;
				hitCycles[i] = cycle + 70;
				return;
			}
		}
	}

	/**
	 * Adds the right-click options for a player standing on tile (tileX, tileY): "Use item with",
	 * the selected spell, or the server-set player options (opcodes USE_ON_PLAYER, SPELL_ON_PLAYER
	 * and PLAYER_OPTION_CODES), each followed by the name and combat (or skill) level; the walk
	 * option then names the player. The local player gets no options. The check is not used.
	 */
	static final void bindEntity(int index, int tileY, PlayerEntity player, int tileX, int check) {
		PlayerEntity local = ComponentContext.localPlayer;
		if (player == local) {
			return;
		}
		// With 400 or more options in the menu, nothing is added and the walk option is not
		// renamed.
		if (UiAssets.optionCount >= 400) {
			return;
		}
		Sprite2 name;
		// When facing is 0, the name shows the variant level with a colour chosen from the local
		// player's variant. Otherwise it shows the skill label and the facing value.
		if (player.facing == 0) {
			name = TileShading.concatBuffers(-92, new Sprite2[] { player.spriteRef, CachedFile.pickBackgroundByLevel(114, player.variant, local.variant), NpcDefinition.xLevelText, SceneRenderer.loadLabel(player.variant, -96), MouseRecorder.suffixText });
		} else {
			name = TileShading.concatBuffers(-92, new Sprite2[] { player.spriteRef, skillLabel, SceneRenderer.loadLabel(player.facing, -96), MouseRecorder.suffixText });
		}
		// Only one group is added: using an item wins over a spell, and a spell wins over the
		// player options.
		if (GroundItem.viewMode == 1) {
			MusicDevice.addMenuEntry(tileY, 4, index, USE_ON_PLAYER, tileX, TileShading.concatBuffers(-92, new Sprite2[] { SceneTile.useVerb, InterfaceComponent.label, PlayerSlot.withLabel, LandscapeLoader.highlightText, name }));
		} else if (Huffman.unusedA == 1) {
			// Bit 8 of the spell's target flags allows players.
			if ((Display.flags & 0x8) == 8) {
				MusicDevice.addMenuEntry(tileY, 4, index, SPELL_ON_PLAYER, tileX, TileShading.concatBuffers(-92, new Sprite2[] { ClipMixer.cachedLabel, LandscapeLoader.highlightText, name }));
			}
		} else {
			for (int slot = 4; slot >= 0; slot--) {
				Sprite2 option = playerOptions[slot];
				// Empty option slots are skipped.
				if (option == null) {
					continue;
				}
				int lowered = 0;
				if (option.equalsIgnoreCase(-16064, Sprite2.attackLabel)) {
					// Attacking a higher level goes below walking; team mates likewise, while
					// members of another team stay on top.
					if (player.variant > local.variant) {
						lowered = 2000;
					}
					// The team test runs after the level test and overrides it. An opponent of
					// higher level in another team stays on top, and a team mate of lower level
					// still goes below walking. A groupId of 0 on either side skips the test.
					if (local.groupId != 0 && player.groupId != 0) {
						if (local.groupId == player.groupId) {
							lowered = 2000;
						} else {
							lowered = 0;
						}
					}
				} else if (playerOptionsLowPriority[slot]) {
					lowered = 2000;
				}
				// Example: an attack option in slot 0 that is lowered gets opcode 20 + 2000 =
				// 2020.
				MusicDevice.addMenuEntry(tileY, 4, index, PLAYER_OPTION_CODES[slot] + lowered, tileX, TileShading.concatBuffers(-92, new Sprite2[] { option, LandscapeLoader.highlightText, name }));
			}
		}
		// The walk option (46) of this tile names the player.
		for (int i = 0; i < UiAssets.optionCount; i++) {
			if (MusicDevice.menuOpcodes[i] == 46) {
				MusicDevice.menuTexts[i] = TileShading.concatBuffers(-92, new Sprite2[] { VisibilityMap.walkHereText, name });
				return;
			}
		}
	}

	/**
	 * Runs value script number index of an interface component and returns its result: -2 when
	 * there is no such script, -1 when it fails. Scripts are opcode lists ending with 0; values
	 * are combined by +, -, / or * (opcodes 15-17 pick the operator for the next value). The
	 * check is not used.
	 */
	static final int computeValue(InterfaceComponent component, int index, byte check) {
		// The -2 result is returned outside the try, so a missing script is never reported as -1.
		if (component.valueScripts == null || index >= component.valueScripts.length) {
			return -2;
		}
		// Any exception is reported as -1: a bad array index, a missing container, or a script
		// without a terminating 0 that runs off its end.
		try {
			int[] script = component.valueScripts[index];
			int result = 0;
			int pos = 0;
			int operator = 0;
			while (true) {
				int opcode = script[pos++];
				int value = 0;
				int nextOperator = 0;
				// A pending operator is dropped when the script ends.
				if (opcode == 0) {
					return result;
				}
				if (opcode == 1) {
					value = SceneRenderer.counts[script[pos++]];
				}
				if (opcode == 2) {
					value = VisibilityMap.slotIds[script[pos++]];
				}
				if (opcode == 3) {
					value = DiskWorker.slotValues[script[pos++]];
				}
				if (opcode == 4) {
					// Total amount of one item held in an item container.
					InterfaceComponent container = ItemDefinition.getComponent(script[pos++], (byte) 0);
					int itemId = script[pos++];
					// Containers hold item id + 1, so item 0 matches slot value 1. An item whose
					// definition is interactable is counted only while Node.isConnected is set.
					if (itemId >= 0 && (!VisibilityMap.loadDefinition(true, itemId).interactable || Node.isConnected)) {
						for (int slot = 0; slot < container.itemIds.length; slot++) {
							if (container.itemIds[slot] == itemId + 1) {
								value += container.slotAmounts[slot];
							}
						}
					}
				}
				if (opcode == 5) {
					value = Messages.indexBuffer[script[pos++]];
				}
				if (opcode == 6) {
					// A slot value of 0 indexes -1 and throws, so the script returns -1.
					value = DiskWorker.levelThresholds[VisibilityMap.slotIds[script[pos++]] - 1];
				}
				if (opcode == 7) {
					// The multiply comes first. Example: 93750 * 100 / 46875 = 200. Values above
					// 21474836 overflow the multiply.
					value = Messages.indexBuffer[script[pos++]] * 100 / 46875;
				}
				if (opcode == 8) {
					value = ComponentContext.localPlayer.variant;
				}
				if (opcode == 9) {
					for (int skill = 0; skill < VisibilityMap.slotIds.length; skill++) {
						value += VisibilityMap.slotIds[skill];
					}
				}
				if (opcode == 10) {
					// 999999999 when the container holds the item at all.
					InterfaceComponent container = ItemDefinition.getComponent(script[pos++], (byte) 0);
					// Here itemId already includes the + 1, so the definition is loaded with
					// itemId - 1.
					int itemId = script[pos++] + 1;
					if (itemId >= 0 && (!VisibilityMap.loadDefinition(true, itemId - 1).interactable || Node.isConnected)) {
						for (int slot = 0; slot < container.itemIds.length; slot++) {
							if (container.itemIds[slot] == itemId) {
								value = 999999999;
								break;
							}
						}
					}
				}
				if (opcode == 11) {
					value = runEnergy;
				}
				if (opcode == 12) {
					value = weight;
				}
				if (opcode == 13) {
					int setting = Messages.indexBuffer[script[pos++]];
					int bit = script[pos++];
					// Example: setting 5 (binary 101) with bit 2 gives 1, and with bit 1 gives 0.
					value = (setting & 1 << bit) == 0 ? 0 : 1;
				}
				if (opcode == 14) {
					value = GameLoader.readPixel(script[pos++], (byte) 17);
				}
				if (opcode == 15) {
					nextOperator = 1;
				}
				if (opcode == 16) {
					nextOperator = 2;
				}
				if (opcode == 17) {
					nextOperator = 3;
				}
				if (opcode == 18) {
					// This is the tile from the fine x (6464 >> 7 = 50) plus
					// LocDefinition.mapOffset.
					value = (ComponentContext.localPlayer.fineX >> 7) + LocDefinition.mapOffset;
				}
				if (opcode == 19) {
					value = (ComponentContext.localPlayer.fineY >> 7) + DataBlock.sumLight;
				}
				if (opcode == 20) {
					value = script[pos++];
				}
				// An operator opcode contributes no value and applies only to the next value;
				// after that, values are added again. Example: script {20, 6, 16, 20, 3, 0} gives
				// 6 / 3 = 2. Opcodes outside 1..20 add 0 and read no operand.
				if (nextOperator == 0) {
					if (operator == 0) {
						result += value;
					}
					if (operator == 1) {
						result -= value;
					}
					// Dividing by 0 leaves the result unchanged. Division truncates toward zero.
					if (operator == 2 && value != 0) {
						result /= value;
					}
					if (operator == 3) {
						result *= value;
					}
					operator = 0;
				} else {
					operator = nextOperator;
				}
			}
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Draws the minimap surface (GameLoader.surface, bound by UnderlayDefinition.tick while the minimap
	 * is drawn) at its place in the frame, (550, 4): after each minimap draw and during a full
	 * redraw. The check is not used.
	 */
	static final void drawOverlay(byte check, java.awt.Graphics g) {
		GameLoader.surface.paintGraphics(g, true, 550, 4);
	}

	/**
	 * Hurries a group of an archive: a prefetch request for (archive, group) that still waits in
	 * Flags.pendingWriteQueue (found by key in AnimationDefinition.modelCache) is moved to the head of the
	 * queue, so it is sent next. A group that is not waiting is left alone. The check is not used.
	 */
	static final void notifyChange(int archive, int group, int check) {
		// Example: archive 2, group 5 gives key (2 << 16) + 5 = 131077. Groups from 65536 up would
		// overlap the next archive's keys.
		long key = ((long) archive << 16) + group;
		TileRenderer request = (TileRenderer) AnimationDefinition.modelCache.get(key, 72);
		if (request != null) {
			Flags.pendingWriteQueue.insertBefore(0, request);
		}
	}

	/**
	 * One step of the title-screen flames. The flame field (Map.mapLayer, 128 x 256) gets new
	 * heat at the bottom and random sparks, is blurred into ArrayPool.scratchInts and moved up one
	 * row while the scrolling rune mask (FriendServerMessages.lookupTable, rebuilt by
	 * SpriteCanvas.renderFlame) cools it. Then both flame surfaces are restored from their saved
	 * backgrounds and the field is blended onto them through the current palette, which now and
	 * then fades from red to green or blue and back. The check is not used.
	 */
	static final void flushOverlays(byte check) {
		int rows = 256;
		int[] field = Map.mapLayer;
		int[] blurred = ArrayPool.scratchInts;
		int[] mask = FriendServerMessages.lookupTable;
		for (int x = 10; x < 117; x++) {
			if ((int) (Math.random() * 100.0) < 50) {
				// Subtraction binds tighter than the shift, so this is row 254 (254 << 7). About
				// half the columns from 10 to 116 are seeded with full heat.
				field[x + (rows - 2 << 7)] = 255;
			}
		}
		// 100 sparks of heat 192 land in the lower half of the field, rows 128 to 255, columns 2
		// to 125.
		for (int i = 0; i < 100; i++) {
			int x = (int) (Math.random() * 124.0) + 2;
			int y = (int) (Math.random() * 128.0) + 128;
			field[x + (y << 7)] = 192;
		}
		// Border rows and columns are skipped, so the four neighbours of each cell are always
		// inside the field.
		for (int y = 1; y < rows - 1; y++) {
			for (int x = 1; x < 127; x++) {
				int idx = x + (y << 7);
				blurred[idx] = (field[idx - 1] + field[idx + 1] + field[idx - 128] + field[idx + 128]) / 4;
			}
		}
		// The mask scrolls one 128-wide row per step. Indexing with & mask.length - 1 needs a mask
		// length that is a power of two. Each wrap draws one of 12 random runes, so iconSprites
		// needs at least 12 entries.
		flameMaskOffset += 128;
		if (flameMaskOffset > mask.length) {
			flameMaskOffset -= mask.length;
			SpriteCanvas.renderFlame(EntityList.iconSprites[(int) (Math.random() * 12.0)], 118);
			mask = FriendServerMessages.lookupTable;
		}
		for (int y = 1; y < rows - 1; y++) {
			for (int x = 1; x < 127; x++) {
				int idx = x + (y << 7);
				// Reading the blurred cell one row below moves the flames up one row. The mask
				// takes off a fifth of its value, and heat never drops below 0.
				int heat = blurred[idx + 128] - mask[idx + flameMaskOffset & mask.length - 1] / 5;
				if (heat < 0) {
					heat = 0;
				}
				field[idx] = heat;
			}
		}
		// The shift scrolls up with the flames. The three sines give a new bottom value within -32
		// to 32.
		System.arraycopy(flameShift, 1, flameShift, 0, rows - 1);
		flameShift[rows - 1] = (int) (Math.sin((double) MouseRecorder.worldOffset / 14.0) * 16.0 + Math.sin((double) MouseRecorder.worldOffset / 48.0) * 8.0 + Math.sin((double) MouseRecorder.worldOffset / 80.0) * 8.0);
		// Each fade lasts 1024 / 4 = 256 steps. A new fade starts only when neither is running,
		// with a 1 in 2000 chance each for green and blue.
		if (greenFade > 0) {
			greenFade -= 4;
		}
		if (blueFade > 0) {
			blueFade -= 4;
		}
		if (greenFade == 0 && blueFade == 0) {
			int roll = (int) (Math.random() * 2000.0);
			if (roll == 0) {
				greenFade = 1024;
			}
			if (roll == 1) {
				blueFade = 1024;
			}
		}

		int[] palette = DiskRequest.lookup256;
		int[] red = SpotAnimationDefinition.cachedInts;
		if (greenFade > 0) {
			fadePalette(palette, red, PacketBuffer.greenPalette, greenFade);
		} else if (blueFade > 0) {
			fadePalette(palette, red, ArrayPool.bluePalette, blueFade);
		} else {
			System.arraycopy(red, 0, palette, 0, 256);
		}

		// Left surface: the flames lean right with the shift, starting 22 pixels in.
		int[] dest = PlayerEntity.cacheRef.pixelData;
		// The background is restored every step because blending changes the pixels in place. Each
		// row advances dst by 128, so 33920 ints are 265 rows, and dst 1152 = 9 * 128 starts the
		// flames on row 9.
		System.arraycopy(LoadingScreen.packetBuffer.pixels, 0, dest, 0, 33920);
		int src = 0;
		int dst = 1152;
		for (int y = 1; y < rows - 1; y++) {
			// The shift is full near the top and shrinks to 0 at the bottom. Example: a shift of
			// 32 gives 31 at y 1 and 16 at y 128.
			int shift = flameShift[y] * (rows - y) / rows;
			int start = 22 + shift;
			if (start < 0) {
				start = 0;
			}
			src += start;
			for (int x = start; x < 128; x++) {
				int heat = field[src++];
				// Cold cells leave the background untouched. Heat (0..255) is both the palette
				// index and the blend amount.
				if (heat != 0) {
					dest[dst] = blend(palette[heat], dest[dst], heat);
				}
				dst++;
			}
			dst += start;
		}

		// Right surface: mirrored, 103 pixels wide minus the shift.
		dest = ByteBuffer.bufferRef.pixelData;
		System.arraycopy(MouseRecorder.menuRenderer.pixels, 0, dest, 0, 33920);
		src = 0;
		// 1176 = 9 * 128 + 24 places the right flames 24 columns into row 9.
		dst = 1176;
		for (int y = 1; y < rows - 1; y++) {
			int shift = flameShift[y] * (rows - y) / rows;
			int width = 103 - shift;
			dst += shift;
			for (int x = 0; x < width; x++) {
				int heat = field[src++];
				if (heat != 0) {
					dest[dst] = blend(palette[heat], dest[dst], heat);
				}
				dst++;
			}
			src += 128 - width;
			dst += 128 - width - shift;
		}
	}

	/**
	 * Fills palette for a fade timer counting down from 1024: red to target over the first 256,
	 * target held, then back to red over the last 256.
	 */
	private static void fadePalette(int[] palette, int[] red, int[] target, int fade) {
		for (int i = 0; i < 256; i++) {
			// A fade of 1024 down to 769 mixes in 0 to 255 parts of target. Example: fade 900
			// gives 124/256 target. A fade of 256 down to 1 mixes red back in the same way. The
			// caller never passes 0.
			if (fade > 768) {
				palette[i] = blend(target[i], red[i], 1024 - fade);
			} else if (fade > 256) {
				palette[i] = target[i];
			} else {
				palette[i] = blend(red[i], target[i], 256 - fade);
			}
		}
	}

	/**
	 * Mixes two 0xRRGGBB colours: amount (0..256) of a, the rest of b.
	 */
	private static int blend(int a, int b, int amount) {
		// Red and blue are weighted in one multiply and green in another. An amount of at most 256
		// keeps each product inside its own channel's byte pair before the mask and the shift by
		// 8.
		int rest = 256 - amount;
		return ((a & 0xff00ff) * amount + (b & 0xff00ff) * rest & 0xff00ff00) + ((a & 0xff00) * amount + (b & 0xff00) * rest & 0xff0000) >> 8;
	}
}
