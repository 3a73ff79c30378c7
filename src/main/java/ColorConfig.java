final class ColorConfig {

	/** Set when the game screen is drawn (ScreenRenderer.drawScreen). */
	static boolean redrawFlag;
}
