/**
 * Holds the store of the cache reference tables.
 */
final class IndexStore {

	/** The store of index 255 (the reference tables), shared by every cache index. */
	static FileCache dataFile;
}
