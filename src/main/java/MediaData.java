final class MediaData {

	/** Dropped by WidgetCache.clearStatics. */
	static IndexedSprite image;
}
