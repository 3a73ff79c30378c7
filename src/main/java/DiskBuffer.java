/**
 * Holds the sector buffer that FileCache reads and writes through.
 */
final class DiskBuffer {

	/**
	 * One 520-byte sector: the 8-byte header and 512 data bytes. It also serves for the 6-byte
	 * index entries. All index files share it, so FileCache locks the data file around its use.
	 */
	static byte[] buffer = new byte[520];
}
