final class SpriteOffsets {

	/** X offsets of the sprites decoded by Sprite2.decodeTables. */
	static int[] cacheSizes;
}
