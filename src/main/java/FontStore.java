/**
 * Holds a title screen image.
 */
final class FontStore {

	/** Title screen image, dropped by WallObject.clearCaches. */
	static IndexedSprite cache;
}
