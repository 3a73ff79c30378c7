final class MenuState {

	/** Start of a sent private message line; the receiver's name follows. */
	static Sprite2 toPrefix = Assets.fromText("To ", true);
}
