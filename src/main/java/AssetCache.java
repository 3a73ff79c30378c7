/**
 * Static holder only; the image is set and cleared elsewhere.
 */
final class AssetCache {

	/** One of the title-screen images, dropped by WidgetCache.clearStatics. */
	static IndexedSprite image;
}
