/**
 * Both arrays are replaced by ComponentContext.resetScene for each new region; before the first
 * call they are null.
 */
final class BlendBuffers {

	/** Per-row sums of the underlay hues and hue divisors in the blend window (104 rows). */
	static int[] hueSums;
	static int[] hueDivisorSums;
}
