final class ListState {

	/** Counts changes of the friend list (ClipMixer.flushQueue). */
	static int changeCount;
}
