final class Render {

	/** Leading text of an item amount (CameraControl.buildSprite). */
	static Sprite2 valuePrefix = Assets.fromText(" ", true);
}
