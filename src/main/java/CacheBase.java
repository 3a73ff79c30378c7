final class CacheBase {

	/** Column heading of the trade setting in the chat settings bar. */
	static Sprite2 tradeLabel = Assets.fromText("Trade/compete", true);
}
