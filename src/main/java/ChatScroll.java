final class ChatScroll {

	/** Height of the chat area's message list: 14 per line plus 7, at least 78. */
	static int contentHeight;
}
