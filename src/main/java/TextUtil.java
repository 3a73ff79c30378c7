final class TextUtil {

	/** Prompt of the chat input when a name is asked for (mode 2). */
	static Sprite2 namePrompt = Assets.fromText("Enter name:", true);

	/** Joins the texts; the same as TileShading.concatBuffers. */
	static final Sprite2 concat(int mode, Sprite2[] parts) {
		return TileShading.concatBuffers(mode, parts);
	}
}
