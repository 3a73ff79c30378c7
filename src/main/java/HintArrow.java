/**
 * Holds the multi-combat flag.
 */
final class HintArrow {

	/** 1 while the local player stands in a multi-combat area; its icon is then drawn. */
	static int mode;
}
