/**
 * Holds the texts being typed: the chat line, the input dialogues and the report-abuse name, and
 * the debug command that marks the scene.
 */
final class InputState {

	/** The chat line being typed; DiskWorker.pollInputState sends it on enter. */
	static Sprite2 chatInput = Assets.fromText("", true);

	/** Debug command (privilege 2) that sets SceneCollisionMap.dirtyFlag. */
	static Sprite2 debugCommand = Assets.fromText("::lag", true);

	/** Text of the amount, name and search dialogues (TimingController.mode 1 to 3). */
	static Sprite2 dialogInput = Assets.fromText("", true);

	/** The empty text a sent chat line is reset to. */
	static Sprite2 emptyText = Assets.fromText("", true);

	/** Name typed into the report-abuse interface, at most 12 characters. */
	static Sprite2 fieldInput = Assets.fromText("", true);

	/** The search text the object list of the search dialogue was last built for. */
	static Sprite2 lastInputText;

	/** Text of the friend and ignore list dialogues (SceneLoader.debugMode), at most 80 characters. */
	static Sprite2 promptInput = Assets.fromText("", true);
}
