/**
 * Holds the ground item lists.
 */
final class GroundObjects {

	/** The ground items of every tile by plane, x and y; null for a tile without items. */
	static LinkedNodeList[][][] tiles = new LinkedNodeList[4][104][104];
}
