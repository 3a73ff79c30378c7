/**
 * Holds the image of the side panel.
 */
final class GameView {

	/** The side panel image, made the drawing target by LinkedNodeList.resetState. */
	static SpriteCanvas current;
}
