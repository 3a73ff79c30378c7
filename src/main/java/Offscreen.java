import java.awt.Image;

/**
 * Holds only this image, which is null until something assigns it.
 */
final class Offscreen {

	/** Image the loading bar is drawn into before it is copied to the screen. */
	static Image image;
}
