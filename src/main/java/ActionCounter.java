/**
 * Static-only holder; the count starts at zero and nothing here resets it.
 */
final class ActionCounter {

	/** Counts the welcome-screen button actions handled by InterfaceScreen. */
	static int count;
}
