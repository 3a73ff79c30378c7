final class SkeletonStore {

	/** Title-screen table dropped by SceneTileHelper.clearCaches. */
	static int[] skeletons;
}
