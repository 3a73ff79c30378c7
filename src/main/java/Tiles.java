final class Tiles {

	/** Per tile, the Ground.marker of the last frame an actor was drawn centred there. */
	static int[][] flags = new int[104][104];
}
