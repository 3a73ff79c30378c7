final class NpcText {

	/** Start of the examine option of a loc; the name follows. */
	static Sprite2 examineText = Assets.fromText("Examine @cya@", true);
}
