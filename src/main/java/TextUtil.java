final class TextUtil {

	/** Joins the texts; the same as TileShading.concatBuffers. */
	static final Sprite2 concat(int mode, Sprite2[] parts) {
		return TileShading.concatBuffers(mode, parts);
	}
}
