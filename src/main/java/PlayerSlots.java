final class PlayerSlots {

	/** Player index of the local player. */
	static int localIndex = -1;
}
