/**
 * Holds one shared text, built when the class is first used.
 */
final class NoticeText {

	/** First line of the create-account notice. */
	static Sprite2 firstLine = Assets.fromText("To create a new account you need to", true);
}
