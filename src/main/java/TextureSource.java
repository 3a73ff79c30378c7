/**
 * Each method takes a region byte with an int location, or a pair of ints, and returns an
 * occupancy flag, a walkable flag, a column array or a height.
 */
interface TextureSource {

	boolean isOccupied(byte region, int location);

	boolean isWalkable(byte region, int location);

	int[] getColumn(int x, int z);

	int getHeight(byte plane, int level);

}
