final class TabSprites {

	/** Highlight of the fourth tab of the upper tab strip (DiskWorker.drawSideButtons). */
	static Sprite cacheSlot;
}
