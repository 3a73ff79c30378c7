/**
 * Holds the default loc name and the minimap shape.
 */
final class Globals {

	/** Name of a loc whose definition gives none. */
	static Sprite2 emptyText = Assets.fromText("null", true);

	/** Left edge of each row of the round minimap, paired with Session.minimapRowWidths. */
	static int[] minimapRowStarts;
}
