final class ClickState {

	/** Ticks until the pending music track starts (the fade of the current one). */
	static int clickCount;

	/** Click cross shown: 0 none, 1 yellow (walk), 2 red (action). */
	static int crossType;
}
