final class SlotTable {

	/** Title-screen surface dropped by SceneTileHelper.clearCaches. */
	static SpriteCanvas slotIds;
}
