final class TextConstants {

	/** The empty text. */
	static Sprite2 empty = Assets.fromText("", true);
}
