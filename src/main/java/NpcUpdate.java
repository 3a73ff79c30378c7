/**
 * The NPCs from the server: the NPC update packet (Protocol.NPC_UPDATE), which keeps the NPCs in
 * view in Sprite2.entryTable by index and their indexes, in update order, in
 * TileRenderer.bufferData (NpcDefinition.defaultIdx of them), and puts them into the scene each
 * frame.
 */
final class NpcUpdate {

	/** Indexes of the NPCs whose update block follows the bit part, in order. */
	private static final int[] pending = new int[16384];

	/**
	 * Reads the NPC update from Node.buffer (its layout is in Protocol.NPC_UPDATE): moves, adds and
	 * removes the NPCs and applies their update blocks.
	 */
	static final void read() {
		PacketBuffer in = Node.buffer;
		int updates = 0;
		in.startBitAccess((byte) 51);
		// The count is eight bits, so at most 255 NPCs carry over from the last update.
		int count = in.readBits(-1, 8);
		// NPCs past count are dropped. This loop must read the old defaultIdx before it is reset.
		for (int i = count; i < NpcDefinition.defaultIdx; i++) {
			Sprite2.entryTable[TileRenderer.bufferData[i]] = null;
		}
		// The list is rebuilt in place. defaultIdx never passes i, so each write lands on a slot
		// that has already been read.
		NpcDefinition.defaultIdx = 0;
		for (int i = 0; i < count; i++) {
			int index = TileRenderer.bufferData[i];
			NpcEntity npc = Sprite2.entryTable[index];
			// -1 means no change, 0 an update block only, 1 one step, 2 two steps and 3 removal.
			int type = in.readBits(-1, 1) == 0 ? -1 : in.readBits(-1, 2);
			if (type == 3) {
				Sprite2.entryTable[index] = null;
				continue;
			}
			TileRenderer.bufferData[NpcDefinition.defaultIdx++] = index;
			if (type == 0) {
				pending[updates++] = index;
			} else if (type > 0) {
				npc.step(in.readBits(-1, 3), true, type == 2);
				if (type == 2) {
					npc.step(in.readBits(-1, 3), true, true);
				}
				if (in.readBits(-1, 1) == 1) {
					pending[updates++] = index;
				}
			}
		}
		// Each new NPC needs at least 14 bits. Index 16383 ends the list early.
		while (in.bitsAvailable(ClipMixer.timerCount) >= 14) {
			int index = in.readBits(-1, 14);
			if (index == 16383) {
				break;
			}
			NpcEntity npc = new NpcEntity();
			Sprite2.entryTable[index] = npc;
			TileRenderer.bufferData[NpcDefinition.defaultIdx++] = index;
			NpcDefinition definition = ScreenRenderer.loadItemDefinition(in.readBits(-1, 14), 124);
			npc.definitionSource = definition;
			npc.size = definition.scale;
			npc.turnSpeed = definition.modelSize;
			npc.standAnim = definition.ambientLight;
			npc.walkAnim = definition.ambient;
			npc.turnAroundAnim = definition.minimapTileX;
			npc.turnRightAnim = definition.mapTileY;
			npc.turnLeftAnim = definition.mapMarker;
			if (in.readBits(-1, 1) == 1) {
				pending[updates++] = index;
			}
			boolean discardPath = in.readBits(-1, 1) == 1;
			// These are five-bit two's complement offsets from the local player's first path tile,
			// in the range -16 to 15. For example, 31 gives -1 and 16 gives -16.
			int dy = in.readBits(-1, 5);
			int dx = in.readBits(-1, 5);
			npc.setPosition((byte) 124, discardPath, ComponentContext.localPlayer.pathY[0] + (dy > 15 ? dy - 32 : dy),
					ComponentContext.localPlayer.pathX[0] + (dx > 15 ? dx - 32 : dx));
		}
		// Update blocks are byte-aligned and follow in the order their indexes were queued.
		in.endBitAccess((byte) 51);
		for (int i = 0; i < updates; i++) {
			int flags = in.readUnsignedByte(10260);
			if ((flags & 0x04) != 0) {
				// Flags 0x200 and 0x400 can only be set through this second byte.
				flags += in.readUnsignedByte(10260) << 8;
			}
			applyMasks(flags, Sprite2.entryTable[pending[i]]);
		}
	}

	/**
	 * Reads one NPC's update block after its flags: the masks it shares with the player's block
	 * (MouseRecorder.applyEntityUpdate), read and applied the same way, in the same order.
	 */
	private static void applyMasks(int flags, NpcEntity npc) {
		PacketBuffer in = Node.buffer;
		int cycle = MouseRecorder.worldOffset;
		if ((flags & 0x80) != 0) {
			npc.targetIndex = in.readUnsignedShort(true);
			if (npc.targetIndex == 65535) {
				npc.targetIndex = -1;
			}
		}
		if ((flags & 0x10) != 0) {
			npc.overheadText = in.readString(127);
			npc.textEffect = 0;
			npc.textColor = 0;
			npc.textCycle = 150;
		}
		if ((flags & 0x08) != 0) {
			int anim = in.readUnsignedShort(true);
			int delay = in.readUnsignedByte(10260);
			if (anim == 65535) {
				anim = -1;
			}
			// A re-sent animation falls to the else branch, where the replay mode decides whether
			// it restarts.
			if (anim != npc.anim || anim == -1) {
				// A new animation of a lower priority than the one playing is dropped.
				if (anim == -1 || npc.anim == -1 || ExceptionWrapper.getCachedDefinition(-1, anim).defaultSize >= ExceptionWrapper.getCachedDefinition(-1, npc.anim).defaultSize) {
					npc.anim = anim;
					npc.animLoops = 0;
					npc.animFrame = 0;
					npc.savedStart = npc.pathLength;
					npc.animDelay = delay;
					npc.animCycle = 0;
				}
			} else {
				int replay = ExceptionWrapper.getCachedDefinition(-1, anim).lightingMode;
				if (replay == 1) {
					npc.animFrame = 0;
					npc.animDelay = delay;
					npc.animCycle = 0;
					npc.animLoops = 0;
				}
				if (replay == 2) {
					npc.animLoops = 0;
				}
			}
		}
		if ((flags & 0x400) != 0) {
			npc.spotAnimId = in.readShortAlt((byte) 37);
			int packed = in.readInt(true);
			// The high 16 bits are the height and the low 16 the delay. 0x00640005 gives height
			// 100 and a start 5 cycles ahead, with frame -1 until then.
			npc.spotAnimHeight = packed >> 16;
			npc.spotAnimStartCycle = (packed & 0xffff) + cycle;
			npc.spotAnimFrame = npc.spotAnimStartCycle > cycle ? -1 : 0;
			npc.spotAnimCycle = 0;
			if (npc.spotAnimId == 65535) {
				npc.spotAnimId = -1;
			}
		}
		if ((flags & 0x200) != 0) {
			npc.addHit(in.readModByte(10260), in.readModByte(10260), false, cycle);
			// The health bar stays for 300 cycles after the last hit.
			npc.healthCycle = cycle + 300;
			npc.currentHealth = in.readByteAlt(0);
			npc.maxHealth = in.readUnsignedByte(10260);
		}
		if ((flags & 0x20) != 0) {
			// These are the same fields as 0x200, read with different byte encodings.
			npc.addHit(in.readOtherByte((byte) -121), in.readModByte(10260), false, cycle);
			npc.healthCycle = cycle + 300;
			npc.currentHealth = in.readByteAlt(0);
			npc.maxHealth = in.readByteAlt(0);
		}
		if ((flags & 0x02) != 0) {
			npc.faceX = in.readUnsignedShort(true);
			npc.faceY = in.readShortAlt((byte) 37);
		}
	}

	/**
	 * Puts the NPCs in view into the scene for this frame, as GameWindow.processLocalEntities puts
	 * the players: one entity a tile for those standing on a tile's centre, spread over their
	 * size. The scene key holds the index with kind 1 (IsaacRandom.renderObjects).
	 */
	static final void addToScene() {
		for (int i = 0; i < NpcDefinition.defaultIdx; i++) {
			int index = TileRenderer.bufferData[i];
			NpcEntity npc = Sprite2.entryTable[index];
			if (npc == null || !npc.isReady((byte) 126)) {
				continue;
			}
			// A tile is 128 fine units. fineX 1344 is tile 10 at offset 64, which is the tile
			// centre.
			int x = npc.fineX >> 7;
			int y = npc.fineY >> 7;
			if (x < 0 || x >= 104 || y < 0 || y >= 104) {
				continue;
			}
			// The marker keeps a second size-1 NPC centred on the same tile out of the scene for
			// this frame.
			if (npc.size == 1 && (npc.fineX & 127) == 64 && (npc.fineY & 127) == 64) {
				if (Tiles.flags[x][y] == Ground.marker) {
					continue;
				}
				Tiles.flags[x][y] = Ground.marker;
			}
			int height = WallObject.interpolateHeight(npc.fineX, InterfaceScreen.lastOpenedId, npc.fineY, (byte) -73);
			// Size 1 gives 60 and size 2 gives 124. The index occupies bits 14 to 27, below the
			// 0x20000000 kind bit.
			InterfaceController.scene.addEntity(InterfaceScreen.lastOpenedId, npc.fineX, npc.fineY, height, (npc.size - 1) * 64 + 60, npc,
					npc.yaw, 0x20000000 + (index << 14), npc.animStretches);
		}
	}
}
