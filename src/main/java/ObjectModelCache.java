/**
 * Holds one shared cache reference and no state of its own.
 */
final class ObjectModelCache {

	/**
	 * Finished loc models by id, type and orientation (LocDefinition's model lookup); the same
	 * cache as WallObject.cachePool, which CachedFile.resetCaches empties with the other loc
	 * caches.
	 */
	static WidgetCache models = WallObject.cachePool;
}
