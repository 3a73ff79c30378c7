/**
 * Replaced by ComponentContext.resetScene for each new region; null before the first call.
 */
final class BlendTotals {

	/** Per-row sums of the underlay lightness in the blend window (104 rows). */
	static int[] lightnessSums;
}
