/**
 * Holds only a static field. Nothing here allocates the array.
 */
final class SearchList {

	/** Names of the items found by the item search (client.updateSearch). */
	static Sprite2[] entries;
}
