final class LoginState {

	/** Crown tag of the higher staff rank in a chat name; the name gets icon 2. */
	static Sprite2 spareText = Assets.fromText("@cr2@", true);
}
