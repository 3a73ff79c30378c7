/**
 * Holds the welcome screen text for a login on the same day.
 */
final class DurationTexts {

	/** Shown for the last login when it was less than a day ago. */
	static Sprite2 noneText = Assets.fromText("earlier today", true);
}
