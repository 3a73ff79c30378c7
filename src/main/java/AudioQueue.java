/**
 * Holder class only; the count is shared through this static field.
 */
final class AudioQueue {

	/** Number of queued sound effects (Session.soundIds and the arrays beside it). */
	static int count;
}
