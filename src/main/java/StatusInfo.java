final class StatusInfo {

	/** Ignore list text while the friend server is not ready. */
	static Sprite2 emptyIgnoreText = Assets.fromText("Loading ignore list", true);

	/** Day the recovery questions were last set, shown by the welcome screen (content type 663). */
	static int recentTick;
}
