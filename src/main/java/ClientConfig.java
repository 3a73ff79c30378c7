final class ClientConfig {

	/** Client revision, reported with errors. */
	static int clientCode = 412;

	/** Extra width around a scrollbar in which a thumb drag goes on (32 while dragging). */
	static int dragMargin;
}
