/**
 * The texture provider that Rasterizer.textureSource holds. Texture definitions come from group 0
 * of the textures archive, their images from the sprites archive. Texels are built on first use
 * at size x size (64 in low detail, 128 otherwise) and at most capacity textures keep theirs; the
 * least recently used one is dropped to make room.
 *
 * The statics are scattered fields that the obfuscator placed in this class.
 */
final class TextureProvider implements TextureSource {

	/**
	 * Indexed by file id. Ids with no file in group 0 stay null.
	 */
	private TextureHolder[]	textures;
	private ComponentContext	sprites;
	/**
	 * Textures holding texels, least recently used first.
	 */
	private LinkedNodeList	loaded			= new LinkedNodeList();
	private int				capacity;
	/**
	 * Free texel slots left before the least recently used texture loses its texels.
	 */
	private int				remaining;
	private double			brightness		= 1.0;
	private int				size			= 128;

	static int				cameraY;
	/**
	 * The name of an item definition that sets none.
	 */
	static Sprite2			defaultText		= Assets.fromText("null", true);
	/**
	 * The window the client runs in when started as an application, or null in a browser.
	 */
	static GameWindow		frame;
	static HostLink	loader;
	static int				muted;
	/**
	 * Number of player indices in ListCache.scratchInts that the current player update may
	 * remove.
	 */
	static int				removedCount;
	/**
	 * Height of the sprite sheet just decoded (Sprite2.decodeTables); the sprites built from it
	 * take it as their full height.
	 */
	static int				soundCount;

	TextureProvider(ComponentContext textureArchive, ComponentContext spriteArchive, int capacity,
			double brightness, int size) {
		sprites = spriteArchive;
		this.capacity = capacity;
		remaining = capacity;
		this.brightness = brightness;
		this.size = size;
		int[] ids = textureArchive.getFileIds(0, 40);
		int highest = -1;
		for (int index = 0; index < ids.length; index++) {
			if (ids[index] > highest)
				highest = ids[index];
		}
		// Sized to the highest id plus one so that ids index directly. An empty group gives an
		// empty array.
		textures = new TextureHolder[highest + 1];
		for (int index = 0; index < ids.length; index++) {
			byte[] data = textureArchive.getFile(ids[index], 0, 127);
			textures[ids[index]] = new TextureHolder(new ByteBuffer(data));
		}
	}

	/**
	 * True when texels are built at 64 x 64, which selects the rasterizer's 64-texel layout.
	 */
	public final boolean isLowDetail(byte check, int id) {
		// The id is not used; every texture has the one size.
		return size == 64;
	}

	/**
	 * True for an opaque texture, whose zero texels are drawn rather than skipped.
	 */
	public final boolean isOpaque(byte check, int id) {
		return textures[id].opaque;
	}

	/**
	 * Returns the texels of the texture (four shade copies of size x size), building them if
	 * needed; null for an unknown id or while its sprites are still being fetched.
	 */
	public final int[] getTexels(int id, int check) {
		if (id < 0 || id >= textures.length)
			return null;
		TextureHolder texture = textures[id];
		if (texture == null)
			return null;
		if (texture.pixels != null) {
			loaded.addLast(texture, 0);
			return texture.pixels;
		}
		// A failed load takes no slot, so remaining is unchanged.
		if (!texture.load(brightness, size, sprites))
			return null;
		// With no slot left, the oldest texture drops its texels and this one takes its slot.
		// remaining stays 0, so at most capacity textures hold texels.
		if (remaining == 0) {
			TextureHolder oldest = (TextureHolder) loaded.pollFirst((byte) 100);
			oldest.reset();
		} else
			remaining--;
		loaded.addLast(texture, 0);
		return texture.pixels;
	}

	/**
	 * Returns the texture's average colour (HSL), or 0 for an unknown id.
	 */
	public final int getAverageColor(byte check, int id) {
		if (id < 0 || id >= textures.length || textures[id] == null)
			return 0;
		return textures[id].averageColor;
	}

	/**
	 * Sets the brightness the palettes are raised to and drops all texels so they are rebuilt
	 * with it. The check is not used.
	 */
	final void applyBrightness(int check, double brightness) {
		this.brightness = brightness;
		reset((byte) 0);
	}

	/**
	 * Drops the texels of every texture. The check is not used.
	 */
	final void reset(byte check) {
		for (int id = 0; id < textures.length; id++) {
			if (textures[id] != null)
				textures[id].reset();
		}
		loaded.clear((byte) 8);
		// All texels are gone, so every slot is free again.
		remaining = capacity;
	}

	/**
	 * Reads the players that came into view, in bit access, until fewer than 11 bits are left in
	 * the packet or the index 2047 ends the list: index (11 bits), update flag (1), discard-path
	 * flag (1), then y and x (5 bits each, signed) relative to the local player. A new player is
	 * given the appearance cached for its index. Ends the bit access. The check is not used.
	 */
	static final void readNewEntities(byte check) {
		while (Node.buffer.bitsAvailable(ClipMixer.timerCount) >= 11) {
			int index = Node.buffer.readBits(-1, 11);
			// 2047 is the end marker, so it is never read as a player index.
			if (index == 2047)
				break;
			if (EntityList.entities[index] == null) {
				PlayerEntity created = new PlayerEntity();
				EntityList.entities[index] = created;
				// A new player takes the appearance last cached for its index, if there is one.
				if (GameLoader.cacheEntries[index] != null)
					created.decode(GameLoader.cacheEntries[index], 1024);
			}
			// Every player read is counted in initCount, whether it is new or already known.
			Indices.entityIndices[ClipMixer.initCount++] = index;
			PlayerEntity player = (PlayerEntity) EntityList.entities[index];
			player.lastUpdateCycle = MouseRecorder.worldOffset;
			if (Node.buffer.readBits(-1, 1) == 1)
				Entity.pendingUpdates[InterfaceComponent.updateCount++] = index;
			int discardPath = Node.buffer.readBits(-1, 1);
			int dy = Node.buffer.readBits(-1, 5);
			// Signed 5 bits: 16 to 31 become -16 to -1, so 30 means -2 tiles.
			if (dy > 15)
				dy -= 32;
			int dx = Node.buffer.readBits(-1, 5);
			if (dx > 15)
				dx -= 32;
			player.setPosition((byte) 124, discardPath == 1, ComponentContext.localPlayer.pathY[0] + dy,
					ComponentContext.localPlayer.pathX[0] + dx);
		}
		Node.buffer.endBitAccess((byte) 51);
	}
}
