final class DebugFlags {

	/** Shows the frame rate, memory use and warnings at the top right of the game view. */
	static boolean showStats;
}
