final class KeyState {

	/**
	 * Character of the key event taken last from the key ring (BaseWidget.advanceQueue), read by
	 * PacketWorker.pollInputState.
	 */
	static int typedChar;
}
