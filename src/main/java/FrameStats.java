/**
 * Holds the number of urgent update server requests.
 */
final class FrameStats {

	/** Urgent requests queued or in flight (GameState.pool). */
	static int tickCount;
}
