final class PlayerSlotStore {

	/** Varbit definitions by id (LocDefinition.loadItemDef). */
	static WidgetCache cache = new WidgetCache(64);
}
