final class ChatBox {

	/** The split private chat setting: 0 shows private messages in the chat box only. */
	static int mode;
}
