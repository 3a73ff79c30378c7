final class TextLabels {

	/** Width of this text precedes the sender of a private message in the chat area. */
	static Sprite2 fromText = Assets.fromText("From ", true);

	/** Follows the player's name in the chat input line. */
	static Sprite2 nameSuffix = Assets.fromText(": ", true);
}
