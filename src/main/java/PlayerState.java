final class PlayerState {

	/** Start of the options of the selected spell (its tooltip); the target name follows. */
	static Sprite2 cachedLabel;
}
