/**
 * Created once at class load with 32 entries, all zero.
 */
final class SelectionState {

	/** Hashes cleared by SpriteCanvas.clearBuffers (32 entries). */
	static long[] hashes = new long[32];
}
