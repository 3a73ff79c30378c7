final class ChatState {

	/** Set to 250 ticks by the logout button (content type 205). */
	static int countdown;

	/** Set when the chat area's input line has to be drawn again. */
	static boolean redrawRequired;
}
