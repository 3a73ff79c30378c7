final class SpriteStore {

	/** Cache of item sprites, cleared with the item caches (ItemDefinition.clearCaches). */
	static WidgetCache cache = new WidgetCache(100);
}
