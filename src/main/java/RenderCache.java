final class RenderCache {

	/** Metrics of the loading-bar font, dropped by LocDefinition.resetCaches. */
	static java.awt.FontMetrics cachedEntry;
}
