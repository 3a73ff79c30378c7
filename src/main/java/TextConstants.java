final class TextConstants {

	/** The empty text. */
	static Sprite2 empty = Assets.fromText("", true);

	/** Separator of the region coordinates in a map file name. */
	static Sprite2 separator = Assets.fromText("_", true);
}
