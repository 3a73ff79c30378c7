/**
 * Both fields are statics grouped here; they are released or emptied by the resets named below.
 */
final class Buffers {

	/** Released by BaseWidget.clearReferences with the other statics of its group (its use is not in the present code). */
	static Sprite2 scratchBuffer;

	/** A cache emptied by ProtocolException.refreshUi, part of GameState.resetAll. */
	static WidgetCache secondaryBuffer = new WidgetCache(64);
}
