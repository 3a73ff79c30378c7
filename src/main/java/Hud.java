/**
 * Holds a definition cache emptied when the client resets.
 */
final class Hud {

	/** Definitions by id, emptied by SceneRenderer.resetLabel when the client resets. */
	static WidgetCache panel = new WidgetCache(64);
}
