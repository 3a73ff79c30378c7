/**
 * Holds the marker of the actors drawn this frame.
 */
final class Ground {

	/** Stored in Tiles.flags for a tile whose centred actor has been drawn this frame. */
	static int marker;
}
