final class ChatOptionLabels {

	/** Menu option on the sender of a private message. */
	static Sprite2 first = Assets.fromText("Add ignore @whi@", true);
}
