/**
 * Holds the heat buffer of the title screen flames.
 */
final class FlameBuffer {

	/** 128 x 256 heat values; SpriteCanvas.renderFlame swaps it with BlurBuffer.slotIds. */
	static int[] lookupTable = new int[32768];
}
