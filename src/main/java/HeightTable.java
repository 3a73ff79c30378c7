/**
 * Holds the heights of the sprites read by Sprite2.decodeTables.
 */
final class HeightTable {

	/** Height of each sprite of the last sprite file. */
	static int[] heights;
}
