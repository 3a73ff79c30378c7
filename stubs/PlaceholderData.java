/**
 * Stand-in for the game's data in its cache: placeholder records built in code, one of a kind
 * unless the client needs more, in the forms the client's decoders read. Index 0 holds the config
 * groups (the group ids the loaders read), index 2 one box model that every loc, NPC, item and
 * kit uses, indexes 3 and 4 one animation frame and its skeleton, index 5 the flat map squares
 * around the start tile (Protocol.START_X/START_Y) with one small roofed area, index 6 two music
 * tracks and index 11 one jingle of a few notes each, and index 9 one sound effect, a short tone.
 */
final class PlaceholderData {

	/** The config groups (the group argument of each loader's getFile). */
	private static final int UNDERLAYS = 1;
	private static final int KITS = 3;
	private static final int OVERLAYS = 4;
	private static final int LOCS = 6;
	private static final int NPCS = 9;
	private static final int ITEMS = 10;
	private static final int SEQUENCES = 12;
	private static final int SPOT_ANIMS = 13;
	private static final int VARBITS = 14;
	private static final int VARPS = 16;

	/** The only model, animation sequence and texture: id 0 each. */
	private static final int BOX = 0;
	private static final int SEQUENCE = 0;
	/** HSL colour of the box, one colour; RGB colours of the floor. */
	private static final int BOX_COLOUR = 0x2a40;
	/** HSL colour the NPCs recolour the box to, so that they stand apart from players. */
	private static final int NPC_COLOUR = 0x03c0;
	private static final int UNDERLAY_COLOUR = 0x4a6030;
	private static final int OVERLAY_COLOUR = 0x6a6a6a;

	/** Centre of the start square's roofed area of 3 x 3 tiles, local to its square, west of the start tile. */
	private static final int ROOF_X = (Protocol.START_X & 63) - 4;
	private static final int ROOF_Y = Protocol.START_Y & 63;

	/** Item names: the item search finds some of them for a text and not the others. */
	static final String[] ITEM_NAMES = { "Cup", "Bowl", "Stone", "Stick", "Cloth" };

	static void build(PlaceholderCache cache) {
		config(cache);
		cache.put(Protocol.MODEL_INDEX, BOX, box());
		// Frame set 0, frame 0: skeleton 0, one slot, no change; skeleton 0: one origin slot of
		// label 0 (AnimationFrames).
		cache.put(Protocol.FRAME_INDEX, 0, new PlaceholderCache.Bytes().s(0).b(1, 0).get());
		cache.put(Protocol.SKELETON_INDEX, 0, new PlaceholderCache.Bytes().b(1, 0, 1, 0).get());
		maps(cache);
		cache.putNamed(6, "scape main", notes(60, 64, 67));
		cache.putNamed(6, "scape calm", notes(57, 60, 64));
		cache.putNamed(Protocol.JINGLE_INDEX, "jingle", notes(72, 76, 79));
		cache.put(Protocol.SOUND_INDEX, 0, tone());
	}

	/**
	 * A packed track (MidiTrackDecoder.encode) of one track on channel 0: each note on, a beat
	 * later its note off, then the end. The streams: the statuses (0 note on, 1 note off, 7 end),
	 * the delta times, then the note numbers as deltas, the note-on and the note-off
	 * velocities as deltas; last the track count and 96 ticks a beat.
	 */
	private static byte[] notes(int... keys) {
		PlaceholderCache.Bytes statuses = new PlaceholderCache.Bytes();
		PlaceholderCache.Bytes deltas = new PlaceholderCache.Bytes();
		PlaceholderCache.Bytes keyDeltas = new PlaceholderCache.Bytes();
		int last = 0;
		for (int key : keys) {
			statuses.b(0, 1);
			deltas.b(0, 96);
			keyDeltas.b(key - last, 0);
			last = key;
		}
		PlaceholderCache.Bytes onVelocities = new PlaceholderCache.Bytes().b(100);
		PlaceholderCache.Bytes offVelocities = new PlaceholderCache.Bytes().b(64);
		for (int i = 1; i < keys.length; i++) {
			onVelocities.b(0);
			offVelocities.b(0);
		}
		return statuses.b(7).bytes(deltas.b(0).get()).bytes(keyDeltas.get()).bytes(onVelocities.get())
				.bytes(offVelocities.get()).b(1).s(96).get();
	}

	/**
	 * A sound effect (SoundEffect, SoundTone) of one tone: a 440 Hz sine at full volume for
	 * 300 ms (its frequency and volume envelopes: form, start, end and two segments each), one
	 * harmonic at level 100, no echo and no filter; nine empty tones; the loop region (start
	 * and end, ms) is the whole tone, so that a sound played more than once repeats.
	 */
	private static byte[] tone() {
		return new PlaceholderCache.Bytes().b(2).i(440, 440).b(2).s(0, 0, 65535, 0)
				.b(0).i(0, 0).b(2).s(0, 65535, 65535, 65535).b(0, 0, 0)
				.smart(100).signedSmart(0).smart(0).smart(0).smart(0).smart(0).s(300, 0).b(0)
				.bytes(new byte[9]).s(0, 300).get();
	}

	private static void config(PlaceholderCache cache) {
		int config = Protocol.CONFIG_INDEX;
		cache.put(config, UNDERLAYS, 0, new PlaceholderCache.Bytes().b(1).rgb(UNDERLAY_COLOUR).b(0).get());
		cache.put(config, OVERLAYS, 0, new PlaceholderCache.Bytes().b(1).rgb(OVERLAY_COLOUR).b(2, 0).b(0).get());
		// One kit for each body part of each gender: parts 0 to 6 male, 7 to 13 female.
		for (int part = 0; part < 14; part++)
			cache.put(config, KITS, part, new PlaceholderCache.Bytes().b(1, part).b(2, 1).s(BOX).b(0).get());
		String[][] locs = { { "Crate", "Search" }, { "Post", "Examine" }, { "Table", "Search" } };
		for (int loc = 0; loc < locs.length; loc++) {
			cache.put(config, LOCS, loc, new PlaceholderCache.Bytes().b(1, 1).s(BOX).b(10).b(2).str(locs[loc][0])
					.b(30).str(locs[loc][1]).b(0).get());
		}
		// NPCs: size 1, standing and walking with the one sequence, recoloured; combat level
		// (opcode 95) 0 for the Guide, which shows none, and 2 for the Man.
		String[][] npcs = { { "Guide", "Talk-to" }, { "Man", "Attack" } };
		for (int npc = 0; npc < npcs.length; npc++) {
			cache.put(config, NPCS, npc, new PlaceholderCache.Bytes().b(1, 1).s(BOX).b(2).str(npcs[npc][0]).b(12, 1)
					.b(13).s(SEQUENCE).b(14).s(SEQUENCE).b(30).str(npcs[npc][1]).b(40, 1).s(BOX_COLOUR, NPC_COLOUR)
					.b(95).s(npc * 2).b(0).get());
		}
		// Items: the inventory model at zoom 1000, an examine text, a ground and an inventory option.
		for (int item = 0; item < ITEM_NAMES.length; item++) {
			cache.put(config, ITEMS, item, new PlaceholderCache.Bytes().b(1).s(BOX).b(2).str(ITEM_NAMES[item]).b(3)
					.str("A " + ITEM_NAMES[item].toLowerCase() + ".").b(4)
					.s(1000).b(32).str("Take").b(35).str("Check").b(0).get());
		}
		// One frame of the one frame set, shown for 10 ticks.
		cache.put(config, SEQUENCES, SEQUENCE, new PlaceholderCache.Bytes().b(1, 1).s(10).s(0).s(0).b(0).get());
		// A spot anim: the box, played with the sequence (opcode 1 is the model, 2 the sequence),
		// scaled to 48 / 128 (opcodes 4 and 5), as projectiles fly it.
		cache.put(config, SPOT_ANIMS, 0, new PlaceholderCache.Bytes().b(1).s(BOX).b(2).s(SEQUENCE).b(4).s(48).b(5).s(48).b(0).get());
		// Spot anim 1 plays sequence 1, the frame for 250 ticks: long enough to be seen on a tile.
		cache.put(config, SEQUENCES, 1, new PlaceholderCache.Bytes().b(1, 1).s(250).s(0).s(0).b(0).get());
		cache.put(config, SPOT_ANIMS, 1, new PlaceholderCache.Bytes().b(1).s(BOX).b(2).s(1).b(0).get());
		// The settings, each a varp with the client code Sprite2.handleNumericKey applies.
		int[] codes = { 1, 3, 4, 5, 6, 8 };
		int[] varps = { Protocol.VARP_BRIGHTNESS, Protocol.VARP_MUSIC_VOLUME, Protocol.VARP_SOUND_VOLUME,
				Protocol.VARP_MOUSE_BUTTONS, Protocol.VARP_CHAT_EFFECTS, Protocol.VARP_SPLIT_CHAT };
		for (int i = 0; i < varps.length; i++)
			cache.put(config, VARPS, varps[i], new PlaceholderCache.Bytes().b(5).s(codes[i]).b(0).get());
		// A varbit: bits 0 to 3 of a plain varp.
		cache.put(config, VARPS, Protocol.VARP_PLAIN, new byte[] { 0 });
		cache.put(config, VARBITS, 0, new PlaceholderCache.Bytes().b(1).s(Protocol.VARP_PLAIN).b(0, 3).b(0).get());
	}

	/**
	 * A box 128 wide and deep and 128 high standing on the ground (Model(byte[])): 8 vertices,
	 * 12 faces of one colour, every vertex in skeleton label 0; the footer closes it.
	 */
	private static byte[] box() {
		int[][] vertices = { { -64, 0, -64 }, { 64, 0, -64 }, { 64, 0, 64 }, { -64, 0, 64 }, { -64, -128, -64 },
				{ 64, -128, -64 }, { 64, -128, 64 }, { -64, -128, 64 } };
		int[][] faces = { { 0, 2, 1 }, { 0, 3, 2 }, { 4, 5, 6 }, { 4, 6, 7 }, { 0, 1, 5 }, { 0, 5, 4 }, { 1, 2, 6 },
				{ 1, 6, 5 }, { 2, 3, 7 }, { 2, 7, 6 }, { 3, 0, 4 }, { 3, 4, 7 } };
		PlaceholderCache.Bytes out = new PlaceholderCache.Bytes();
		for (int v = 0; v < vertices.length; v++)
			out.b(7);
		for (int f = 0; f < faces.length; f++)
			out.b(1);
		out.bytes(new byte[vertices.length]);
		PlaceholderCache.Bytes indices = new PlaceholderCache.Bytes();
		int last = 0;
		for (int[] face : faces) {
			for (int point : face) {
				indices.signedSmart(point - last);
				last = point;
			}
		}
		out.bytes(indices.get());
		for (int f = 0; f < faces.length; f++)
			out.s(BOX_COLOUR);
		PlaceholderCache.Bytes[] axes = { new PlaceholderCache.Bytes(), new PlaceholderCache.Bytes(),
				new PlaceholderCache.Bytes() };
		for (int axis = 0; axis < 3; axis++) {
			int previous = 0;
			for (int[] vertex : vertices) {
				axes[axis].signedSmart(vertex[axis] - previous);
				previous = vertex[axis];
			}
			out.bytes(axes[axis].get());
		}
		return out.s(vertices.length, faces.length).b(0, 0, 0, 0, 0, 1)
				.s(axes[0].size(), axes[1].size(), axes[2].size(), indices.size()).get();
	}

	/**
	 * The map squares around the start: the client loads the regions 6 chunks either side of the
	 * start chunk, so the 3 x 3 regions around the start's region (CachedFile.decodeTile, Frame
	 * .configure). Every tile is the underlay on flat ground: plane 0 tiles give their height
	 * explicitly (opcode 1), planes 1 to 3 take the default. The start region holds loc 0, a
	 * little east of the start tile, and loc 1 on plane 1 above its roofed area, whose plane 0
	 * tiles have setting 4 (opcode 49 + 4), under a roof (GameWindow.readPlacements).
	 */
	private static void maps(PlaceholderCache cache) {
		PlaceholderCache.Bytes terrain = new PlaceholderCache.Bytes();
		PlaceholderCache.Bytes roofed = new PlaceholderCache.Bytes();
		for (int tile = 0; tile < 64 * 64; tile++) {
			terrain.b(82, 1, 0);
			if (Math.abs(tile / 64 - ROOF_X) <= 1 && Math.abs(tile % 64 - ROOF_Y) <= 1)
				roofed.b(53);
			roofed.b(82, 1, 0);
		}
		terrain.bytes(new byte[3 * 64 * 64]);
		roofed.bytes(new byte[3 * 64 * 64]);
		int startX = Protocol.START_X >> 6;
		int startY = Protocol.START_Y >> 6;
		for (int x = startX - 1; x <= startX + 1; x++) {
			for (int y = startY - 1; y <= startY + 1; y++) {
				cache.putNamed(5, "m" + x + "_" + y, (x == startX && y == startY ? roofed : terrain).get());
				PlaceholderCache.Bytes locs = new PlaceholderCache.Bytes();
				if (x == startX && y == startY) {
					int localX = (Protocol.START_X & 63) + 3;
					int localY = Protocol.START_Y & 63;
					// Loc 0 (id step 1), its position step (position + 1), type 10, rotation 0;
					// loc 1 the same way at plane 1 (position plane << 12 | x << 6 | y).
					locs.smart(1).smart((localX << 6 | localY) + 1).b(10 << 2).smart(0);
					locs.smart(1).smart((1 << 12 | ROOF_X << 6 | ROOF_Y) + 1).b(10 << 2).smart(0);
				}
				cache.putNamed(5, "l" + x + "_" + y, locs.smart(0).get());
			}
		}
	}
}
