/**
 * Holds one static reference, which starts null until something assigns it.
 */
final class Overlays {

	/** Dropped by BaseWidget.clearReferences. */
	static Object layer;
}
