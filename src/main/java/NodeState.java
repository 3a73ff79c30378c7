final class NodeState {

	/** Staff level of the local player (0 player, 1 moderator, 2 administrator). */
	static int accountLevel;

	/** Welcome screen text of content type 667. */
	static Sprite2 lockedText = Assets.fromText("Press (Wrecover a locked account(W on front page)3", true);
}
