/**
 * Shared statics: the game connection kept for a reconnect, the outgoing packet stream, the
 * selected spell's target flags and some of the login and options state.
 */
final class Display {

	/** The outgoing packet stream (the same stream as MusicDevice.outBuffer). */
	static PacketBuffer connection = MusicDevice.outBuffer;

	/** Target flags of the selected spell: bit 1 allows ground items, 2 NPCs, 4 locs, 8 players, 16 items. */
	static int flags;

	/** Debug command that throws on purpose (build type 2 only). */
	static Sprite2 errorCommand = Assets.fromText("::errortest", true);

	/** One of the game-screen images, dropped by WidgetCache.clearStatics. */
	static SpriteCanvas image;

	/** The cache index files, one per js5 index (0 to 11), opened at start. */
	static CachedFile[] indexFiles = new CachedFile[12];

	/** Focus index saved when the report-abuse button opens its interface. */
	static int lastFocusIndex;

	/** Time of the last mouse press, copied once per tick by SceneLoader.restoreState. */
	static long lastPressTime;

	/** The MIDI music device, closed and dropped on shutdown. */
	static MusicDevice menuFrame;

	/** "123 million @whi@(123,456,789 coins)": the text between the millions and the full value. */
	static Sprite2 millionsSuffix = Assets.fromText(" million @whi@(X", true);

	/** Set when a write to the game connection failed; Frame.poll then stops sending. */
	static boolean ready;

	/**
	 * The game connection as it was when the connection was lost. AssetQueue.changeState closes
	 * it on any state other than 20 (logging in) and 40 (reconnecting).
	 */
	static Session stream;

	/** First line of the login box while a profile transfer counts down. */
	static Sprite2 textColor = Assets.fromText("You have only just left another world)3", true);

	/** The sound output, paced by InterfaceController.tickTimer when it has no thread. */
	static PacedSoundOutput ticker;
}
