final class MapData {

	/**
	 * Overlay floor id of each tile, 4 planes x 104 x 104 (allocated by
	 * ComponentContext.resetScene, read from the terrain files).
	 */
	static byte[][][] tileData;
}
