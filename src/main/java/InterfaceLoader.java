final class InterfaceLoader {

	/**
	 * Id of the interface open in the game view, -1 for none; ModelLoader.drawDebugOverlay
	 * animates and draws it over the scene.
	 */
	static int openId = -1;
}
