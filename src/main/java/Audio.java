/**
 * Holder class only; its one cache is emptied on a full reset.
 */
final class Audio {

	/** A definition cache emptied by GameWindow.shutdownAudio, part of GameState.resetAll. */
	static WidgetCache sound = new WidgetCache(64);
}
