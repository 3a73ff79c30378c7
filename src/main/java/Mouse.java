/**
 * Static holder; buttonDown's value is read as a scroll speed.
 */
final class Mouse {

	/**
	 * Scroll speed of a held scrollbar arrow: the scroll position moves 4 times this per call of
	 * SceneTile.handleScrollbar, and the thumb is dragged only while it is above 0.
	 */
	static int buttonDown;
}
