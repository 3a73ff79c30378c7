final class StatusText {

	/** Warning shown in the debug overlay after a disk error (AnimationDefinition.drawDebugOverlay). */
	static Sprite2 diskWarning = Assets.fromText("Disk error", true);

	/** Start of the system update countdown. */
	static Sprite2 updatePrefix = Assets.fromText("System update in: ", true);
}
