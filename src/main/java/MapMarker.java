final class MapMarker {

	/** Start of the remove option of a friend list entry; the name follows. */
	static Sprite2 highlightPrefix = Assets.fromText("Remove @whi@", true);
}
