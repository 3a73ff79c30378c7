/**
 * Static holder for the click cross's screen x coordinate.
 */
final class MouseClick {

	/** Screen x of the click cross (the y is Interfaces.clickY). */
	static int x;
}
