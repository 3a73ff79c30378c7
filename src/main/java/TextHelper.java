final class TextHelper {

	/** Type of the hint arrow: 0 none, 1 NPC, 2 tile, 10 player. */
	static int hintType;
}
