/**
 * This is one text shared by all interface text colouring.
 */
final class WorldView {

	/** The "%2" tag of interface texts, replaced by the second value (ScreenRenderer.applyColorTags). */
	static Sprite2 secondColorTag = Assets.fromText("(U2", true);
}
