final class CacheBase {

	/** Column heading of the trade setting in the chat settings bar. */
	static Sprite2 tradeLabel = Assets.fromText("Trade/compete", true);

	/** Start of the welcome screen's recovery questions line; the date follows it. */
	static Sprite2 unreadLabel = Assets.fromText("Recovery Questions Last Set: @gre@", true);
}
