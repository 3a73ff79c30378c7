/**
 * Holds only a static field, which is null until something assigns it.
 */
final class SkeletonStore {

	/** Title-screen table dropped by WallObject.clearCaches. */
	static int[] skeletons;
}
