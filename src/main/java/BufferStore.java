/**
 * Room for 1000 buffers, so no more than 1000 can be held at once.
 */
final class BufferStore {

	/** Pool of 100-byte buffers; GameText.smallCount of them are held. */
	static byte[][] smallBuffers = new byte[1000][];
}
