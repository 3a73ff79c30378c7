final class MusicState {

	/** Group of the current music track, -1 for none. */
	static int musicGroup = -1;
}
