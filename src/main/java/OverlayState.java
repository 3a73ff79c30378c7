final class OverlayState {

	/** A redraw flag set with Scene.pending by UiText.setRedrawFlags. */
	static boolean hidden;
}
