final class LabelTexts {

	/** Start of a friend's world line when the friend is on this world; the world number follows. */
	static Sprite2 currentWorldLabel = Assets.fromText("@gre@World", true);
}
