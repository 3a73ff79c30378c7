final class TileSettings {

	/** Title-screen surface dropped by SceneTileHelper.clearCaches. */
	static SpriteCanvas cachedOverlay;
}
