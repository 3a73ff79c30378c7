final class IntCache {

	/** Dropped with the other shared tables by SceneTileHelper.clearCaches. */
	static int[] cachedInts;
}
