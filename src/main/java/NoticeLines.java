final class NoticeLines {

	/** Second line of the create-account notice. */
	static Sprite2 secondLine = Assets.fromText("go back to the main RuneScape webpage", true);
}
