final class OverlayState {

	/** Set by UiText.setRedrawFlags. */
	static boolean hidden;
}
