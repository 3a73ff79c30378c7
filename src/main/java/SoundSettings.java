/**
 * Allocated once at class load with 50 slots, all 0.
 */
final class SoundSettings {

	/** Times each queued sound effect plays, parallel to Session.soundIds (50 entries). */
	static int[] repeatCounts = new int[50];
}
