/**
 * One cache is shared by every caller and created when the class is first used.
 */
final class PlayerSlotStore {

	/** Varbit definitions by id (NpcDefinition.loadItemDef). */
	static WidgetCache cache = new WidgetCache(64);
}
