final class ChatPanel {

	/** Set when the chat area has to be drawn again. */
	static boolean redraw;
}
