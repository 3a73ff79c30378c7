final class MapCollision {

	/** Dropped by WidgetCache.clearStatics. */
	static IndexedSprite image;
}
