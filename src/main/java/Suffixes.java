final class Suffixes {

	/** Unit of an amount shown in millions (ScreenRenderer.formatAmount). */
	static Sprite2 millionsSuffix = Assets.fromText("M", true);
}
