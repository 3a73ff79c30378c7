final class MenuLabels {

	/** Start of the add friend option of a chat line; the name follows. */
	static Sprite2 second = Assets.fromText("Add friend @whi@", true);
}
