/**
 * The sound effect queue's delays (SceneRenderer.processLoadQueue).
 */
final class SoundTimers {

	/**
	 * Ticks before each queued sound effect plays, parallel to Session.soundIds (50 entries);
	 * counted down each tick, then kept below 0 until the entry is removed.
	 */
	static int[] delays = new int[50];
}
