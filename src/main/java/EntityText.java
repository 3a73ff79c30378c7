/**
 * Holds the colour tag put between a menu action and a loc name.
 */
final class EntityText {

	/** "Open @cya@Door": the loc name is shown in cyan. */
	static Sprite2 label = Assets.fromText(" @cya@", true);
}
