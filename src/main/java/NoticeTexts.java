/**
 * Holds one shared text, built when the class is first used.
 */
final class NoticeTexts {

	/** Welcome screen text of content type 661 when no date is set. */
	static Sprite2 neverText = Assets.fromText("Never", true);
}
