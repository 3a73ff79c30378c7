/**
 * These tables are indexed by 4 planes and a 104 by 104 scene.
 */
final class WorldScene {

	/** Ground items on each tile, [plane][x][y]. */
	static LinkedNodeList[][][] viewRadius = new LinkedNodeList[4][104][104];

	/** Underlay id of each tile, [plane][x][y] (CachedFile.decodeTile, ComponentContext.resetScene). */
	static byte[][][] wallShading = new byte[4][104][104];
}
