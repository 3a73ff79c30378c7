/**
 * Holds the multi-combat icon.
 */
final class HintSprites {

	/** Icon drawn at (472, 296) of the game view in a multi-combat area. */
	static Sprite arrow;
}
