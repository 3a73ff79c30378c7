/**
 * Holds only the static typedChar.
 */
final class KeyState {

	/**
	 * Character of the key event taken last from the key ring (BaseWidget.advanceQueue), read by
	 * DiskWorker.pollInputState.
	 */
	static int typedChar;
}
