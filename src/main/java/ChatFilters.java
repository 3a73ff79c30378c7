final class ChatFilters {

	/** Interface open in the chat box, -1 for none. */
	static int lastIndex = -1;
}
