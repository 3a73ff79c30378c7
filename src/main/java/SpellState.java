/**
 * Starts at 0 and only counts up. Nothing here resets it.
 */
final class SpellState {

	/** Counts the "cast on" entries added to the menu (ProtocolException.drawMenuOptions). */
	static int castCount;
}
