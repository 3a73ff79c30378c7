/**
 * Holds the decode error text drawn beside the frame rate.
 */
final class DecodeText {

	/** Warning shown with the frame rate for one frame after a decoding error. */
	static Sprite2 warning = Assets.fromText("Decode error", true);
}
