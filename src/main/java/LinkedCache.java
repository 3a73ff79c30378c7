/**
 * A hash table of nodes keyed by a long (the node's startTime). Each bucket is a circular list
 * around a sentinel node, and the bucket is chosen by the low bits of the key, so the size must
 * be a power of two. A node lives in at most one table: put unlinks it first. The check
 * arguments do nothing.
 */
final class LinkedCache {

	private final int size;
	private final Node[] buckets;
	/**
	 * Key and position of the findFirst/findNext search.
	 */
	private long searchKey;
	private Node searchCursor;

	/**
	 * Start of the take option on a ground item; the item name follows.
	 */
	static Sprite2 label = Assets.fromText("Take @lre@", true);
	/**
	 * Widest sprite of the last sheet decoded by Sprite2.decodeTables; the sprites built from it
	 * take it as their full width.
	 */
	static int spriteWidth;
	/**
	 * Whether the music track being started loops.
	 */
	static boolean sendFlag;

	LinkedCache(int size) {
		this.size = size;
		this.buckets = new Node[size];
		for (int i = 0; i < size; i++) {
			Node sentinel = new Node();
			// A sentinel linked to itself marks an empty bucket. Every loop stops when it comes
			// back to the sentinel.
			sentinel.nextLink = sentinel;
			sentinel.prevLink = sentinel;
			this.buckets[i] = sentinel;
		}
	}

	/**
	 * Returns the first node stored under key, or null.
	 */
	final Node get(long key, int check) {
		// key & (size - 1) keeps the low bits, so a negative key still lands in 0 to size - 1. For
		// example, with size 64, key 130 falls in bucket 2.
		Node sentinel = this.buckets[(int) (key & (long) (this.size - 1))];
		for (Node node = sentinel.nextLink; node != sentinel; node = node.nextLink) {
			if (node.startTime == key) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Stores node under key, taking it out of any list it is in. Several nodes may share a key.
	 */
	final void put(int check, Node node, long key) {
		// A non-null nextLink means the node sits in some list. Linking it again without unlinking
		// would join two lists.
		if (node.nextLink != null) {
			node.unlink(true);
		}
		Node sentinel = this.buckets[(int) (key & (long) (this.size - 1))];
		// The node is appended at the bucket's tail, just before the sentinel. Among nodes sharing
		// a key, get therefore returns the one stored first.
		node.prevLink = sentinel.prevLink;
		node.nextLink = sentinel;
		node.prevLink.nextLink = node;
		node.nextLink.prevLink = node;
		// The key is kept in startTime, which get and findNext compare against.
		node.startTime = key;
	}

	/**
	 * Starts a search for every node stored under key and returns the first, or null.
	 */
	final Node findFirst(long key, int check) {
		this.searchKey = key;
		Node sentinel = this.buckets[(int) (key & (long) (this.size - 1))];
		this.searchCursor = sentinel.nextLink;
		return this.findNext((byte) 0);
	}

	/**
	 * Returns the next node under the key of the last findFirst, or null when there is none.
	 */
	final Node findNext(byte check) {
		// After a search ends, the cursor is null, and every further call returns null until the
		// next findFirst.
		if (this.searchCursor == null) {
			return null;
		}
		Node sentinel = this.buckets[(int) (this.searchKey & (long) (this.size - 1))];
		while (this.searchCursor != sentinel) {
			Node node = this.searchCursor;
			// The cursor moves on before the node is returned, so the caller may unlink the
			// returned node without breaking the search.
			this.searchCursor = node.nextLink;
			if (node.startTime == this.searchKey) {
				return node;
			}
		}
		this.searchCursor = null;
		return null;
	}

	/**
	 * Takes some node out of the table and returns it; null when the table is empty. Used to
	 * drain a table node by node.
	 */
	final Node poll(boolean check) {
		// Scans the buckets from index 0, so each call costs up to size steps even when few nodes
		// are left.
		for (int i = 0; i < this.size; i++) {
			Node sentinel = this.buckets[i];
			Node node = sentinel.nextLink;
			if (node != sentinel) {
				node.unlink(true);
				return node;
			}
		}
		return null;
	}
	/**
	 * Draws the game view for the frame: puts the local player, the other players and the
	 * projectiles into the scene, draws the scene from the follow camera into the game view
	 * surface, clears the per-frame entities again, draws the overhead texts and the interfaces
	 * over the view and copies it to the screen at 4,4. The camera is kept in the statics that
	 * the overhead drawing, the picking and the minimap project with.
	 */
	static final void process(int check) {
		Ground.marker++;
		GameWindow.processLocalEntities(-93, true);
		GameWindow.processLocalEntities(-93, false);
		NpcUpdate.addToScene();
		FriendServerMessages.updateMessages(-1);
		WorldPackets.addSpotAnims();
		// The camera looks at its focus point from 600 + 3 * pitch away. The pitch is raised
		// while the terrain around the focus is high (Map.cameraHeight, at most 98048 / 256).
		int pitch = SpriteCanvas.bufferSize;
		// The pitch rises with the terrain. Map.cameraHeight / 256 is at most 383, which gives a
		// distance of 600 + 1149 = 1749.
		if (Map.cameraHeight / 256 > pitch) {
			pitch = Map.cameraHeight / 256;
		}
		int yaw = Session.sizeCounter & 0x7ff;
		int focusX = PlayerSlot.lastIndex;
		int focusY = TextureProvider.cameraY;
		int focusHeight = WallObject.interpolateHeight(focusX, InterfaceScreen.lastOpenedId, focusY, (byte) -105) - 50;
		// Turns the offset (0, 0, distance) by the pitch and then by the yaw.
		int offsetX = 0;
		int offsetHeight = 0;
		int offsetY = 600 + pitch * 3;
		// '-' binds before '&', so this is (2048 - pitch) & 0x7ff, the angle turned back within
		// 2048 steps a turn. An angle of 0 skips the turn.
		int pitchAngle = 2048 - pitch & 0x7ff;
		if (pitchAngle != 0) {
			int sin = Rasterizer.sinTable[pitchAngle];
			int cos = Rasterizer.cosTable[pitchAngle];
			// >> 16 takes the table scale back out of the product. The new height is held in
			// turned until offsetY has been computed from the old height.
			int turned = offsetHeight * cos - offsetY * sin >> 16;
			offsetY = offsetHeight * sin + offsetY * cos >> 16;
			offsetHeight = turned;
		}
		int yawAngle = 2048 - yaw & 0x7ff;
		if (yawAngle != 0) {
			int sin = Rasterizer.sinTable[yawAngle];
			int cos = Rasterizer.cosTable[yawAngle];
			// As with the pitch, the yaw turn keeps the new x in turned until offsetY has used the
			// old one.
			int turned = offsetY * sin + offsetX * cos >> 16;
			offsetY = offsetY * cos - offsetX * sin >> 16;
			offsetX = turned;
		}
		// The server's camera keeps its own place (ResourceRequest.updateCamera).
		if (!ResourceRequest.serverCamera) {
			// The camera sits at focus minus offset: x in SceneState.pendingCount3, height in
			// SceneLoader.mapSeed and y in ConnectionState.cameraX.
			SceneState.pendingCount3 = focusX - offsetX;
			SceneLoader.mapSeed = focusHeight - offsetHeight;
			ConnectionState.cameraX = focusY - offsetY;
			PlayerSlot.callsX = pitch;
			Session.counterG = yaw;
		}
		CachedFile.cleanup(116);
		Canvas2.clearPixels();
		// The models under the mouse are picked for the menu while none is open; the point is
		// also that of its "Walk here" entry.
		Model.faceCount = 0;
		// Minus 4 because the game view is drawn at 4,4, so these are view coordinates.
		Model.mouseX = UnderlayDefinition.sceneCount = UnderlayDefinition.stateCode - 4;
		Model.mouseY = Frame.tag = Frame.mouseY - 4;
		// 512 x 334 is the view's size. Picking happens only inside it.
		Model.mouseCheck = !IsaacRandom.active && Model.mouseX > 0 && Model.mouseY > 0 && Model.mouseX < 512 && Model.mouseY < 334;
		// The planes above the player are left out while a roof is between it and the camera
		// (all are drawn while the camera is outside the loaded region, before the player stands
		// in it); the server's camera leaves them out while it stands under a roof.
		int topPlane = 3;
		// 104 * 128 = 13312 is the region's width in fine units, at 128 a tile.
		if (SceneState.pendingCount3 >= 0 && ConnectionState.cameraX >= 0 && SceneState.pendingCount3 < 104 * 128 && ConnectionState.cameraX < 104 * 128) {
			topPlane = ResourceRequest.serverCamera ? ItemAction.pickTile(-17) : UnderlayDefinition.findTopLevel(27951);
		}
		// The draw uses the camera statics set above, so it must come after them. The overlays
		// that follow are drawn over its result.
		InterfaceController.scene.draw(SceneState.pendingCount3, SceneLoader.mapSeed, ConnectionState.cameraX, PlayerSlot.callsX, Session.counterG, topPlane);
		// Players, NPCs and projectiles are added again every frame, so they are taken out right
		// after the draw.
		InterfaceController.scene.clearEntities();
		ProtocolException.renderEntities(100);
		CachedFile.drawCompass(false);
		AnimationDefinition.drawDebugOverlay(16711680);
		SceneObject.drawLoading((byte) 125, DataBlock.graphics);
	}
}
