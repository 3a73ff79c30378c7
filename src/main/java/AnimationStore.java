/**
 * Static holder only; the frames are set and dropped elsewhere.
 */
final class AnimationStore {

	/** Title-screen images, dropped by WallObject.clearCaches. */
	static IndexedSprite[] frames;
}
