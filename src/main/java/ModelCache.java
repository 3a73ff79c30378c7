final class ModelCache {

	/** Lit models of the spot animations, by the spot animation's id (OverlayRenderer.buildModel). */
	static WidgetCache cache = new WidgetCache(30);
}
