final class LabelStore {

	/** Chat effect prefix of colour 4. */
	static Sprite2 colorLabel = Assets.fromText("purple:", true);
}
