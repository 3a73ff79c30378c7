/**
 * Holds one shared static WidgetCache, constructed with the argument 30.
 */
final class ModelCache {

	/** Lit models of the spot animations, by the spot animation's id (SpotAnimationDefinition.buildModel). */
	static WidgetCache cache = new WidgetCache(30);
}
