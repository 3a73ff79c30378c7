final class ChatFilter {

	/** Public chat filter: 0 on, 1 friends, 2 off, 3 hide. */
	static int publicMode;
}
