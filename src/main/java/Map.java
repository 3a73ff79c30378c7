final class Map {

	/**
	 * The tile settings of the loaded region, 4 planes x 104 x 104: 1 blocked, 2 bridge (the
	 * tile's objects belong to the plane below), 4 under a roof, 8 drawn on the lowest plane,
	 * 16 not drawn. The terrain files set them (CachedFile) and each region load clears them
	 * (LockHolder). lightShading, defaultFlag, tileSettings, p and Maps.flags are the same array.
	 */
	static byte[][][] tileFlags = new byte[4][104][104];
	/**
	 * These are aliases, not copies: a write through any of these names is seen through all of
	 * them.
	 */
	static byte[][][] lightShading = tileFlags;
	static byte[][][] defaultFlag = tileFlags;
	static byte[][][] tileSettings = tileFlags;
	static byte[][][] p = tileFlags;

	/** Loc definitions by id; CachedFile.resetCaches empties it with the loc model caches. */
	static WidgetCache cache = new WidgetCache(64);

	/** Height of the camera above the player, eased toward the terrain (MouseHandler.updateCamera). */
	static int cameraHeight;

	/** Dropped by WidgetCache.clearStatics. */
	static IndexedSprite image;

	/** Flame field of the title screen, 128 x 256 (GameLoader allocates it). */
	static int[] mapLayer;

	/** Screen y of the minimap target marker, -1 when there is none (PlainTile). */
	static int minimapY = -1;

	/** Suffix of an amount shown in thousands. */
	static Sprite2 thousandsSuffix = Assets.fromText("K", true);

	/**
	 * Registers index with the update server's table of indexes (WidgetCache.widgetArray, by
	 * index number) and asks for the master reference table (group 255 of archive 255), which
	 * holds the checksum of every index's reference table. When it arrives, each registered
	 * index is asked for its own reference table with that checksum (ResourceRequest.markRequest).
	 * A request already queued is not queued again, so the first index to register asks for the
	 * master table and the others wait for the same answer. guard is the check value -1.
	 */
	static final void register(ResourceRequest index, int guard, int indexId) {
		// An index registered under an id already used replaces the one stored before.
		WidgetCache.widgetArray[indexId] = index;
		Flags.notifyEntry((byte) 0, null, true, 0, 255, 255, -12381);
	}

	/**
	 * Empties the spot animation caches (definitions and models); part of GameState.resetAll.
	 * The flag is not used.
	 */
	static final void reset(boolean flag) {
		OverlayStore.cache.releaseAll(-17);
		ModelCache.cache.releaseAll(-17);
	}
}
