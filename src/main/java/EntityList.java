/**
 * Shared statics: the player table, the base-37 name alphabet, the title runes and some of the
 * login and camera state.
 */
final class EntityList {

	/** Characters of the base-37 name digits: 0 is '_', 1 to 26 'a' to 'z', 27 to 36 '0' to '9'. */
	static byte[] alphabet = { '_', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
			'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9' };

	/** Music archive of the track staged by SessionHandler.startSession; null when none is staged. */
	static ComponentContext currentContext;

	/** The players by index; slot 2047 is the local player. */
	static PlayerEntity[] entries = new PlayerEntity[2048];

	/** The same player table as entries, read as mobs. */
	static Entity[] entities = entries;

	/** The rune sprites of the title screen flames. */
	static IndexedSprite[] iconSprites;

	/** The port the login connects to; a failed attempt switches to the other one. */
	static int modeIndex;

	/**
	 * Share (in thousandths) of the remaining angle the scripted camera turns each tick, on top of
	 * Cache.minStep.
	 */
	static int smoothing;

	/** Counts the menu options added for challenge lines (type 8) of the chat box. */
	static int tally;

	/** Third line of the title screen's new-user notice. */
	static Sprite2 thirdLine = Assets.fromText("and choose the (Wcreate account(W", true);
}
