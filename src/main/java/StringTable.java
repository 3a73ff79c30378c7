final class StringTable {

	/** Colour of an item amount of a million or more (PlayerEntity.buildSprite). */
	static Sprite2 millionsPrefix = Assets.fromText("@gre@", true);
}
