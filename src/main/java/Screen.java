final class Screen {

	/** Set when the whole frame must be drawn again (FileCache.drawTitle). */
	static boolean fullRedraw;

	/** Width of the game canvas. */
	static int width = 765;

	/** The chat area's background (Protocol.CHAT_BACKGROUND), loaded with the game screen's sprites. */
	static IndexedSprite background;

	/**
	 * Starts a frame of the chat area: its surface (IsaacRandom.helper, 479 x 96) becomes the
	 * drawing target and gets its background; DiskWorker.paintHud shows it when the chat is
	 * drawn. The check is not used.
	 */
	static final void clearFrame(int check) {
		IsaacRandom.helper.paintBuffer(false);
		// Must follow paintBuffer, so the background lands on the chat surface and not on the
		// previous target.
		background.drawClipped(0, 0);
	}
}
