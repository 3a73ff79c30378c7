/**
 * A ground item: one stack of an item lying on a tile. The stacks of a tile are kept in the
 * per-tile LinkedNodeLists (WorldScene.viewRadius / BzipTables.tileTable); CachedFile.sortTileObjects
 * hands up to three of them to the scene, which draws them through getDelegate. The class also
 * holds shared statics of the original class: the screen position of the last projected point
 * (posX, minimapX) and a few labels and surfaces.
 */
final class GroundItem extends BaseWidget {

	/** Item definition id of the stack. */
	int objectId;

	/** Number of items in the stack; selects the stack model variant. */
	int amount;

	/** Screen x of the last projected entity point, -1 when off screen. */
	static int posX = -1;

	/** Screen x of the projected minimap/hint target, -1 when off screen. */
	static int minimapX = -1;

	/**
	 * Item selection state of the menu builders: 1 while an inventory item is selected for "Use",
	 * so the menus offer "Use item -> target" instead of the target's own options.
	 */
	static int viewMode = 0;

	/** Per-channel MIDI volume (14-bit, coarse << 7 | fine); 12800 is the reset value. */
	static int[] channelVolumes = new int[16];

	/** Font used for the hit-splat numbers. */
	static FontRenderer hitFont;

	/** Title screen surface of the right-hand panel, 75 x 94 at 562, 171 (GameLoader.initDisplay). */
	static SpriteCanvas altSprite;

	/** Label of the left button on the title screen welcome box. */
	static Sprite2 leftButtonLabel = Assets.fromText("New user", true);

	/** World list label for a classic world other than the current one. */
	static Sprite2 otherClassicLabel = Assets.fromText("@yel@Classic", true);

	GroundItem() {
	}

	/**
	 * The model of the stack: the item definition's model for this amount (stack variants are
	 * picked by the definition), lit and cached.
	 */
	@Override
	final Model getDelegate(boolean build) {
		// build is ignored. Each call looks up the definition from objectId and amount as they are
		// now, so the model follows the current stack size.
		ItemDefinition definition = VisibilityMap.loadDefinition(true, objectId);
		// -42 is the pass value that lets getAnimatedModel build the model.
		return definition.getAnimatedModel(amount, (byte) -42, true);
	}
}
