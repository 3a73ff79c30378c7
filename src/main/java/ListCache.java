/**
 * Holds shared statics: a WidgetCache built with 30, a LinkedNodeList registry, scratch int arrays
 * of 1000 and 2000 entries, text labels built once in the static block, and counters. clearAll
 * drops these references.
 */
final class ListCache {
	static WidgetCache cacheRegistry = new WidgetCache(30);
	static int[] tempInts;
	static int[] scratchInts;
	static Sprite2 shortMonthLabel;
	static LinkedCache pixelCache;
	static int hitCount;
	static Sprite2 separatorLabel;
	static LinkedNodeList registry;
	static int loadedCount;
	static Sprite2 backVmidLabel;
	static Sprite2 xLabel;
	static int sourceIndex;
	static int sequenceNumber;
	static Sprite2 importedMapsLabel;
	static long sessionTime;

	public static void clearAll(boolean clearAll) {
		try {
			cacheRegistry = null;
			// With false, only cacheRegistry is dropped. hitCount, loadedCount, sourceIndex,
			// sequenceNumber and sessionTime are left as they are either way.
			if (!clearAll)
				return;
			registry = null;

			pixelCache = null;
			tempInts = null;

			shortMonthLabel = null;

			importedMapsLabel = null;

			backVmidLabel = null;

			separatorLabel = null;

			xLabel = null;

			scratchInts = null;

		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "hd.A(" + clearAll + ')');
		}
	}

	static {
		importedMapsLabel = Assets.fromText("Imported maps", true);

		separatorLabel = Assets.fromText("_", true);

		scratchInts = new int[1000];
		sessionTime = 0L;
		backVmidLabel = Assets.fromText("backvmid1", true);
		tempInts = new int[2000];
		shortMonthLabel = Assets.fromText("Jan", true);
		registry = new LinkedNodeList();
		xLabel = Assets.fromText("(X", true);
		sequenceNumber = 0;

	}

	/** Camera pitch speed from the up/down arrow keys, eased toward +12 or -12 and back to 0. */
	static int pitchDelta;

	/** Flashing tabs reported to the server (opcode 145). */
	static int sentCount;
}
