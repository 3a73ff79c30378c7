/**
 * The packets that change the world beside the NPC update (Protocol's section on NPCs): ground
 * items (WorldScene.viewRadius, drawn through CachedFile.sortTileObjects), locs (the pending
 * changes of ExceptionWrapper.updateObjectEntry that ResourceRequest.updateEntries applies),
 * projectiles (SceneLists.loader), spot animations on tiles (UnderlayDefinition.queue), the hint arrow,
 * and the multi-combat icon. The local ones give a tile in
 * the chunk that CHUNK_BASE set, on the plane the local player is on.
 */
final class WorldPackets {

	/** South-west scene tile of the chunk of the local updates. */
	static int baseX;
	static int baseY;

	/** Handles the packet in Node.buffer. */
	static final void handle(int opcode) {
		PacketBuffer in = Node.buffer;
		if (opcode == Protocol.CHUNK_BASE) {
			baseX = in.readUnsignedByte(10260);
			baseY = in.readUnsignedByte(10260);
		} else if (opcode == Protocol.HINT_ARROW) {
			TileShading.sizeS = in.readUnsignedByte(10260);
			if (TileShading.sizeS == 1) {
				WorldState.hintNpcIndex = in.readUnsignedShort(true);
			} else if (TileShading.sizeS == 10) {
				HintTarget.playerIndex = in.readUnsignedShort(true);
			} else if (TileShading.sizeS == 2) {
				LockHolder.stage = in.readUnsignedShort(true);
				PlainTile.loadCounter = in.readUnsignedShort(true);
				ResourceRequest.setupCount = in.readUnsignedByte(10260);
				SceneObject.decodeCounter = in.readUnsignedByte(10260);
				Node.resetCode = in.readUnsignedByte(10260);
			}
		} else if (opcode == Protocol.MULTI_COMBAT_AREA) {
			HintArrow.mode = in.readUnsignedByte(10260);
		} else {
			int tile = in.readUnsignedByte(10260);
			// The tile byte holds x in bits 4-6 and y in bits 0-2 of the 8 by 8 chunk; tile 0x35
			// gives baseX + 3, baseY + 5.
			int x = baseX + (tile >> 4 & 7);
			int y = baseY + (tile & 7);
			// Tiles outside the 104 by 104 scene are dropped.
			if (x >= 0 && y >= 0 && x < 104 && y < 104) {
				handleLocal(opcode, x, y, InterfaceScreen.lastOpenedId);
			}
		}
	}

	/** Applies a local update on scene tile (x, y) of the plane. */
	private static void handleLocal(int opcode, int x, int y, int plane) {
		PacketBuffer in = Node.buffer;
		// Fine units are 128 a tile, with 64 at the tile's centre; tile x 3 gives 448.
		int fineX = x * 128 + 64;
		int fineY = y * 128 + 64;
		if (opcode == Protocol.GROUND_ITEM_ADD) {
			GroundItem item = new GroundItem();
			item.objectId = in.readUnsignedShort(true);
			item.amount = in.readUnsignedShort(true);
			if (WorldScene.viewRadius[plane][x][y] == null) {
				WorldScene.viewRadius[plane][x][y] = new LinkedNodeList();
			}
			WorldScene.viewRadius[plane][x][y].addLast(item, 0);
			CachedFile.sortTileObjects(x, y, -123);
		} else if (opcode == Protocol.GROUND_ITEM_REMOVE || opcode == Protocol.GROUND_ITEM_AMOUNT) {
			int id = in.readUnsignedShort(true);
			boolean remove = opcode == Protocol.GROUND_ITEM_REMOVE;
			int amount = remove ? -1 : in.readUnsignedShort(true);
			int newAmount = remove ? -1 : in.readUnsignedShort(true);
			LinkedNodeList items = WorldScene.viewRadius[plane][x][y];
			if (items == null) {
				return;
			}
			for (GroundItem item = (GroundItem) items.getFirst(0); item != null; item = (GroundItem) items.nextCursor(0)) {
				// A removal matches the id alone, and an amount change also matches the old
				// amount; only the first match is changed.
				if (item.objectId == id && (remove || item.amount == amount)) {
					if (remove) {
						item.unlink(true);
					}
					item.amount = newAmount;
					break;
				}
			}
			// An emptied tile goes back to null, as if it never held items.
			if (items.getFirst(0) == null) {
				WorldScene.viewRadius[plane][x][y] = null;
			}
			CachedFile.sortTileObjects(x, y, -123);
		} else if (opcode == Protocol.LOC_ADD || opcode == Protocol.LOC_REMOVE || opcode == Protocol.LOC_ANIMATION) {
			int shape = in.readUnsignedByte(10260);
			// The shape byte holds the type in its upper six bits and the rotation in the low two:
			// 41 gives type 10, rotation 1.
			int type = shape >> 2;
			// The scene's four layers: walls (types 0-3), wall decorations (4-8), objects (9-21)
			// and ground decorations (22), as TileRenderer.addTileObjects adds them.
			int layer = type == 22 ? 3 : type >= 9 ? 2 : type >= 4 ? 1 : 0;
			if (opcode == Protocol.LOC_ANIMATION) {
				animateLoc(x, y, plane, layer, type, shape & 3, in.readUnsignedShort(true));
			} else {
				int id = opcode == Protocol.LOC_ADD ? in.readUnsignedShort(true) : -1;
				ExceptionWrapper.updateObjectEntry(-1, y, -1, type, layer, plane, id, 0, x, shape & 3);
			}
		} else if (opcode == Protocol.PROJECTILE) {
			int target = in.readSignedShort(0);
			int spotAnim = in.readUnsignedShort(true);
			int startHeight = WallObject.interpolateHeight(fineX, plane, fineY, (byte) -86) - in.readUnsignedByte(10260);
			int endHeight = in.readUnsignedByte(10260);
			// Start and end are absolute cycles: at cycle 1000 with delays 30 and 50 they are 1030
			// and 1080.
			int start = MouseRecorder.worldOffset + in.readUnsignedShort(true);
			int end = start + in.readUnsignedShort(true);
			// Java evaluates arguments left to right, so the two bytes read here keep their wire
			// order.
			Projectile projectile = new Projectile(spotAnim, plane, fineX, fineY, startHeight, start, end, in.readUnsignedByte(10260),
					in.readUnsignedByte(10260), target, endHeight);
			SceneLists.loader.addLast(projectile, 0);
		} else if (opcode == Protocol.TILE_SPOT_ANIM) {
			int id = in.readUnsignedShort(true);
			int height = WallObject.interpolateHeight(fineX, plane, fineY, (byte) -86) - in.readUnsignedByte(10260);
			UnderlayDefinition.queue.addLast(new SpotAnimation(id, fineX, fineY, plane, height, MouseRecorder.worldOffset, in.readUnsignedShort(true)), 0);
		}
	}

	/**
	 * Starts an animation on the loc of the layer on the tile, from its first frame: the loc is
	 * drawn through a new ItemAction playing it.
	 */
	private static void animateLoc(int x, int y, int plane, int layer, int type, int rotation, int sequence) {
		Scene scene = InterfaceController.scene;
		int uid = layer == 0 ? scene.getWallObjectId(plane, x, y)
				: layer == 1 ? scene.getWallDecorationId(plane, x, y)
				: layer == 2 ? scene.getSceneObjectId(plane, x, y) : scene.getGroundDecorationId(plane, x, y);
		// A uid of 0 means the layer holds no loc. x and y must stay below 103 because the heights
		// at x + 1 and y + 1 are read.
		if (uid == 0 || x >= 103 || y >= 103) {
			return;
		}
		int[][] heights = NpcEntity.lightingGrid[plane];
		ItemAction animated = new ItemAction(uid >> 14 & 0x7fff, type, rotation, heights[x][y], heights[x + 1][y],
				heights[x + 1][y + 1], heights[x][y + 1], sequence, false);
		scene.setRenderable(plane, x, y, uid, animated);
	}

	/**
	 * Puts the spot animations on tiles into the scene for this frame, each once its delay is
	 * over, stepping it by the cycles since the last frame; it goes when it has played or the
	 * local player has left its plane. Each is a SpotAnimation: offsetX the plane, baseX and
	 * baseY the fine position, offsetY the height, endOffset the cycle it starts.
	 */
	static final void addSpotAnims() {
		for (SpotAnimation anim = (SpotAnimation) UnderlayDefinition.queue.getLast(113); anim != null; anim = (SpotAnimation) UnderlayDefinition.queue.previousCursor((byte) -19)) {
			// A spot animation whose plane is not the local player's plane is dropped.
			if (anim.offsetX != InterfaceScreen.lastOpenedId || anim.complete) {
				anim.unlink(true);
			} else if (MouseRecorder.worldOffset >= anim.endOffset) {
				// StateHolder.generation is the number of ticks run before this frame.
				anim.advance(StateHolder.generation, 0);
				if (anim.complete) {
					anim.unlink(true);
				} else {
					InterfaceController.scene.addEntity(anim.offsetX, anim.baseX, anim.baseY, anim.offsetY, 60, anim, 0, -1, false);
				}
			}
		}
	}
}
