final class LoginPrompts {

	/** Label of the password line of the login box. */
	static Sprite2 passwordLabel = Assets.fromText("Password: ", true);
}
