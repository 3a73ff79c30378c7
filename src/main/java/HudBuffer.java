/**
 * Holds a game-screen image.
 */
final class HudBuffer {

	/** One of the game-screen images, dropped by WidgetCache.clearStatics. */
	static SpriteCanvas image;
}
