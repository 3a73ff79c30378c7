/**
 * Holds the sprite archive of the title screen and one of its images.
 */
final class IconStore {

	/** Title screen image, dropped by WallObject.clearCaches. */
	static SpriteCanvas cacheSlot;

	/** The archive set by WallObject.setWorld. */
	static ComponentContext iconCache;
}
