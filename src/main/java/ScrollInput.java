final class ScrollInput {

	/** Set while a scrollbar thumb is being dragged (GameScreen.handleScrollbar). */
	static boolean thumbDragged;
}
