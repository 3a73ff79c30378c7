final class TextureStore {

	/** Title-screen surface dropped by WallObject.clearCaches. */
	static SpriteCanvas textures;
}
