/**
 * Static holder; the cache is created with a size of 64.
 */
final class Resources {

	/** Cache cleared by TileShading.flushCaches. */
	static WidgetCache cache = new WidgetCache(64);

	/** The config archive the item definitions are read from (ScreenRenderer.loadItemDefinition). */
	static ComponentContext configArchive;
}
