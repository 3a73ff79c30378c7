final class Verbs {

	/** Joins the selected item and the NPC or player of a "Use" menu entry. */
	static Sprite2 withLabel = Assets.fromText(" with @yel@", true);
}
