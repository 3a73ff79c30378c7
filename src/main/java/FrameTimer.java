/**
 * Holds the frame rate shown on the debug overlay.
 */
final class FrameTimer {

	/** Frames drawn per second. */
	static int fps;
}
