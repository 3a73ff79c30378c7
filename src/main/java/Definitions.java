/**
 * Holds the sound effect volume setting.
 */
final class Definitions {

	/** Volume the queued sound effects are mixed at (0..127); 127 is full volume. */
	static int soundVolume = 127;
}
