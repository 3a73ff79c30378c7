/**
 * Holds one cache, created once when the class first loads.
 */
final class Palette {

	/** A definition cache emptied by ProtocolException.refreshUi, part of GameState.resetAll. */
	static WidgetCache primaryBuffer = new WidgetCache(64);
}
