/**
 * Shared statics: the player index list, the CRC-32 table, the animation archive, the profile
 * transfer countdown and the menu position.
 */
final class Indices {

	/** Indices of the players in the local player list, in update order. */
	static int[] entityIndices = new int[2048];

	/** The same list as entityIndices, read after the player update. */
	static int[] activeIndices = entityIndices;

	/** The same list as entityIndices, read when ticking the overhead texts. */
	static int[] bitMasks = entityIndices;

	/** The same list as entityIndices, read when building the menu. */
	static int[] indices = entityIndices;

	/** The config archive the animation definitions (group 12) are read from. */
	static ComponentContext archive;

	/** Ticks left of a profile transfer (login reply 21), shown in seconds. */
	static int countdown;

	/** CRC-32 lookup table of the reversed polynomial 0xEDB88320, used by Messages. */
	static int[] crcTable = new int[256];

	/** Top edge of the open menu. */
	static int menuTop;

	static {
		// Reflected form: shift right, and XOR in the polynomial when the bit shifted out was 1.
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? c >>> 1 ^ 0xedb88320 : c >>> 1;
			}
			// Entry n is the CRC of byte n alone: entry 0 is 0 and entry 128 is 0xEDB88320.
			crcTable[n] = c;
		}
	}
}
