/**
 * Holds the key code of the key event taken off the ring last.
 */
final class Current {

	/** Key code of the key event taken last from the key ring (BaseWidget.advanceQueue). */
	static int item;
}
