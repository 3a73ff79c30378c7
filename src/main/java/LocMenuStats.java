final class LocMenuStats {

	/** Counts the item-on-loc options built by IsaacRandom.renderObjects. */
	static int pCount;
}
