/**
 * Holds one title-screen image and two counters; it has no methods.
 */
final class Counters {

	/** One of the title-screen images, dropped by WallObject.clearCaches. */
	static SpriteCanvas renderer;

	/** Counts the privacy option packets sent from the options interface. */
	static int requestCount;

	/** Next ticket handed out by PlayerSlot. */
	static int ticket;
}
