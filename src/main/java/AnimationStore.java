final class AnimationStore {

	/** Title-screen images, dropped by SceneTileHelper.clearCaches. */
	static IndexedSprite[] frames;
}
