/**
 * Holds a title screen image.
 */
final class HudData {

	/** Title screen image, dropped by WallObject.clearCaches. */
	static SpriteCanvas hudCache;
}
