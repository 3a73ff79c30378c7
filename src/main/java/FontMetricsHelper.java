/**
 * Holds a view of the player setting values.
 */
final class FontMetricsHelper {

	/** The player setting (varp) values by index: the same array as Messages.indexBuffer. */
	static int[] indexBuffer = Messages.indexBuffer;
}
