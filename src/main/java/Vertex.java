/**
 * Holds the static idle counter, an int starting at 0.
 */
final class Vertex {

	/** Cycles without mouse or key input; reset by every input event. */
	static int idleTicks;
}
