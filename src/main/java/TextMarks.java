final class TextMarks {

	/** Cursor of the focused login field. */
	static Sprite2 cursorMark = Assets.fromText("@yel@|", true);
}
