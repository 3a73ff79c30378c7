/**
 * 256 x 128 = 32768 ints, one per flame cell, the same size as the buffer it is swapped with.
 */
final class BlurBuffer {

	/** Second 256 x 128 cell buffer of the title flames; swapped with FlameBuffer.lookupTable. */
	static int[] slotIds = new int[32768];
}
