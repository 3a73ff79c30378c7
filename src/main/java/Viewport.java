/**
 * Holds the side panel surface, which is null until assigned.
 */
final class Viewport {

	/** Surface of the side panel (190 x 261), shown at (553, 205). */
	static SpriteCanvas panel;
}
