/**
 * Holds a title screen image.
 */
final class HudData {

	/** Title screen image, dropped by SceneTileHelper.clearCaches. */
	static SpriteCanvas hudCache;
}
