/**
 * These statics are created once, when the class is first used, and shared by every reader.
 */
final class PromptData {

	/** Title-screen surface dropped by WallObject.clearCaches. */
	static SpriteCanvas cachedEntry;

	/** Prompt of the chat input when a name is removed from the ignore list (action 5). */
	static Sprite2 defaultPrompt = Assets.fromText("Enter name of player to delete from list", true);
}
