/**
 * Holds one static flag, which starts false until it is set.
 */
final class OverlayState {

	/** A redraw flag set with Scene.pending by PlainTile.setRedrawFlags. */
	static boolean hidden;
}
