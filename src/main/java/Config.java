/**
 * Holds the write position of the key event ring; Queue.head is the read position.
 */
final class Config {

	/** Write position of the 128-entry key event ring (Queue.head is the read position). */
	static int queueLength;
}
