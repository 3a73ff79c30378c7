final class LocationCache {

	/**
	 * x of the hint arrow's target within its tile, in 1/128 tile units (CachedFile.drawCompass
	 * adds it to the target tile's fine x).
	 */
	static int setupCount;
}
