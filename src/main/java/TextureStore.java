final class TextureStore {

	/** Title-screen surface dropped by SceneTileHelper.clearCaches. */
	static SpriteCanvas textures;
}
