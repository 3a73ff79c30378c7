/**
 * Holds the eight click cross frames: four yellow, then four red.
 */
final class CrossSprites {

	/** The click cross frames: 0-3 yellow, 4-7 red ("cross"). */
	static Sprite[] frames;
}
