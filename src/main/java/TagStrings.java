final class TagStrings {

	/** The crown tag of a player moderator's name. */
	static Sprite2 secondTag = Assets.fromText("@cr2@", true);
}
