final class SpriteIndex {

	/** Number of sprites decoded by Sprite2.decodeTables. */
	static int viewCount;
}
