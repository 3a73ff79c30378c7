/**
 * Holds the tile y of the walk destination flag.
 */
final class FlagPosition {

	/** Tile y of the flag drawn on the minimap, paired with MapMarker.flagX. */
	static int flagY;
}
