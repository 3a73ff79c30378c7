/**
 * Holds the decoded sound effects of the sound queue.
 */
final class EffectCache {

	/**
	 * The decoded effect of each queued sound, parallel to Session.soundIds; null until
	 * SceneRenderer.processLoadQueue loads it. The 50 slots are SceneState.pendingFrames.
	 */
	static SoundEffect[] effects = SceneState.pendingFrames;
}
