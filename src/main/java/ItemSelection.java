final class ItemSelection {

	/**
	 * Slot of the item picked in an item grid (WidgetCache.drawWidgets tests it with
	 * SelectedWidget.id).
	 */
	static int slot;
}
