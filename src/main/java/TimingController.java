/**
 * The millisecond timer, used when the precise timer class cannot be loaded
 * (Sprite2.createInstance). It keeps the times of the last 10 ticks and paces the game loop by
 * their average: when the loop runs slow it runs more than one tick per call, when it runs fast
 * it sleeps the spare time. The class also holds some of the client's shared statics, among them
 * the friend worlds and the add-to-ignore-list action.
 */
final class TimingController extends Frame {

	/** Header of the right-click menu. */
	static Sprite2 chooseOptionLabel = Assets.fromText("Choose Option", true);

	/** Chat effect prefix "wave:" (effect 1). */
	static Sprite2 effectLabel = Assets.fromText("wave:", true);

	/**
	 * World of each friend, parallel to the friend names: 0 offline, a world number, or 5000 plus
	 * the world for a classic world.
	 */
	static int[] friendWorlds = new int[200];

	/**
	 * The open input dialog of DiskWorker.pollInputState: 0 none, 1 a number (packet 122), 2 a
	 * name (packet 51), 3 a text line of up to 40 characters.
	 */
	static int mode;

	/** Chat lines sent. */
	static int pendingCount;

	private static Sprite2 alreadyIgnoredText = Assets.fromText(" is already on your ignore list", true);
	private static Sprite2 removeFirstText = Assets.fromText("Please remove ", true);

	/** Start times of the last 10 ticks, 0 where unknown. */
	private final long[] tickTimes = new long[10];

	/** Ticks per call in 1/256: 256 when the loop keeps up. */
	private int rate = 256;

	/** Milliseconds slept by the last call. */
	private int delay = 1;

	/** Time of the last call. */
	private long now = System.currentTimeMillis();

	/** Slot of tickTimes that is overwritten next. */
	private int slot = 0;

	/** Fraction of a tick carried over to the next call, in 1/256. */
	private int carry;

	/**
	 * Filled with the start time so that the first calls measure from construction.
	 */
	TimingController() {
		for (int i = 0; i < 10; i++) {
			tickTimes[i] = now;
		}
	}

	/**
	 * With the history zeroed, the next 10 calls keep the previous rate and delay, because each
	 * reads a slot still at 0.
	 */
	final void mark() {
		for (int i = 0; i < 10; i++) {
			tickTimes[i] = 0L;
		}
	}

	/**
	 * The time the last 10 calls took gives the rate. When they took less than 10 cycles, the
	 * call sleeps the spare time and one tick is due; when they took longer, no more than
	 * minSleep is slept and the ticks fall behind by the same factor, so 1 to 11 ticks are due.
	 * Below a tenth of the tick rate ticks are dropped.
	 */
	final int sleep(int cycleTime, int minSleep) {
		int lastRate = rate;
		int lastDelay = delay;
		// These defaults hold when the clock has not moved past the slot's time. Rate 300 is then
		// clamped to 256, and the full cycle is slept.
		rate = 300;
		delay = 1;
		now = System.currentTimeMillis();
		if (tickTimes[slot] == 0L) {
			rate = lastRate;
			delay = lastDelay;
		} else if (now > tickTimes[slot]) {
			// With cycleTime 20, 10 ticks in 400 ms give 128, two ticks per call. 10 ticks in 100
			// ms give 512, clamped to 256 with a delay of 20 - 10 = 10 ms.
			rate = (int) ((long) (cycleTime * 2560) / (now - tickTimes[slot]));
		}
		if (rate < 25) {
			rate = 25;
		}
		if (rate > 256) {
			rate = 256;
			delay = (int) ((long) cycleTime - (now - tickTimes[slot]) / 10L);
		}
		if (delay > cycleTime) {
			delay = cycleTime;
		}
		tickTimes[slot] = now;
		slot = (slot + 1) % 10;
		// Time spent sleeping is not the loop's own, so the history is moved past it.
		if (delay > 1) {
			for (int i = 0; i < 10; i++) {
				if (tickTimes[i] != 0L) {
					tickTimes[i] += (long) delay;
				}
			}
		}
		if (delay < minSleep) {
			delay = minSleep;
		}
		DataBlock.sleep((byte) -108, (long) delay);
		int ticks = 0;
		// The loop always runs at least once, since carry stays below 256. Rate 128 from carry 0
		// gives 2 ticks; rate 25 gives 11 ticks with 19 carried.
		while (carry < 256) {
			ticks++;
			carry += rate;
		}
		carry &= 0xff;
		return ticks;
	}

	/**
	 * Adds a name (base-37) to the ignore list, at most 100 names, and tells the server. A name
	 * already ignored, or on the friend list, is refused with a game message.
	 */
	static final void handleEvent(int check, long name) {
		// A zero name is dropped without a message.
		if (name == 0L) {
			return;
		}
		if (SessionState.lastIndex >= 100) {
			gameMessage(Sprite2.ignoreFullMessage);
			return;
		}
		Sprite2 displayName = SceneLoader.encodeBase37((byte) -92, name).toTitleCase((byte) -97);
		for (int i = 0; i < SessionState.lastIndex; i++) {
			if (AssetQueue.timestamps[i] == name) {
				gameMessage(TileShading.concatBuffers(-55, new Sprite2[]{displayName, alreadyIgnoredText}));
				return;
			}
		}
		for (int i = 0; i < CachedFile.friendCount; i++) {
			if (WallDecoration.nameHashes[i] == name) {
				gameMessage(TileShading.concatBuffers(-55, new Sprite2[]{removeFirstText, displayName, LoadingScreen.friendListHint}));
				return;
			}
		}
		// The local list is updated before the packet is sent. SessionState.lastIndex is the
		// list's length.
		AssetQueue.timestamps[SessionState.lastIndex++] = name;
		SceneState.redrawSidebar = true;
		MusicDevice.outBuffer.startPacket(0, Protocol.ADD_IGNORE);
		MusicDevice.outBuffer.writeLong((byte) 126, name);
	}

	/** Adds a game message (type 0, no sender) to the chat box. */
	private static void gameMessage(Sprite2 text) {
		EntityRegistry.addMessage(80, 0, text, ChatSettings.emptyText);
	}
}
