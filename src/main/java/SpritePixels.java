final class SpritePixels {

	/** Palette index bytes of the sprites decoded by Sprite2.decodeTables. */
	static byte[][] dataBlocks;
}
