final class MessageTable {

	/** Names of the friend list entries, 200 at most. */
	static Sprite2[] messages = new Sprite2[200];
}
