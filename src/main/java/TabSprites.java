final class TabSprites {

	/** Highlight of the fourth tab of the upper tab strip (PacketWorker.drawSideButtons). */
	static Sprite cacheSlot;
}
