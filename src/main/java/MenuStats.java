/**
 * Holds one static counter, starting at zero, shared by all callers.
 */
final class MenuStats {

	/** Counts hovered split private chat lines. */
	static int hoverCount;
}
