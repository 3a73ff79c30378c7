/**
 * Holds the ground item lists.
 */
final class GroundObjects {

	/** The ground items of every tile by plane, x and y; null for a tile without items. The same array as WorldScene.viewRadius. */
	static LinkedNodeList[][][] tiles = WorldScene.viewRadius;
}
