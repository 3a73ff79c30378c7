/**
 * One interface component (widget): its layout, text, colours, item slots, sprites, model and the
 * conditions that switch it to its active look. decode fills it from one file of the interfaces
 * archive. The class also holds some unrelated statics of the original, among them the bitwise
 * AND helper.
 */
final class InterfaceComponent {

	/** The tab shown in the side panel (its interface: LoginScreen.pressedKeys). */
	static int currentTab = 3;
	/** Slot of the item being dragged in an item grid. */
	static int dragSlot;
	/** Number of entities in Entity.entityOrder that have an update block. */
	static int entityCount;
	/** Highlight drawn behind the last side tab. */
	static IndexedSprite highlightSprite;
	/** Game frame image, dropped by WidgetCache.clearStatics. */
	static IndexedSprite image;
	/** Name of the selected item, shown in "Use item -> target" menu entries. */
	static Sprite2 label;
	/** Cleared when a music volume change has been handled. */
	static int pendingValue;
	/** Cache index 4; its checksum goes into the login block. */
	static ResourceRequest sharedTable;
	/** Number of entries in Entity.updateQueue. */
	static int updateCount;

	/** 0 container, 2 item grid, 3 rectangle, 4 text, 5 sprite, 6 model, 7 item names, 8 tooltip. */
	int type;
	/** What clicking does (1 ok, 2 spell, 4 and 5 select, 6 continue); updateWidgetText sets it too. */
	int actionType;
	/** Above 0, the component's text or look is filled in by InterfaceScreen.updateWidgetText. */
	int contentType;
	/**
	 * Position is read as signed shorts, so it may be negative; width and height are unsigned.
	 */
	int x;
	int y;
	int width;
	int height;
	/** 0 is opaque; otherwise rectangles are drawn with opacity 256 - alpha. */
	int alpha;
	/** Index of the parent component in the same interface, -1 for a root component. */
	int parentId = -1;
	/** Comparison per condition: 2 less than, 3 greater than, 4 not equal, others equal. */
	int[] types;
	/** The value each condition compares its script result with. */
	int[] thresholds;
	/** Value scripts, run by Entity.computeValue; a value of -1 stands for 65535. */
	int[][] valueScripts;
	/** Height of the scrolled content of a container. */
	int scrollHeight;
	/**
	 * Not read by decode; it starts at 0.
	 */
	int scrollPosition;
	/** A container drawn only while the pointer is over it. */
	boolean hoverOnly;
	/** Item id plus one per slot, 0 for an empty slot. */
	int[] itemIds;
	/**
	 * Amount per slot, the same length as itemIds.
	 */
	int[] slotAmounts;
	/**
	 * Slot spacing: decode reads it unsigned for type 2 and signed for type 7.
	 */
	int paddingX;
	int paddingY;
	/** Offsets of the first 20 slots of an item grid. */
	int[] slotOffsetX;
	int[] slotOffsetY;
	/** Sprite ids drawn in the first 20 slots of an item grid, -1 for none. */
	int[] slotSprites;
	boolean filled;
	boolean centered;
	int fontId;
	boolean shadowed;
	Sprite2 text;
	Sprite2 activeText;
	/**
	 * Colours are read as full 32-bit ints: textColor for types 1, 3, 4 and 7, the other three
	 * only for types 3 and 4.
	 */
	int textColor;
	int activeColor;
	int hoverColor;
	int activeHoverColor;
	/**
	 * -1 means no sprite, and loadSprite returns null for it without setting
	 * ItemDefinition.debugFlag.
	 */
	int spriteId = -1;
	int alternateSpriteId = -1;
	/** 1 model, 2 npc head, 3 local player head, 4 item, 5 local player (drawn by the caller). */
	int modelType;
	/**
	 * -1 means no model; decode stores 65535 as -1.
	 */
	int modelValue = -1;
	int activeModelType;
	int activeModelValue = -1;
	int animationId = -1;
	int activeAnimationId = -1;
	/**
	 * Stays 100 unless a type 6 component reads its own.
	 */
	int zoom = 100;
	/** Pitch, 0 to 2047. */
	int rotationX;
	/** Yaw, 0 to 2047. */
	int rotationY;
	/** Turn per tick: the high 16 bits for rotationX, the signed low 16 bits for rotationY. */
	int rotationSpeed;
	/**
	 * Not read by decode; both start at 0.
	 */
	int animationFrame;
	int animationTimer;
	/** Item grid flags: its items can be dragged to other slots, have their options, can be used. */
	boolean swappable;
	boolean itemActions;
	boolean usable;
	/** The grid's own options for its items (null where none). */
	Sprite2[] itemOptions;
	/**
	 * A spell's verb and name (its menu entries) and what it can be cast on: bit 1 ground
	 * items, 2 NPCs, 4 locs, 8 players, 16 items.
	 */
	Sprite2 spellVerb;
	Sprite2 spellName;
	int targetMask;
	/** The menu text of a button (action types 1, 4, 5 and 6). */
	Sprite2 menuText;

	/**
	 * Reads one component. The header (type, action type, content type, position, size, alpha,
	 * parent, hover target) comes first, then the conditions and value scripts, then the data of
	 * the component's type. A parent or id stored as 65535 means none, -1.
	 */
	final void decode(ByteBuffer buffer) {
		type = buffer.readUnsignedByte(10260);
		actionType = buffer.readUnsignedByte(10260);
		contentType = buffer.readUnsignedShort(true);
		x = buffer.readSignedShort(5689);
		y = buffer.readSignedShort(5689);
		width = buffer.readUnsignedShort(true);
		height = buffer.readUnsignedShort(true);
		alpha = buffer.readUnsignedByte(10260);
		parentId = buffer.readUnsignedShort(true);
		if (parentId == 65535) {
			parentId = -1;
		}
		// The hover target is not used by this client.
		buffer.readUnsignedShort(true);
		// With no conditions, types and thresholds stay null.
		int conditionCount = buffer.readUnsignedByte(10260);
		if (conditionCount > 0) {
			types = new int[conditionCount];
			thresholds = new int[conditionCount];
			for (int i = 0; i < conditionCount; i++) {
				types[i] = buffer.readUnsignedByte(10260);
				thresholds[i] = buffer.readUnsignedShort(true);
			}
		}
		// With no scripts, valueScripts stays null; a script may have length 0.
		int scriptCount = buffer.readUnsignedByte(10260);
		if (scriptCount > 0) {
			valueScripts = new int[scriptCount][];
			for (int i = 0; i < scriptCount; i++) {
				int length = buffer.readUnsignedShort(true);
				valueScripts[i] = new int[length];
				for (int j = 0; j < length; j++) {
					valueScripts[i][j] = buffer.readUnsignedShort(true);
					if (valueScripts[i][j] == 65535) {
						valueScripts[i][j] = -1;
					}
				}
			}
		}
		// The type blocks below are separate tests, not else branches, and their order is the wire
		// order: type 1 reads here at 260, then its font settings, then textColor.
		if (type == 0) {
			scrollHeight = buffer.readUnsignedShort(true);
			hoverOnly = buffer.readUnsignedByte(10260) == 1;
		}
		if (type == 1) {
			// A short and a byte that this client does not keep.
			buffer.readUnsignedShort(true);
			buffer.readUnsignedByte(10260);
		}
		if (type == 2) {
			// One slot per cell: width 4 and height 7 give 28 slots.
			itemIds = new int[width * height];
			slotAmounts = new int[width * height];
			// Four slot flags: swappable, item actions, usable, and replaceable, which this
			// client does not use.
			swappable = buffer.readUnsignedByte(10260) == 1;
			itemActions = buffer.readUnsignedByte(10260) == 1;
			usable = buffer.readUnsignedByte(10260) == 1;
			buffer.readUnsignedByte(10260);
			paddingX = buffer.readUnsignedByte(10260);
			paddingY = buffer.readUnsignedByte(10260);
			// These always hold 20 entries, however many slots the grid has.
			slotOffsetX = new int[20];
			slotOffsetY = new int[20];
			slotSprites = new int[20];
			for (int slot = 0; slot < 20; slot++) {
				if (buffer.readUnsignedByte(10260) == 1) {
					slotOffsetX[slot] = buffer.readSignedShort(5689);
					slotOffsetY[slot] = buffer.readSignedShort(5689);
					slotSprites[slot] = buffer.readInt(true);
				} else {
					// A slot without data gets -1, so getSlotSprite returns null for it.
					slotSprites[slot] = -1;
				}
			}
			itemOptions = new Sprite2[5];
			for (int i = 0; i < 5; i++) {
				itemOptions[i] = buffer.readString(62);
				// An empty option is stored as null, so callers test for null rather than empty
				// text.
				if (itemOptions[i].length((byte) 0) == 0) {
					itemOptions[i] = null;
				}
			}
		}
		if (type == 3) {
			filled = buffer.readUnsignedByte(10260) == 1;
		}
		// Types 1 and 4 share this font block; type 7 reads its own copy later.
		if (type == 4 || type == 1) {
			centered = buffer.readUnsignedByte(10260) == 1;
			fontId = buffer.readUnsignedByte(10260);
			shadowed = buffer.readUnsignedByte(10260) == 1;
		}
		if (type == 4) {
			text = buffer.readString(62);
			activeText = buffer.readString(62);
		}
		if (type == 1 || type == 3 || type == 4) {
			textColor = buffer.readInt(true);
		}
		if (type == 3 || type == 4) {
			activeColor = buffer.readInt(true);
			hoverColor = buffer.readInt(true);
			activeHoverColor = buffer.readInt(true);
		}
		if (type == 5) {
			spriteId = buffer.readInt(true);
			alternateSpriteId = buffer.readInt(true);
		}
		// Both states are fixed to model type 1 here.
		if (type == 6) {
			modelType = 1;
			modelValue = buffer.readUnsignedShort(true);
			if (modelValue == 65535) {
				modelValue = -1;
			}
			activeModelType = 1;
			activeModelValue = buffer.readUnsignedShort(true);
			if (activeModelValue == 65535) {
				activeModelValue = -1;
			}
			animationId = buffer.readUnsignedShort(true);
			if (animationId == 65535) {
				animationId = -1;
			}
			activeAnimationId = buffer.readUnsignedShort(true);
			if (activeAnimationId == 65535) {
				activeAnimationId = -1;
			}
			// Zoom and both rotations are unsigned shorts, stored as read.
			zoom = buffer.readUnsignedShort(true);
			rotationX = buffer.readUnsignedShort(true);
			rotationY = buffer.readUnsignedShort(true);
		}
		if (type == 7) {
			itemIds = new int[width * height];
			slotAmounts = new int[width * height];
			centered = buffer.readUnsignedByte(10260) == 1;
			fontId = buffer.readUnsignedByte(10260);
			shadowed = buffer.readUnsignedByte(10260) == 1;
			textColor = buffer.readInt(true);
			paddingX = buffer.readSignedShort(5689);
			paddingY = buffer.readSignedShort(5689);
			// The inventory flag and the five item options.
			buffer.readUnsignedByte(10260);
			// Read only to keep the buffer in step; the strings are dropped.
			for (int i = 0; i < 5; i++) {
				buffer.readString(62);
			}
		}
		if (type == 8) {
			text = buffer.readString(62);
		}
		// Item grids always read the spell fields, whatever their actionType.
		if (actionType == 2 || type == 2) {
			spellVerb = buffer.readString(62);
			spellName = buffer.readString(62);
			targetMask = buffer.readUnsignedShort(true);
		}
		// An item grid with one of these action types reads both blocks, the spell block first.
		if (actionType == 1 || actionType == 4 || actionType == 5 || actionType == 6) {
			menuText = buffer.readString(62);
		}
	}

	/**
	 * The sprite for the normal or the active state, or null when there is none or it is not
	 * loaded yet; the latter also sets ItemDefinition.debugFlag, which tells the drawer to retry.
	 */
	final Sprite getSprite(byte guard, boolean active) {
		// Cleared first so the flag reflects only this lookup.
		ItemDefinition.debugFlag = false;
		return loadSprite(active ? alternateSpriteId : spriteId);
	}

	/**
	 * The sprite drawn in an item grid slot (only the first 20 slots have one), null like
	 * getSprite.
	 */
	final Sprite getSlotSprite(int slot, byte guard) {
		ItemDefinition.debugFlag = false;
		// An out-of-range slot returns null and leaves the flag clear.
		if (slotSprites == null || slot < 0 || slot >= slotSprites.length) {
			return null;
		}
		return loadSprite(slotSprites[slot]);
	}

	/**
	 * Sprites are group spriteId, file 0, of the sprites archive (cache index 8), kept in
	 * DiskWorker.lruBuffer by id.
	 */
	private static final Sprite loadSprite(int spriteId) {
		if (spriteId == -1) {
			return null;
		}
		// A cached sprite is returned before any archive access.
		Sprite sprite = (Sprite) DiskWorker.lruBuffer.findEntry(-1, (long) spriteId);
		if (sprite != null) {
			return sprite;
		}
		sprite = PacketBuffer.createSprite(0, spriteId, 0, ConnectionState.current);
		// Not loaded yet: the flag is set and nothing is cached, so the next call tries the
		// archive again.
		if (sprite == null) {
			ItemDefinition.debugFlag = true;
			return null;
		}
		DiskWorker.lruBuffer.releaseEntry(sprite, (long) spriteId, 0);
		return sprite;
	}

	/**
	 * The model of the normal or active state, posed at frame of sequence when one is given. A
	 * model that is not loaded yet gives null and sets ItemDefinition.debugFlag. appearance is the
	 * local player's, used for the player head (model type 3). Lit models of types 1 and 2 are
	 * kept in WidgetCache.smallCache under (type << 16) + id; item models are cached by ItemDefinition
	 * itself, and player heads change with the appearance, so neither is kept here.
	 */
	final Model getModel(boolean active, boolean unused, int frame, AnimationDefinition sequence, ArrayPool appearance) {
		ItemDefinition.debugFlag = false;
		int kind = active ? activeModelType : modelType;
		int id = active ? activeModelValue : modelValue;
		// Type 5 is drawn by the caller and 0 means none; both return null with the flag clear.
		if (kind == 0 || kind == 5) {
			return null;
		}
		// Only type 1 tests for -1 here.
		if (kind == 1 && id == -1) {
			return null;
		}
		// Type 2 with id 7 gives key 131079 (2 << 16 is 131072, plus 7).
		long key = (long) ((kind << 16) + id);
		Model model = null;
		if (kind == 1 || kind == 2) {
			model = (Model) WidgetCache.smallCache.findEntry(-1, key);
		}
		if (model == null) {
			if (kind == 1) {
				model = Model.fromArchive(ScreenRenderer.context, id, 0);
			} else if (kind == 2) {
				model = ScreenRenderer.loadItemDefinition(id, 124).getModel(74);
			} else if (kind == 3) {
				// Without an appearance the result is null and the flag stays clear, so no retry
				// is signalled.
				if (appearance == null) {
					return null;
				}
				model = appearance.getHeadModel();
			} else if (kind == 4) {
				// Shown as a stack of 10; pass -42 returns the lit model.
				model = VisibilityMap.loadDefinition(true, id).getAnimatedModel(10, (byte) -42, true);
			}
			if (model == null) {
				ItemDefinition.debugFlag = true;
				return null;
			}
			// The item model comes back lit already, so only the other kinds are lit here.
			if (kind != 4) {
				model.applyLighting(64, 768, -50, -10, -50, true);
			}
			if (kind == 1 || kind == 2) {
				WidgetCache.smallCache.releaseEntry(model, key, 0);
			}
		}
		if (sequence != null) {
			// 86 is outside the range -9..53 for which the call throws.
			model = sequence.copyFacesWithOverlay(86, model, frame);
		}
		return model;
	}

	/** left & right. */
	static final int bitwiseAnd(int left, int right) {
		return left & right;
	}

	/** Reads a Huffman-coded chat text of at most 32767 characters. */
	static final Sprite2 decodeText(int unused, ByteBuffer buffer) {
		return ExceptionWrapper.readBytes(32767, 0, buffer);
	}

	/**
	 * Switches to a new music track after delay ticks without fading the current one out: with no
	 * delay it starts at once, otherwise it is stored as the pending track, as LockHolder.queueTrack
	 * does, with a fade step of 0. Nothing happens without a MIDI player.
	 */
	static final void encodeBlock(int delay, byte[] data, int unused, int trackId, boolean repeat) {
		if (Session.table == null) {
			return;
		}
		// A delay of 0 or less plays the track as Input.a does.
		if (delay <= 0) {
			ClipMixer.sendStream(trackId, repeat, data, 16);
			return;
		}
		// These five statics together form the pending track.
		ClickState.clickCount = delay;
		FriendServerMessages.offsetX = 0;
		SceneObject.rawBytes = data;
		SpriteCanvas.initialized = repeat;
		Frame.pendingTrack = trackId;
	}
}
