final class ButtonLabels {

	/** Right button of the login box. */
	static Sprite2 rightButtonLabel = Assets.fromText("Cancel", true);
}
