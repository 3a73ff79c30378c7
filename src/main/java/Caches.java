final class Caches {

	/** Inventory sprites of items, keyed by item id and amount (SceneRenderer.buildItemSprite). */
	static WidgetCache itemSprites = new WidgetCache(100);
}
