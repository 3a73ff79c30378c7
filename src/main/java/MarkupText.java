final class MarkupText {

	/** Start of every script value tag of an interface text ("%1" to "%5"). */
	static Sprite2 colorTagMarker = Assets.fromText("(U", true);
}
