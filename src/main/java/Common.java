final class Common {

	/** One of the cache indexes; its unpacked files are dropped by GameState.resetAll. */
	static ComponentContext sharedCache;
}
