/**
 * Holds one static reference, which starts null until something assigns it.
 */
final class Panels {

	/** Dropped by BaseWidget.clearReferences. */
	static Object root;
}
