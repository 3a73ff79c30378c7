/**
 * Holds only a static field, which is null until something assigns it.
 */
final class Slots {

	/** Released by BaseWidget.clearReferences. */
	static int[] pending;
}
