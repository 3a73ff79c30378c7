final class ColorJitter {

	/** Random drift of the map's colours: hue -8..8 and lightness -16..16. */
	static int jitterX;
	static int jitterY;
}
