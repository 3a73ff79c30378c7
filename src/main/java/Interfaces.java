/**
 * Holds the y coordinate of the cross drawn at a click.
 */
final class Interfaces {

	/** Screen y of the click cross (the x is MouseClick.x). */
	static int clickY;
}
