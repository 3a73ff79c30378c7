/**
 * Shared statics: the game connection, the chat settings, the welcome screen texts, the
 * sprite decoder's y offsets and the pool of 30000-byte buffers.
 */
final class Font2 {

	/** Welcome screen member credit text for one or two days left. */
	static Sprite2 availableText = Assets.fromText("Your member credit is about to run out)3", true);

	/** The game connection; null while logged out. */
	static Session connection;

	/** Colour of the unread message count on the welcome screen. */
	static Sprite2 countPrefix = Assets.fromText("@gre@", true);

	/** The update server request whose response is being read; null between responses. */
	static TileRenderer fontData;

	/** One of the game-screen images, dropped by WidgetCache.clearStatics. */
	static SpriteCanvas image;

	/** Pool of 30000-byte buffers handed out by InterfaceController.acquireBuffer. */
	static byte[][] largeBuffers = new byte[50][];

	/** Colour tag for a combat level 10 or more above the local player's. */
	static Sprite2 levelTagHighest = Assets.fromText("@gre@", true);

	/** Tile x of each map function icon on the minimap (LandscapeLoader.callCount in use). */
	static int[] mapFunctionX = new int[1000];

	/** Welcome screen text for an account without member credit. */
	static Sprite2 noneRemainingText = Assets.fromText("You are not a member)3 Choose to subscribe and*6nyou(Wll get lots of extra benefits and features)3", true);

	/** Y offsets of the sprites read by Sprite2.decodeTables. */
	static int[] offsets;

	/**
	 * Ticks left after the logout button (content type 205, 250 ticks) during which a lost
	 * connection logs out instead of reconnecting; counted down by GamePackets.tick.
	 */
	static int pendingCount;

	/** Public chat mode: 0 on, 1 friends, 2 off, 3 hide. */
	static int publicChatMode;

	/** Set to have the chat box drawn again on the next frame. */
	static boolean redrawChatbox;

	/**
	 * Restores the game after the server accepted a reconnect (login reply 15 while the
	 * connection was lost): both packet streams start empty, no packet is being read, the menu is
	 * closed and the game runs again. The check argument is not used.
	 */
	static final void reset(int check) {
		// Emptying both buffers discards any half-written or half-read packet from the lost
		// connection.
		MusicDevice.outBuffer.position = 0;
		Node.buffer.position = 0;
		// -1 marks that no packet is being read, so the next read starts with an opcode.
		SceneTile.mode = -1;
		// No options means the menu is closed.
		UiAssets.optionCount = 0;
		IsaacRandom.active = false;
		// The state change comes last, after the streams and menu are cleared.
		AssetQueue.changeState(30, 23626);
	}
}
