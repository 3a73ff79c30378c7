final class ChatState {

	/** Set when the chat area's input line has to be drawn again. */
	static boolean redrawRequired;
}
