/**
 * The text is built once, when this class is first used.
 */
final class PromptTexts {

	/** Welcome screen member text (content type 667) when no member days are left. */
	static Sprite2 noDaysText = Assets.fromText("You have no member credit)3", true);
}
