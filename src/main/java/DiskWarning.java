/**
 * Holds the cache warning flag shown on the debug overlay.
 */
final class DiskWarning {

	/** Set when a cache file could not be used; the debug overlay shows the warning once. */
	static boolean pending;
}
