/**
 * Holds the hinted player.
 */
final class HintTarget {

	/** Index of the player the hint arrow points at (hint type 10). */
	static int playerIndex;
}
