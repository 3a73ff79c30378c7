/**
 * Holds the size of the ignore list.
 */
final class IgnoreList {

	/** Names on the ignore list (at most 100). */
	static int count;
}
