final class ChatInput {

	/** Empty text an input dialogue starts from. */
	static Sprite2 defaultValue = Assets.fromText("", true);

	/** Question of the open input dialogue (add friend, delete friend, add ignore ...). */
	static Sprite2 prompt;
}
