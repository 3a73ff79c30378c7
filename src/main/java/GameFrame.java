import java.awt.Graphics;

/**
 * Holds the graphics the chat box is drawn to.
 */
final class GameFrame {

	/** Graphics of the client canvas. */
	static Graphics graphics;
}
