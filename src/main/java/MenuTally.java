/**
 * Holds one static counter, starting at zero, shared by all callers.
 */
final class MenuTally {

	/** Counts player options added to the split private chat menu. */
	static int playerOptions;
}
