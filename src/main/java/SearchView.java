final class SearchView {

	/** Scroll position of the item search results. */
	static int stateCount;
}
