final class TextMetrics {

	/** Metrics of the loading-bar font. */
	static java.awt.FontMetrics fontMetrics;
}
