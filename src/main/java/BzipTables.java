import java.awt.Component;

/**
 * Scattered statics: the bzip2 block buffer, the interface fonts, the application frame, and the
 * two setups of a game session: init (the session state after a login) and load (the game
 * screen's surfaces).
 */
final class BzipTables {

	/** Hashes cleared with InterfaceScreen.hashes by LoginScreen.clearBuffers (32 entries). */
	static long[] cacheKeys = new long[32];

	/** The canvas the game draws on; Messages.getCanvas prefers it to the frame's component. */
	static Component canvas;

	/** Counts the friend and ignore list menus built by LocDefinition.processAction. */
	static int chatCount;

	/** Name shown for an item without one. */
	static Sprite2 defaultName = Assets.fromText("null", true);

	/** Zeroed by GameLoader.connect when a new game connection is installed. */
	static int flushFlag;

	/** The interface fonts by InterfaceComponent.fontId: p11, p12, b12 and q8. */
	static FontRenderer[] fonts;

	/** The window the client runs in as an application; null in a browser. */
	static java.awt.Frame instance;

	/** Hashes cleared by SpriteCanvas.clearBuffers (32 entries). */
	static long[] keys = new long[32];

	/** The small font (p11), of interface tooltips and the chat settings bar. */
	static FontRenderer smallFont;

	/** The block buffer (tt) of Bzip2Decompressor, kept between blocks. */
	static int[] table;

	/** Names of the game screen sprites not named elsewhere. */
	private static Sprite2 backLeft2Name = Assets.fromText("backleft2", true);
	private static Sprite2 backTopName = Assets.fromText("backtop1", true);
	private static Sprite2 backBase1Name = Assets.fromText("backbase1", true);
	private static Sprite2 backBase2Name = Assets.fromText("backbase2", true);

	/**
	 * Readies a new game session once the login is accepted, before the map region packet that
	 * came with the login reply is read (Frame.configure): the outgoing packets, the menu, the
	 * open interfaces and dialogues, the system update countdown, the logout countdown, the
	 * minimap state, the server's camera, the chat lines, the players and NPCs of an earlier session, the ground
	 * items and the pending loc changes are cleared, the side panel shows the inventory, and the
	 * local player is created. check is the obfuscator's value (-22) and is
	 * not used.
	 */
	static final void init(int check) {
		// Bytes left over from an earlier session are dropped before any new packet is written.
		MusicDevice.outBuffer.position = 0;
		UiAssets.optionCount = 0;
		Huffman.activeIndex = -1;
		ChatFilters.lastIndex = -1;
		ItemDefinition.lastInteraction = -1;
		TileShading.lastIndex = -1;
		InterfaceScreen.clickState = -1;
		ScreenRenderer.selectedIndex = -1;
		Huffman.chatInterface = -1;
		SceneTile.updateTimer = 0;
		Font2.pendingCount = 0;
		ItemDefinition.minimapState = 0;
		ResourceRequest.serverCamera = false;
		InterfaceComponent.currentTab = 3;
		for (int i = 0; i < 100; i++) {
			Flags.messages[i] = null;
		}
		// All 2048 slots are cleared, slot 2047 included; the local player is put back into that
		// slot below.
		for (int i = 0; i < 2048; i++) {
			EntityList.entities[i] = null;
			GameLoader.cacheEntries[i] = null;
		}
		for (int i = 0; i < 16384; i++) {
			Sprite2.entryTable[i] = null;
		}
		NpcDefinition.defaultIdx = 0;
		ClipMixer.initCount = 0;
		// The local player is kept in the last slot; UnderlayDefinition maps its own index
		// (IsaacRandom.sentinel) there.
		ComponentContext.localPlayer = new PlayerEntity();
		// This must follow the loop above, which would otherwise clear the slot again.
		EntityList.entities[2047] = ComponentContext.localPlayer;
		// Every tile of the 4 x 104 x 104 region grid is cleared.
		for (int plane = 0; plane < 4; plane++) {
			for (int x = 0; x < 104; x++) {
				for (int y = 0; y < 104; y++) {
					WorldScene.viewRadius[plane][x][y] = null;
				}
			}
		}
		Cache.dataCache.clear((byte) 8);
	}

	/**
	 * Makes the game screen's images when the game is entered (states 25, 30 and 40), unless they
	 * are still there: the surfaces of the game view (512 x 334 at 4, 4), the chat area (479 x 96),
	 * the minimap (172 x 156), the side panel (190 x 261), the chat settings bar (496 x 50) and
	 * the two tab strips (249 x 45 and 269 x 37), and the fixed frame pieces (Huffman
	 * .frameSurfaces), each drawn once from its "back" sprite of the sprite archive; then the
	 * backgrounds of the tab strips and the settings bar, the tab highlight, the click crosses and
	 * the tab icons.
	 * WidgetCache.clearStatics drops them again when the title screen is shown. The check is not
	 * used.
	 */
	static final void load(ComponentContext sprites, int check, Component component) {
		// The flag is only set at the end, so an exception part-way through leaves it false and
		// the next call makes everything again.
		if (Projectile.imagesLoaded) {
			return;
		}
		// createSurface binds each new surface as the raster, so the drawing that follows lands in
		// that surface.
		IsaacRandom.helper = ComponentContext.createSurface(96, component, 3, 479);
		GameLoader.surface = ComponentContext.createSurface(156, component, 3, 172);
		Canvas2.clearPixels();
		Viewport.panel = ComponentContext.createSurface(261, component, 3, 190);
		Assets.resourceHandle = ComponentContext.createSurface(334, component, 3, 512);
		Canvas2.clearPixels();
		Session.pendingSession = ComponentContext.createSurface(50, component, 3, 496);
		SpotAnimationDefinition.sidebarImage = ComponentContext.createSurface(45, component, 3, 249);
		Projectile.lowerImage = ComponentContext.createSurface(37, component, 3, 269);
		// In the order of Huffman's frame positions.
		Sprite2[] pieces = { PlayerSlot.backLeftLabel, backLeft2Name, LinkedNodeList.backRightSprite,
				SceneObject.backRightLabel, backTopName, ListCache.backVmidLabel, SpriteCanvas.backvmidSprite,
				GameState.backVmidText, TileShading.backhmidSprite };
		// pieces[i] goes into Huffman.frameSurfaces[i]. Each surface takes its sprite's size, and
		// the sprite is drawn at 0,0 while that surface is still bound.
		for (int i = 0; i < pieces.length; i++) {
			IndexedSprite piece = Sprite2.resolveLink(-1, sprites, pieces[i], ChatSettings.ignored);
			Huffman.frameSurfaces[i] = ComponentContext.createSurface(piece.height, component, 3, piece.width);
			piece.drawClipped(0, 0);
		}
		ScreenRenderer.cacheRef = Sprite2.resolveLink(-1, sprites, backBase1Name, ChatSettings.ignored);
		FriendServerMessages.spriteList = Sprite2.resolveLink(-1, sprites, backBase2Name, ChatSettings.ignored);
		CanvasHelper.graphicsBuffer = Sprite2.resolveLink(-1, sprites, MouseRecorder.backText, ChatSettings.ignored);
		// The highlight of tabs 8 and 9 is redstone2 upside down.
		ConnectionState.highlightSprite = Sprite2.resolveLink(-1, sprites, DiskWorker.tagLabel, ChatSettings.ignored).copy();
		ConnectionState.highlightSprite.flipVertical();
		CrossSprites.frames = GameLoader.loadSprites(ChatSettings.ignored, sprites, UiAssets.crossLabel, (byte) -85);
		WidgetCache.spriteArray = LoadingScreen.buildSprites(ChatSettings.ignored, 33, AssetQueue.sideIconSprite, sprites);
		Projectile.imagesLoaded = true;
	}
}
