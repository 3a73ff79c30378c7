/**
 * Holds the trade mode; its int default 0 means trade requests on.
 */
final class TradeSettings {

	/** Trade requests setting: 0 on, 1 friends, 2 off. */
	static int tradeMode;
}
