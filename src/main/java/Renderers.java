/**
 * Static holder for one table array.
 */
final class Renderers {

	/** A sprite decoding table released by GameWindow.clearReferences. */
	static int[] cache;
}
