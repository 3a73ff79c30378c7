final class Settings {

	/** Split private chat: 0 when private messages are shown in the chat area. */
	static int privateMode;
}
