/**
 * Holds a static counter that no code in this class resets.
 */
final class UseState {

	/** Counts the "Use" entries added to the menu (ProtocolException.drawMenuOptions). */
	static int useCount;
}
