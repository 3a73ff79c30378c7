/**
 * Holds static counters only; each starts at zero, shared by all callers.
 */
final class MenuCounters {

	/** Counts staff options added to the chat box menu (DataBlock.buildChatMenu). */
	static int loginCount;

	/** Counts staff options added to the split private chat menu. */
	static int staffOptions;
}
