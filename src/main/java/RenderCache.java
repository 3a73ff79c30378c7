/**
 * Static holder for one font metrics object.
 */
final class RenderCache {

	/** Metrics of the loading-bar font, dropped by NpcDefinition.resetCaches. */
	static java.awt.FontMetrics cachedEntry;
}
