/**
 * compassRowStarts is filled by client.measureSpans in loading step 8.
 */
final class WorldState {

	/** Start of each of the 33 rows of the compass image. */
	static int[] compassRowStarts = new int[33];

	/** Index of the NPC the hint arrow points at. */
	static int hintNpcIndex;
}
