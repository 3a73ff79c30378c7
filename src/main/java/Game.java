import java.awt.Graphics;

/**
 * Holds the graphics of the client canvas and a title screen image.
 */
final class Game {

	/** Title screen background, dropped by BaseWidget.clearReferences. */
	static Sprite background;

	/** Graphics of the client canvas, drawn on directly by LoadingScreen.drawProgressBar. */
	static Graphics screen;
}
