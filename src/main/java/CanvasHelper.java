final class CanvasHelper {

	/** Background of the chat settings bar ("backhmid1"), made by BzipTables.load. */
	static IndexedSprite graphicsBuffer;
}
