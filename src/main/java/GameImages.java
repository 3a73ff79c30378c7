/**
 * Holds the compass sprite.
 */
final class GameImages {

	/** The compass drawn above the minimap, rotated with the camera. */
	static Sprite compass;
}
