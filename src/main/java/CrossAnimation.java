/**
 * Holds the click cross's age; a cycle of 250 shows frame 2.
 */
final class CrossAnimation {

	/** Age of the click cross; every 100 picks its next frame (4 frames). */
	static int cycle;
}
