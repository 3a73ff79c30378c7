/**
 * Holds the item definition cache that ItemDefinition.clearCaches empties with the item sprite cache.
 */
final class DefinitionStore {

	/** Item definitions by id: the cache VisibilityMap.loadDefinition fills (PacketBuffer). */
	static WidgetCache cache = PacketBuffer.definitionCache;
}
