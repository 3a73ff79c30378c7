final class Terrain {

	/**
	 * Height of each tile corner, [plane][x][y], negative upwards (CachedFile.decodeTile): the
	 * same 4 x 105 x 105 array as NpcEntity.lightingGrid, which the scene building and
	 * WallObject.interpolateHeight read. 105 so the far corners of the last tiles exist.
	 */
	static int[][][] lightIntervals = NpcEntity.lightingGrid;
}
