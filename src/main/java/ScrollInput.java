/**
 * thumbDragged carries over to the next handleScrollbar call, where it widens the hit zone.
 */
final class ScrollInput {

	/** Set while a scrollbar thumb is being dragged (SceneTile.handleScrollbar). */
	static boolean thumbDragged;
}
