final class SpriteStore {

	/** Cache of item sprites, cleared with the item caches (EntityDef.clearCaches). */
	static WidgetCache cache = new WidgetCache(100);
}
