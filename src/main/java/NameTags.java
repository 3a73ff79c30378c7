final class NameTags {

	/** Crown tag of the lower staff rank in a chat name. */
	static Sprite2 firstTag = Assets.fromText("@cr1@", true);
}
