/**
 * Starts at 0, so the pool holds no 5000-byte buffers at first.
 */
final class BufferCounts {

	/** Number of pooled 5000-byte buffers in ArrayPool.mediumBuffers. */
	static int mediumCount;
}
