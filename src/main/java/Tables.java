final class Tables {

	/** Released by BaseWidget.clearReferences. */
	static int[] cache;

	/** Key codes of the 128-entry key event queue, read at Queue.head. */
	static int[] states = new int[128];
}
