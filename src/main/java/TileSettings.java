final class TileSettings {

	/** Title-screen surface dropped by WallObject.clearCaches. */
	static SpriteCanvas cachedOverlay;
}
