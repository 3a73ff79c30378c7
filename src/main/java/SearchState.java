/**
 * Holds only a static counter, which is 0 until a search sets it.
 */
final class SearchState {

	/** Number of item search results (client.updateSearch). */
	static int loadCount;
}
