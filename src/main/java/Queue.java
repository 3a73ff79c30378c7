/**
 * Holds a single static index and no instance state.
 */
final class Queue {

	/** Read position in the 128-entry key event queue (Assets.lookupTable and Tables.states). */
	static int head;
}
