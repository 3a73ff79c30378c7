final class ChatFilters {

	/** Interface open in the chat box, -1 for none. */
	static int lastIndex = -1;

	/** Private chat filter: 0 on, 1 friends, 2 off. */
	static int privateFilter;
}
