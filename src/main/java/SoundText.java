/**
 * Built once at class load, so the same text object is reused.
 */
final class SoundText {

	/** Warning shown in the debug overlay after a sound error (AnimationDefinition.drawDebugOverlay). */
	static Sprite2 warning = Assets.fromText("Sound error", true);
}
