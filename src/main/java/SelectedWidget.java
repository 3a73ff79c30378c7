/**
 * Example: root 5 and child 3 pack to 5 << 16 | 3 = 327683.
 */
final class SelectedWidget {

	/** Packed (root << 16 | child) id of the interface component an item is selected in. */
	static int id;
}
