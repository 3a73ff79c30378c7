final class MarkupTags {

	/** Tag replaced by the third script value of an interface text. */
	static Sprite2 thirdColorTag = Assets.fromText("(U3", true);
}
