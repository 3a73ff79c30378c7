/**
 * Holds a single cache, built once when the class first loads.
 */
final class OverlayStore {

	/** Spot animation definitions by id (NpcDefinition.loadSprite). */
	static WidgetCache cache = new WidgetCache(64);
}
