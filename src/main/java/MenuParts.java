final class MenuParts {

	/** Between the selected item and a loc in a use option. */
	static Sprite2 joinText = Assets.fromText(" with @cya@", true);
}
