/**
 * Scattered statics: the local player's rights, the music player's state, cache indexes, the
 * terrain files of the loaded map, and three methods: building the sprites of a decoded sprite
 * sheet, the client code of a config variable, and the music fade tick.
 */
final class ConnectionState {

	/** Camera position (fine units) on the axis of ChatSettings.offset; moved by ResourceRequest.updateCamera. */
	static int cameraX;

	/**
	 * Cache index 8, the sprites (the title and game screen images, the fonts); its checksum
	 * goes into the login block.
	 */
	static ComponentContext current;

	/** Volume of the music track playing, -1 when none plays. */
	static int currentId = -1;

	/** Highlight of the lower side tabs 8 and 9 ("redstone2" upside down). */
	static IndexedSprite highlightSprite;

	/** Rights of the local player from the login reply: 0 player, 1 moderator, 2 administrator. */
	static int playerRights;

	/** Counts the private messages sent. */
	static int sentCount;

	/** Terrain ("m") files of the map squares listed in Flags.regionIds, null until fetched. */
	static byte[][] terrainData;

	/** Client code of each config variable (config group 16), -1 until read. */
	private static int[] clientCodes;

	/**
	 * Builds the sprites of the sheet last decoded by Sprite2.decodeTables, one per entry, and
	 * drops the decoded tables. The check is not used.
	 */
	static final IndexedSprite[] buildSprites(byte check) {
		// The sheet's entry count sizes the array. Each per-entry table below must hold at least
		// viewCount entries, or the loop throws.
		IndexedSprite[] sprites = new IndexedSprite[SpriteIndex.viewCount];
		for (int i = 0; i < SpriteIndex.viewCount; i++) {
			IndexedSprite sprite = sprites[i] = new IndexedSprite();
			// Full size and palette are shared by every sprite of the sheet; offsets, drawn size
			// and pixels come from entry i.
			sprite.fullWidth = LinkedCache.spriteWidth;
			sprite.fullHeight = TextureProvider.soundCount;
			sprite.offsetX = SpriteOffsets.cacheSizes[i];
			sprite.offsetY = Font2.offsets[i];
			sprite.width = SceneCollisionMap.heightCache[i];
			sprite.height = HeightTable.heights[i];
			sprite.palette = InterfaceController.bufferCache;
			sprite.pixels = SpritePixels.dataBlocks[i];
		}
		// Runs only after the loop. Each sprite already holds its own references to the arrays, so
		// clearing the statics leaves the sprites intact.
		GameWindow.clearReferences(-119);
		return sprites;
	}

	/**
	 * The client code of config variable id: which client setting (brightness, music volume,
	 * mouse buttons, chat effects ...) a change of the variable adjusts, 0 for none. It is read
	 * once from the variable's definition (opcode 5), in group 16 of the config archive. The
	 * check is not used.
	 */
	static final int lookupState(int id, int check) {
		// Grows the table to at least id + 1 entries, keeping the codes already read and filling
		// new slots with -1.
		if (clientCodes == null || id >= clientCodes.length) {
			int count = Math.max(id + 1, LocDefinition.cache.getStatus(0, 16));
			int[] codes = new int[count];
			for (int i = 0; i < count; i++) {
				codes[i] = clientCodes != null && i < clientCodes.length ? clientCodes[i] : -1;
			}
			clientCodes = codes;
		}
		// -1 means unread. A read stores 0 or more, so each id is fetched once, even when its
		// definition has no opcode 5.
		if (clientCodes[id] == -1) {
			int code = 0;
			byte[] data = LocDefinition.cache.getFile(id, 16, 127);
			if (data != null) {
				ByteBuffer buffer = new ByteBuffer(data);
				while (true) {
					// Opcodes other than 0 and 5 are taken as single bytes with no value after
					// them.
					int opcode = buffer.readUnsignedByte(10260);
					if (opcode == 0) {
						break;
					}
					if (opcode == 5) {
						code = buffer.readUnsignedShort(true);
					}
				}
			}
			clientCodes[id] = code;
		}
		return clientCodes[id];
	}

	/**
	 * The music player's tick. While a track fades out for the one queued by LockHolder.queueTrack
	 * (ClickState.clickCount ticks left), the playing track is turned down a further
	 * FriendServerMessages.offsetX (1/100 dB) each tick; when the fade is over the queued track
	 * starts. After a stop, the notes left sounding are cut off once MouseHandler.delay has run
	 * out. Nothing happens without a MIDI player. The check is not used.
	 */
	static final void resetState(byte check) {
		if (Session.table == null) {
			return;
		}
		if (MouseHandler.delay > 0) {
			MouseHandler.delay--;
			if (MouseHandler.delay == 0) {
				Session.table.reset((byte) 76);
			}
		}
		if (ClickState.clickCount <= 0) {
			return;
		}
		ClickState.clickCount--;
		// The last fade tick starts the queued track instead of turning the old one down. The data
		// is taken off the static so the track starts only once.
		if (ClickState.clickCount == 0) {
			byte[] data = SceneObject.rawBytes;
			SceneObject.rawBytes = null;
			ClipMixer.sendStream(Frame.pendingTrack, SpriteCanvas.initialized, data, 16);
			return;
		}
		// counter keeps growing: with offsetX 30, five ticks add 150 (1.5 dB) to it.
		if (currentId >= 0) {
			StateHolder.counter += FriendServerMessages.offsetX;
			Session.table.playTrack(StateHolder.counter, (byte) 91, currentId);
		}
	}
}
