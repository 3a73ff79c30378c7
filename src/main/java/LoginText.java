final class LoginText {

	/** Drawn in place of the cursor while it blinks off. */
	static Sprite2 ignored = Assets.fromText("", true);
}
