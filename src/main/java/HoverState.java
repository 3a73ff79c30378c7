/**
 * Tells whether an interface component is the one under the pointer.
 */
final class HoverState {

	/**
	 * Whether component id of the interface drawn in area (0 the game view, 1 the side panel, 2
	 * and 3 the chat box) is the one under the pointer, the component a tooltip (type 8) is shown
	 * for: the hover test the hover colours use. The check argument is not used.
	 */
	static final boolean isHovered(int id, int area, byte check) {
		// id and area are passed on unchanged; the result is whatever matchesTarget decides.
		return ItemAction.matchesTarget(-109, id, area);
	}
}
