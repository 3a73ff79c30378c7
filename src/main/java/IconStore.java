/**
 * Holds the sprite archive of the title screen and one of its images.
 */
final class IconStore {

	/** Title screen image, dropped by SceneTileHelper.clearCaches. */
	static SpriteCanvas cacheSlot;

	/** The archive set by SceneTileHelper.setWorld. */
	static ComponentContext iconCache;
}
