/**
 * Holds a copy of the low memory flag.
 */
final class DisplayState {

	/** Low memory mode: the fps and memory figures of the debug overlay turn red sooner. */
	static boolean hidden;
}
