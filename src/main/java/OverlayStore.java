final class OverlayStore {

	/** Spot animation definitions by id (LocDefinition.loadSprite). */
	static WidgetCache cache = new WidgetCache(64);
}
