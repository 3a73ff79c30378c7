/**
 * Holds a title screen image.
 */
final class FontStore {

	/** Title screen image, dropped by SceneTileHelper.clearCaches. */
	static IndexedSprite cache;
}
