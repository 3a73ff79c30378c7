/**
 * Holds the hint arrow icons.
 */
final class HintIcons {

	/** Arrows drawn above a hinted NPC (0) or player (1). */
	static Sprite[] sprites;
}
