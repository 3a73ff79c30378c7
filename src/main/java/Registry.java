/**
 * Static holder; both arrays are nulled from other classes.
 */
final class Registry {

	/** Released by BaseWidget.clearReferences. */
	static int[] entries;

	/** A sprite decoding table released by GameWindow.clearReferences. */
	static int[] cache;
}
