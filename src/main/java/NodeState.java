final class NodeState {

	/** Welcome screen text of content type 667. */
	static Sprite2 lockedText = Assets.fromText("Press (Wrecover a locked account(W on front page)3", true);
}
