/**
 * Holds only the static slot; SelectedWidget.id names the grid it belongs to.
 */
final class ItemSelection {

	/**
	 * Slot of the item grid entry whose click is waiting for its action (drawn half
	 * transparent by WidgetCache.drawWidgets; SelectedWidget.id is its component).
	 */
	static int slot;
}
