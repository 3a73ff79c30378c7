final class CacheState {

	/** Set while the title-screen images are loaded; SceneTileHelper.clearCaches drops them. */
	static boolean closed;
}
