final class RegionUtil {

	/**
	 * Flattens the 8 x 8 tile chunk at (x, y) of plane, for a chunk of a dynamic region that has
	 * no source: its heights become 0, then the edges on the low x and low y sides take the
	 * heights of the tiles next to them, and the corner the first neighbour height that is not 0
	 * (west, south, then south-west). The check is not used.
	 */
	static final void clearChunk(int y, boolean check, int plane, int x) {
		// Indexed [x][y]; x + 7 and y + 7 must lie inside this plane.
		int[][] heights = Terrain.lightIntervals[plane];
		for (int dx = 0; dx < 8; dx++) {
			for (int dy = 0; dy < 8; dy++) {
				heights[x + dx][y + dy] = 0;
			}
		}
		// Starts at 1 because the corner tile is set separately below; x 0 has no west neighbour.
		if (x > 0) {
			for (int dy = 1; dy < 8; dy++) {
				heights[x][y + dy] = heights[x - 1][y + dy];
			}
		}
		if (y > 0) {
			for (int dx = 1; dx < 8; dx++) {
				heights[x + dx][y] = heights[x + dx][y - 1];
			}
		}
		// Checked after both edges are copied, so a zero neighbour leaves the corner at 0.
		if (x > 0 && heights[x - 1][y] != 0) {
			heights[x][y] = heights[x - 1][y];
		} else if (y > 0 && heights[x][y - 1] != 0) {
			heights[x][y] = heights[x][y - 1];
		} else if (x > 0 && y > 0 && heights[x - 1][y - 1] != 0) {
			heights[x][y] = heights[x - 1][y - 1];
		}
	}
}
