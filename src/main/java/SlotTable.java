/**
 * Holds only a static field, which is null until something assigns it.
 */
final class SlotTable {

	/** Title-screen surface dropped by WallObject.clearCaches. */
	static SpriteCanvas slotIds;
}
