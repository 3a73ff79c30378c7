final class MenuText {

	/** Start of a use option; the item name follows. */
	static Sprite2 useVerb = Assets.fromText("Use ", true);
}
