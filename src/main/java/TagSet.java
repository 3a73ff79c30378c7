final class TagSet {

	/** The "%4" tag of interface texts, replaced by the fourth value (ScreenRenderer.applyColorTags). */
	static Sprite2 fourthColorTag = Assets.fromText("(U4", true);
}
