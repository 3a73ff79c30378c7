final class Maps {

	/** The tile settings; the same array as Map.tileFlags. */
	static byte[][][] flags = Map.tileFlags;
}
