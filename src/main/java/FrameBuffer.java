/**
 * Holds the scanline table of the side panel.
 */
final class FrameBuffer {

	/** Start offset of each scanline of the side panel image, set up by Rasterizer.initBuffer. */
	static int[] pixels;
}
