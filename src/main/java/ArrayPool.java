/**
 * A player's appearance: the twelve worn slots (kit ids + 256, item ids + 512, 0 for empty), the
 * five body colours, the gender and an optional NPC the player is shown as. PlayerEntity.decode
 * sets it and buildModel asks it for the posed model: the parts are merged, recoloured and lit
 * once per look and kept in a shared cache, then the current animation frames are applied to a
 * copy.
 *
 * The class also holds some shared statics of the original class: the medium byte array pool,
 * the projected screen y, the blue flame palette and a few sprites and texts.
 */
final class ArrayPool {

	/** Worn slot ids: 256 + kit id, 512 + item id, or 0 for nothing. */
	private int[] wearIds;

	/** Body colour index of each of the five recolourable parts. */
	private int[] colours;

	/** Whether the female models of items are used (the gender the design screen shows). */
	boolean enabled;

	/** NPC the player is shown as, or -1. */
	private int npcId;

	/** Cache key of the current look (slots, colours and gender). */
	private long modelKey;

	/** Key of the last model built for this player; shown while a new look still loads. */
	private long lastModelKey = -1L;

	/** Lit models of looks, keyed by modelKey (plus the animation's shield and weapon). */
	private static WidgetCache models = new WidgetCache(260);

	/** Screen y of the last projected entity point, -1 when off screen (x is GroundItem.posX). */
	static int posY = -1;

	/** Plane of the region loaded last. */
	static int plane;

	/** Pooled 5000-byte arrays (InterfaceController.acquireBuffer). */
	static byte[][] mediumBuffers = new byte[250][];

	/** Chat payload buffer of the player update. */
	static ByteBuffer scratchBuffer = new ByteBuffer(new byte[5000]);

	/** Flame palette of the title screen: blue, magenta, pink, then white. */
	static int[] bluePalette;

	/** Scratch grid of the title-screen flames (128 x 256). */
	static int[] scratchInts;

	/** Map function icons of the minimap, by icon index. */
	static IndexedSprite[] mapIcons;

	/** Highlight of side tab 6. */
	static Sprite highlightSprite;

	/** Put between a ground item option and the item name. */
	static Sprite2 itemLabel = Assets.fromText(" @lre@", true);

	/** Tile selection last shown by SpriteCanvas.updateSelection. */
	static int activeId;

	/** Counter of ground-item menu builds. */
	static int usage;

	/**
	 * Starts with no NPC form; wearIds and colours stay null until setAppearance, which the model
	 * methods rely on.
	 */
	ArrayPool() {
		npcId = -1;
	}

	/**
	 * Sets the look: worn slots, the NPC to show as (-1 for none), the body colours and the
	 * gender. A look that differs from the previous one drops the previous model from the cache.
	 * The check is not used.
	 */
	final void setAppearance(int check, int[] wearIds, int npcId, int[] colours, boolean female) {
		this.wearIds = wearIds;
		this.colours = colours;
		this.enabled = female;
		this.npcId = npcId;
		long previous = modelKey;
		modelKey = 0L;
		// Each slot takes 4 bits; colours and gender then add 16 more, so slot 11 ends at bit 16
		// and slot 0 at bit 60.
		for (int slot = 0; slot < 12; slot++) {
			modelKey <<= 4;
			if (wearIds[slot] >= 256) {
				modelKey += wearIds[slot] - 256;
			}
		}
		// Adds the higher bits of the first two slots at the low end: slot 0 holding 276 (kit 20)
		// adds 20 >> 4 = 1.
		if (wearIds[0] >= 256) {
			modelKey += wearIds[0] - 256 >> 4;
		}
		if (wearIds[1] >= 256) {
			modelKey += wearIds[1] - 256 >> 8;
		}
		// Three bits per colour index, shifted in after the slots.
		for (int part = 0; part < 5; part++) {
			modelKey <<= 3;
			modelKey += colours[part];
		}
		modelKey <<= 1;
		modelKey += female ? 1 : 0;
		// A previous key of 0 means no look yet, so the first call evicts nothing; an unchanged
		// look keeps its cached model.
		if (previous != 0L && previous != modelKey) {
			models.evictEntry(previous, 0);
		}
	}

	/**
	 * The model posed for the primary animation at primaryFrame and the movement animation at
	 * secondaryFrame (either may be null). A primary animation that holds a shield or weapon
	 * shows it in place of the worn one. While parts are still loading, the last complete model
	 * is used, or null when there is none. The check is not used.
	 */
	final Model getAnimatedModel(int secondaryFrame, AnimationDefinition secondary, int primaryFrame, AnimationDefinition primary, int check) {
		// An NPC form ignores worn slots, colours and gender.
		if (npcId != -1) {
			return ScreenRenderer.loadItemDefinition(npcId, 124).buildModel(primary, primaryFrame, secondaryFrame, true, secondary);
		}
		long key = modelKey;
		int[] slots = wearIds;
		// A primary animation with ambientLevel or shadowLevel at 0 or above replaces slot 5 or
		// slot 3 in a copy, so wearIds itself is left unchanged.
		if (primary != null && (primary.ambientLevel >= 0 || primary.shadowLevel >= 0)) {
			slots = new int[12];
			System.arraycopy(wearIds, 0, slots, 0, 12);
			if (primary.ambientLevel >= 0) {
				// Slot 5's id sits at bit 40 and slot 3's at bit 48, so adding the difference
				// there gives the key of the replaced slot; worn 600 and animation 700 add 100 <<
				// 40.
				key += (long) (primary.ambientLevel - wearIds[5]) << 40;
				slots[5] = primary.ambientLevel;
			}
			if (primary.shadowLevel >= 0) {
				key += (long) (primary.shadowLevel - wearIds[3]) << 48;
				slots[3] = primary.shadowLevel;
			}
		}
		Model model = (Model) models.findEntry(-1, key);
		if (model == null) {
			boolean loading = false;
			for (int slot = 0; slot < 12; slot++) {
				int id = slots[slot];
				if (id >= 256 && id < 512 && !loadKit(id - 256).loadAnim(19232)) {
					loading = true;
				}
				if (id >= 512 && !VisibilityMap.loadDefinition(true, id - 512).isAvailable(100, enabled)) {
					loading = true;
				}
			}
			// Until every part is ready, the last fully built model stands in, still posed by the
			// current frames; null when none was built or it left the cache.
			if (loading) {
				if (lastModelKey != -1L) {
					model = (Model) models.findEntry(-1, lastModelKey);
				}
				if (model == null) {
					return null;
				}
			}
			if (model == null) {
				Model[] parts = new Model[12];
				int count = 0;
				for (int slot = 0; slot < 12; slot++) {
					int id = slots[slot];
					if (id >= 256 && id < 512) {
						Model part = loadKit(id - 256).buildExtraModel(0);
						if (part != null) {
							parts[count++] = part;
						}
					}
					if (id >= 512) {
						Model part = VisibilityMap.loadDefinition(true, id - 512).getModelOrNull((byte) 54, enabled);
						if (part != null) {
							parts[count++] = part;
						}
					}
				}
				model = new Model(parts, count);
				// Colour index 0 keeps the model's own colour; otherwise palette[0] is replaced by
				// the picked entry.
				for (int part = 0; part < 5; part++) {
					if (colours[part] != 0) {
						int[] palette = SpotAnimationDefinition.colourPalettes[part];
						model.recolor(palette[0], palette[colours[part]]);
					}
				}
				model.prepareAnimation();
				model.applyLighting(64, 850, -30, -50, -30, true);
				models.releaseEntry(model, key, 0);
				// Only a complete build becomes the fallback for later loading looks.
				lastModelKey = key;
			}
		}
		if (primary == null && secondary == null) {
			return model;
		}
		if (primary != null && secondary != null) {
			return primary.copyFacesWithTexture(secondaryFrame, secondary, model, 16711680, primaryFrame);
		}
		if (primary != null) {
			return primary.copyFaces(model, primaryFrame, (byte) -126);
		}
		return secondary.copyFaces(model, secondaryFrame, (byte) -126);
	}

	/**
	 * The chat-head model of this look: the head parts of the worn kits and items, recoloured,
	 * or the NPC's head when the player is shown as one. Null while a part is still loading.
	 */
	final Model getHeadModel() {
		if (npcId != -1) {
			return ScreenRenderer.loadItemDefinition(npcId, 124).getModel(74);
		}
		boolean loading = false;
		for (int slot = 0; slot < 12; slot++) {
			int id = wearIds[slot];
			if (id >= 256 && id < 512 && !loadKit(id - 256).allModelsLoaded(-51)) {
				loading = true;
			}
			if (id >= 512 && !VisibilityMap.loadDefinition(true, id - 512).isHeadAvailable(enabled, -25)) {
				loading = true;
			}
		}
		// No fallback and no caching here: any part still loading gives null, and the head is
		// rebuilt on every call.
		if (loading) {
			return null;
		}
		Model[] parts = new Model[12];
		int count = 0;
		for (int slot = 0; slot < 12; slot++) {
			int id = wearIds[slot];
			if (id >= 256 && id < 512) {
				Model part = loadKit(id - 256).buildModel(100);
				if (part != null) {
					parts[count++] = part;
				}
			}
			if (id >= 512) {
				Model part = VisibilityMap.loadDefinition(true, id - 512).getHeadModel(-11173, enabled);
				if (part != null) {
					parts[count++] = part;
				}
			}
		}
		Model model = new Model(parts, count);
		for (int part = 0; part < 5; part++) {
			if (colours[part] != 0) {
				int[] palette = SpotAnimationDefinition.colourPalettes[part];
				model.recolor(palette[0], palette[colours[part]]);
			}
		}
		return model;
	}

	/** Worn slot of each of the seven body parts: hair, jaw, torso, arms, hands, legs, feet. */
	private static final int[] BODY_SLOTS = {8, 11, 4, 6, 9, 7, 10};

	/**
	 * Steps the kit of a body part on the design screen to the next (forward) or previous kit
	 * that belongs to that part for the current gender and may be chosen. The check is not used.
	 */
	final void toggleOption(int part, byte check, boolean forward) {
		// A body slot with no kit (below 256) cannot be stepped.
		int kit = wearIds[BODY_SLOTS[part]] - 256;
		if (kit < 0) {
			return;
		}
		int count = IsaacRandom.configArchive.getStatus(0, 3);
		VisibilityMap def;
		// Needs a kit for this part and gender with hasData false; otherwise the loop keeps going.
		do {
			// Wraps both ways: with 40 kits, stepping back from kit 0 gives (0 + 39) % 40 = 39.
			kit = forward ? (kit + 1) % count : (kit + count - 1) % count;
			def = loadKit(kit);
		} while (def.hasData || def.dataVersion != part + (enabled ? 7 : 0));
		wearIds[BODY_SLOTS[part]] = 256 + kit;
		setAppearance(0, wearIds, npcId, colours, enabled);
	}

	/**
	 * Steps the colour of one of the five recolourable parts through its palette. The check is
	 * not used.
	 */
	final void setOption(int check, boolean forward, int part) {
		int count = SpotAnimationDefinition.colourPalettes[part].length;
		// Wraps in the palette: with 8 entries, back from 0 gives 7.
		colours[part] = forward ? (colours[part] + 1) % count : (colours[part] + count - 1) % count;
		setAppearance(0, wearIds, npcId, colours, enabled);
	}

	/**
	 * Picks the gender on the design screen; a change gives every body part the first kit of that
	 * part for the new gender. The check is not used.
	 */
	final void setAll(byte check, boolean female) {
		if (enabled == female) {
			return;
		}
		int count = IsaacRandom.configArchive.getStatus(0, 3);
		// A part with no matching kit keeps its current kit.
		for (int part = 0; part < 7; part++) {
			for (int kit = 0; kit < count; kit++) {
				VisibilityMap def = loadKit(kit);
				if (!def.hasData && def.dataVersion == part + (female ? 7 : 0)) {
					wearIds[BODY_SLOTS[part]] = 256 + kit;
					break;
				}
			}
		}
		// Passing the new gender here sets enabled and rebuilds the key.
		setAppearance(0, wearIds, npcId, colours, female);
	}

	/**
	 * Writes the designed look into the accept packet: the gender, the kit of each of the seven
	 * body parts (-1 for none) and the five colours. The check is not used.
	 */
	final void sendPacket(int check, PacketBuffer out) {
		// Fixed order of 13 bytes: gender, seven kits, five colours.
		out.writeByte(0, enabled ? 1 : 0);
		for (int part = 0; part < 7; part++) {
			int id = wearIds[BODY_SLOTS[part]];
			out.writeByte(0, id >= 256 ? id - 256 : -1);
		}
		for (int part = 0; part < 5; part++) {
			out.writeByte(0, colours[part]);
		}
	}

	/** Identity kit definitions (body parts), by kit id. */
	private static WidgetCache kits = new WidgetCache(64);

	/**
	 * The identity kit definition id, read from group 3 of the config archive and cached.
	 */
	private static VisibilityMap loadKit(int id) {
		// A missing file still yields an empty definition that is cached, so the lookup is not
		// retried.
		VisibilityMap kit = (VisibilityMap) kits.findEntry(-1, (long) id);
		if (kit != null) {
			return kit;
		}
		byte[] data = IsaacRandom.configArchive.getFile(id, 3, 127);
		kit = new VisibilityMap();
		if (data != null) {
			kit.readUpdate(false, new ByteBuffer(data));
		}
		kits.releaseEntry(kit, (long) id, 0);
		return kit;
	}

	/**
	 * Projects the point height units above the ground under entity to the screen: the result
	 * is left in GroundItem.posX and posY, both -1 when the point is off the scene or behind the
	 * camera. The check is not used.
	 */
	static final void projectEntity(byte check, int height, Entity entity) {
		PlainTile.updateMinimapTarget(entity.fineY, entity.fineX, 119, height);
		// The projection arrives through GroundItem.minimapX and Map.minimapY and is copied out
		// here.
		GroundItem.posX = GroundItem.minimapX;
		posY = Map.minimapY;
	}
}
