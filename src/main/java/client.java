import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Graphics;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

/**
 * The client's main class: the applet it once was, now started as a program by main (the five
 * arguments of LocDefinition.printUsage). main opens the window, the disk cache and the cache
 * indexes, then runs the loop: 50 ticks a second (the update connection, the disk reads and the
 * calls of the game state, GameLoader.initCount) and a frame after them. State 0 fetches and
 * decodes what the title screen and the game need, one loading step at a time, and shows the
 * progress bar; the title screen (state 10) follows. The obfuscator also placed its
 * always-false branch flags and a few texts here.
 */
final class client extends Applet implements AppletStub {

	// Always-false flags the obfuscator inserted into branches and loops.
	static boolean flowFlag;
	static boolean controlFlag;
	static boolean loopFlag;
	static boolean flagValue;
	static boolean flag;
	static boolean clientFlag;
	static boolean kbFlag;
	static boolean debugMode;
	static boolean flowGuard;
	static boolean debugFlag;
	static boolean branchFlag;
	static boolean altMode;
	static boolean aborted;
	static boolean lowDetail;
	static boolean controlFlowFlag;
	static boolean altPath;
	static boolean keepBuffer;
	static boolean callCount;

	// The build argument: 0 live, 1 rc, 2 wip.
	static int buildType;
	// Mouse y where an item drag started, moved by the scroll while dragging.
	static int dragStartY;

	// Scrollbar thumb fill and its dark edge.
	static int scrollbarThumb = 0x4d4233;
	static int scrollbarShadow = 0x332d25;

	static Sprite2 statusOnText = Assets.fromText("On", true);
	static Sprite2 timeSeparator = Assets.fromText(":", true);
	static Sprite2 thousandsPrefix = Assets.fromText("@cya@", true);
	static Sprite2 countSuffix = Assets.fromText(" unread messages", true);

	/**
	 * Sets the two message lines of the login screen.
	 */
	static final void setLoginMessages(Sprite2 line1, Sprite2 line2, int check) {
		ChatSettings.messageLine1 = line1;
		ChatSettings.messageLine2 = line2;
	}

	/**
	 * Fills the search prompt's result rows with the names of the items whose name holds the
	 * typed text; notes are left out. An empty text or more than 250 matches gives no rows.
	 */
	static final void updateSearch(Sprite2 text, int check) {
		// The count is reset first, so every early return leaves no rows.
		SearchState.loadCount = 0;
		if (text.length((byte) 6) == 0) {
			return;
		}
		Sprite2 lowered = text.toLowerCase(-125);
		int itemCount = LocDefinition.cache.getStatus(0, 10);
		Sprite2[] names = new Sprite2[16];
		int count = 0;
		for (int id = 0; id < itemCount; id++) {
			ItemDefinition item = VisibilityMap.loadDefinition(true, id);
			// Items with a coverId are left out; these are the notes.
			if (item.coverId != -1 || item.text.toLowerCase(-125).indexOf(lowered, true) == -1) {
				continue;
			}
			// The 251st match returns with loadCount still 0, so no rows show.
			if (count >= 250) {
				return;
			}
			// Doubling from 16 reaches 256, enough for the 250 rows allowed.
			if (count == names.length) {
				Sprite2[] grown = new Sprite2[count * 2];
				System.arraycopy(names, 0, grown, 0, count);
				names = grown;
			}
			names[count++] = item.text;
		}
		// The entries are set before the count that makes them visible.
		SearchList.entries = names;
		SearchState.loadCount = count;
	}

	/** The loading step state 0 is at (see load). */
	private static int loadStep;

	/** When the update connection last received data, or sent a request with none in flight. */
	private static long updateReadTime;

	/**
	 * Starts the client: a wrong count or value of the arguments prints the usage. Otherwise
	 * the settings are read, the window opens (765 x 503) and the loop runs until the window
	 * closes.
	 */
	public static void main(String[] args) throws IOException {
		if (!setArguments(args)) {
			LocDefinition.printUsage(76);
			return;
		}
		MouseRecorder.mode = EntityList.modeIndex = Integer.getInteger("client.gamePort", Protocol.GAME_PORT);
		SceneState.sceneMark = Integer.getInteger("client.gamePortAlt", Protocol.GAME_PORT_ALT);
		BaseWidget.focusIndex = Protocol.INTERFACE_REPORT_ABUSE;
		client applet = new client();
		// As its own stub, the applet gets its code base and parameters from this class.
		applet.setStub(applet);
		GameWindow window = new GameWindow(applet, 765, 503);
		TextureProvider.frame = window;
		BzipTables.canvas = window;
		BzipTables.instance = (java.awt.Frame) window.getParent();
		DataBlock.graphics = Game.screen = GameFrame.graphics = window.getGraphics();
		TextureProvider.loader = Launcher.instance = new HostLink(applet, 0);
		// The cache folder is client.cacheDir, or .client412 under the home folder.
		File folder = new File(System.getProperty("client.cacheDir", System.getProperty("user.home") + File.separator + ".client412"));
		folder.mkdirs();
		Entity.cacheFile = new CachedFile(new RandomAccessStore(new File(folder, "main_file_cache.dat2"), "rw", -1L), 5200, 0);
		for (int index = 0; index < 12; index++) {
			Display.indexFiles[index] = new CachedFile(new RandomAccessStore(new File(folder, "main_file_cache.idx" + index), "rw", -1L), 6000, 0);
		}
		// Index 255 holds the reference tables, which deliver handles as archive 255.
		IndexStore.dataFile = new FileCache(255, Entity.cacheFile, new CachedFile(new RandomAccessStore(new File(folder, "main_file_cache.idx255"), "rw", -1L), 6000, 0), 1000000);
		// The indexes in the order of the login block (Node.processLogin); each one registers
		// in WidgetCache.widgetArray. Packed groups are dropped once unpacked, and what the disk
		// lacks is fetched in the background.
		ResourceRequest[] indexes = new ResourceRequest[12];
		for (int index = 0; index < 12; index++) {
			indexes[index] = InterfaceController.createIndex(true, index, true, -9759, false);
		}
		GameLoader.activeScene = indexes[0];
		LabelHolder.primary = indexes[1];
		LabelHolder.secondary = indexes[2];
		SceneLoader.worldSource = indexes[3];
		InterfaceComponent.sharedTable = indexes[4];
		DiskWorker.spareBuffer = indexes[5];
		SceneTile.loginState = indexes[6];
		ComponentContext.labelSource = indexes[7];
		ConnectionState.current = indexes[8];
		ByteBuffer.stringSource = indexes[9];
		DiskWorker.activeBuffer = indexes[10];
		InterfaceController.activePanel = indexes[11];
		// Without a MIDI device, Session.table stays null.
		try {
			Session.table = new MidiPlayer();
		} catch (RuntimeException noDevice) {
			// no MIDI device: every music path checks Session.table
		}
		Frame timer = InterfaceController.ownerRef = Sprite2.createInstance((byte) 46);
		timer.mark();
		long second = System.currentTimeMillis();
		int frames = 0;
		try {
			while (true) {
				// Each tick is 20 ms; all the ticks due run before one frame, so game speed holds
				// when frames are slow.
				int ticks = timer.sleep(20, 1);
				// addSpotAnims steps each animation by this count of ticks.
				StateHolder.generation = ticks;
				for (int tick = 0; tick < ticks; tick++) {
					tick();
				}
				draw();
				frames++;
				// The second advances by 1000 instead of being reset to now, so the counting
				// windows do not drift.
				if (System.currentTimeMillis() - second >= 1000L) {
					FrameTimer.fps = frames;
					frames = 0;
					second += 1000L;
				}
			}
		} catch (RuntimeException e) {
			SceneTile.reportError(16, null, e);
		}
	}

	/**
	 * Reads the five arguments into the settings they stand for: the world, the server set (not
	 * used: the host comes from client.host), the build (client.buildType), low memory
	 * (BaseWidget.hidden) and a members world (Node.isConnected). False for a wrong count or
	 * value.
	 */
	static final boolean setArguments(String[] args) {
		String[][] values = {{"live", "office", "local"}, {"live", "rc", "wip"}, {"lowmem", "highmem"}, {"free", "members"}};
		// At most 9 digits keeps parseInt within int range: 999999999 is below 2147483647.
		if (args.length != 5 || !args[0].matches("[0-9]{1,9}")) {
			return false;
		}
		int[] chosen = new int[4];
		for (int i = 0; i < 4; i++) {
			// Each word must match a list entry exactly, case included, and its position becomes
			// the value: "rc" gives buildType 1.
			chosen[i] = Arrays.asList(values[i]).indexOf(args[i + 1]);
			if (chosen[i] < 0) {
				return false;
			}
		}
		// chosen[0], the server set, is checked but stored nowhere.
		Sprite2.currentWorld = Integer.parseInt(args[0]);
		buildType = chosen[1];
		BaseWidget.hidden = chosen[2] == 0;
		Node.isConnected = chosen[3] == 1;
		return true;
	}

	/**
	 * One tick: the game cycle, the update connection, the finished disk reads, then the calls
	 * of the game state.
	 */
	static final void tick() {
		// The cycle advances on every tick, loading included; WorldPackets takes it as the base of
		// projectile and spot animation cycles.
		MouseRecorder.worldOffset++;
		// The update connection runs in every state, so loading can fetch.
		processUpdates();
		LinkedNodeList.processPending((byte) 8);
		int state = GameLoader.initCount;
		// States 0 and 5 run only the loading step.
		if (state == 0 || state == 5) {
			load();
			return;
		}
		SessionHandler.processPending(73);
		if (state == 10) {
			InterfaceScreen.handleMenuClick((byte) -12);
		} else if (state == 20 || state == 40) {
			Node.processLogin(16666);
		} else if (state == 25) {
			LockHolder.drawScene(112);
		} else if (state == 30 || state == 35) {
			GamePackets.tick();
			SceneLoader.restoreState(37);
			MenuActions.tick();
			InterfaceScreen.cycleSettingButtons((byte) -10);
			DiskWorker.pollInputState(104);
			MouseHandler.updateCamera(-54);
			if (ResourceRequest.serverCamera) {
				ResourceRequest.updateCamera(false);
			}
			WallObject.processEntities(-1);
			SpriteCanvas.flushCachedEntries(8);
			Node.tickCache((byte) -20);
			ResourceRequest.updateEntries(100);
			SpriteCanvas.updateSelection(0);
			SceneRenderer.processLoadQueue(-37);
			InterfaceController.tickTimer((byte) 25);
			TickCounter.ticks++;
		}
	}

	/**
	 * One frame: the progress bar while loading (state 0), the title screen over the loading and
	 * the login (5 to 20), the game (30), a full-screen interface (35), and the game with the
	 * connection-lost box (40). The map loading (25) draws its box itself.
	 */
	static final void draw() {
		int state = GameLoader.initCount;
		// State 25 is not drawn here.
		if (state == 0) {
			LoadingScreen.drawProgressBar(AssetQueue.loadingMessage, false, WallDecoration.maxDepth, null);
		} else if (state <= 20) {
			LoginScreen.drawLoginScreen(BzipTables.fonts[2], DataBlock.graphics, 70, BzipTables.fonts[1]);
		} else if (state == 30 || state == 40) {
			WidgetCache.updateFrame(10);
			if (state == 40) {
				FileCache.drawTitle(true, Node.reconnectMessage, false, ScreenRenderer.connectionLostText);
			}
		} else if (state == 35) {
			drawFullScreen();
		}
	}

	/**
	 * A frame of state 35: the full-screen interface (ItemDefinition.lastInteraction) over the whole
	 * window, and its side-panel part (TileShading.lastIndex) where the side panel is, with
	 * their menu for the left click; a right click opens none here, the menu's areas being those
	 * of the game screen.
	 */
	private static void drawFullScreen() {
		SpriteCanvas screen = SpriteCanvas.currentInstance;
		screen.paintBuffer(false);
		Canvas2.clearPixels();
		// An open menu is closed, since right clicks open none in this state.
		if (IsaacRandom.active) {
			MenuActions.closeMenu();
		}
		// Resetting the count makes Cancel entry 0, ahead of the interface options.
		UiAssets.optionCount = 0;
		MusicDevice.addMenuEntry(0, 4, 0, SidePanel.CANCEL, 0, NpcDefinition.cancelText);
		MenuActions.addInterfaceMenus();
		WidgetCache.drawWidgets(503, (byte) 3, 0, 0, 0, 0, 765, -1, ItemDefinition.lastInteraction);
		// A value of -1 means the interface has no side-panel part.
		if (TileShading.lastIndex != -1) {
			WidgetCache.drawWidgets(466, (byte) 3, 553, 1, 205, 0, 743, -1, TileShading.lastIndex);
		}
		screen.paintGraphics(DataBlock.graphics, true, 0, 0);
	}

	/**
	 * One loading step a tick, each shown with its label (and percent) on the progress bar: the
	 * reference tables, the fonts, the title screen (then state 5), the chat text's Huffman
	 * table, the interfaces, the config and the archives of the definitions, the textures, the
	 * game screen sprites, the input listeners, the sound output, the scene, and then the title
	 * screen (state 10).
	 */
	static final void load() {
		ComponentContext sprites = ConnectionState.current;
		if (loadStep == 0) {
			int percent = 0;
			for (int index = 0; index < 12; index++) {
				percent += WidgetCache.widgetArray[index].getStatus((byte) 88);
			}
			// Integer division makes the step advance only at a sum of 1200; 1199 / 12 gives 99.
			if (show(LinkedNodeList.updateText, percent / 12)) {
				loadStep++;
			}
		} else if (loadStep == 1) {
			Sprite2[] names = {Assets.fromText(Protocol.FONT_P11, true), FriendServerMessages.fullSpriteName, Assets.fromText(Protocol.FONT_B12, true), ExceptionWrapper.fullLabel};
			FontRenderer[] fonts = new FontRenderer[4];
			int ready = 0;
			for (int i = 0; i < 4; i++) {
				fonts[i] = WallObject.createEntity(ChatSettings.ignored, names[i], true, sprites);
				// Each font is worth 25, so the step completes only when all four load. Until then
				// the fonts are not published, and the step runs again next tick.
				ready += fonts[i] != null ? 25 : 0;
			}
			if (show(SpriteCanvas.fontsSprite, ready)) {
				BzipTables.fonts = fonts;
				BzipTables.smallFont = Fonts.small = GroundItem.hitFont = fonts[0];
				Fonts.main = Fonts.regular = FontSet.smallFont = fonts[1];
				Session.codec = fonts[2];
				loaded(LoadingScreen.loadedFontsLabel);
			}
		} else if (loadStep == 2) {
			Sprite2[] names = {ItemDefinition.logoSprite, DiskRequest.loginTitle, ScreenRenderer.titleButtonText, ComponentContext.labelName};
			int ready = isReady(DiskWorker.activeBuffer, Messages.titleLabel) ? 20 : 0;
			for (int i = 0; i < 4; i++) {
				ready += isReady(sprites, names[i]) ? 20 : 0;
			}
			if (show(PlainTile.loadingTitleText, ready)) {
				// State 5 lets the title screen draw while loading goes on: draw covers states up
				// to 20, and tick keeps calling load.
				AssetQueue.changeState(5, 23626);
				loadStep++;
			}
		} else if (loadStep == 3) {
			byte[] huffman = DiskWorker.activeBuffer.getFile(true, Assets.fromText(Protocol.HUFFMAN, true), ChatSettings.ignored);
			AssetQueue.loadingMessage = LockHolder.loadingText;
			// This step shows no percent; the bar stays at 0 each tick until the Huffman file
			// arrives.
			WallDecoration.maxDepth = 0;
			if (huffman != null) {
				UiAssets.fontBold = new Huffman(huffman);
				loaded(InterfaceScreen.wordpackLoadedText);
			}
		} else if (loadStep == 4) {
			if (show(SceneCollisionMap.loadingText, groupsReady(WidgetCache.widgetArray[Protocol.INTERFACE_INDEX]))) {
				Flags.interfaceArchive = WidgetCache.widgetArray[Protocol.INTERFACE_INDEX];
				loadStep++;
			}
		} else if (loadStep == 5) {
			ResourceRequest config = WidgetCache.widgetArray[Protocol.CONFIG_INDEX];
			ResourceRequest models = WidgetCache.widgetArray[Protocol.MODEL_INDEX];
			if (show(GameText.loadingConfigText, groupsReady(config))) {
				LocDefinition.cache = Resources.configArchive = AssetQueue.iconCache = LandscapeLoader.loader = Indices.archive = config;
				NpcDefinition.setFileArchives(config, -29838, sprites);
				SpriteCanvas.setCurrentPanel(config, 44);
				FriendServerMessages.setCurrentPanel(0, config);
				StateHolder.setConnection(config, models, BaseWidget.hidden, (byte) 108);
				WallObject.setWorld(config, (byte) -74, models);
				ScreenRenderer.context = SessionState.activeScreen = ComponentContext.modelArchive = models;
				InterfaceScreen.spriteCache = WidgetCache.widgetArray[Protocol.FRAME_INDEX];
				SpriteCanvas.currentPanel = WidgetCache.widgetArray[Protocol.SKELETON_INDEX];
				AudioState.soundArchive = WidgetCache.widgetArray[Protocol.SOUND_INDEX];
				loadStep++;
			}
		} else if (loadStep == 6) {
			ResourceRequest textures = WidgetCache.widgetArray[Protocol.TEXTURE_INDEX];
			if (show(SceneObject.loadingText, groupsReady(textures))) {
				Rasterizer.buildPalette(0.8D);
				Rasterizer.setTextureSource(new TextureProvider(textures, sprites, Protocol.TEXTURE_CAPACITY, 0.8D, BaseWidget.hidden ? 64 : 128));
				loaded(NpcDefinition.loadedTexturesText);
			}
		} else if (loadStep == 7) {
			if (show(SceneTile.loadingMessage, groupsReady(sprites))) {
				// The side tab highlights: the top row mirrored gives the right half, the bottom
				// row is the top row upside down (BzipTables.load makes the one of tabs 8 and 9).
				Sprite2 corner = TileShading.redstoneSprite;
				Sprite2 middle = Assets.fromText(Protocol.TAB_CENTRE, true);
				PacketBuffer.tabHighlight = NpcDefinition.createFromArchive(sprites, corner, ChatSettings.ignored, -1);
				Huffman.highlightSprite = NpcDefinition.createFromArchive(sprites, DiskWorker.tagLabel, ChatSettings.ignored, -1);
				TabSprites.cacheSlot = NpcDefinition.createFromArchive(sprites, middle, ChatSettings.ignored, -1);
				// This is a second load, because mirrored changes the sprite it is given in place.
				ArrayPool.highlightSprite = mirrored(NpcDefinition.createFromArchive(sprites, corner, ChatSettings.ignored, -1));
				SceneCollisionMap.modelCache = flipped(sprites, DiskWorker.tagLabel, true, false);
				TileShading.renderState = flipped(sprites, corner, false, true);
				SceneTile.npcList = flipped(sprites, middle, false, true);
				ClipMixer.bufferRef = flipped(sprites, DiskWorker.tagLabel, true, true);
				InterfaceComponent.highlightSprite = flipped(sprites, corner, true, true);
				ExceptionWrapper.monitor = Sprite2.resolveLink(-1, sprites, AssetQueue.inventoryBack, ChatSettings.ignored);
				Screen.background = Sprite2.resolveLink(-1, sprites, Assets.fromText(Protocol.CHAT_BACKGROUND, true), ChatSettings.ignored);
				loaded(AssetQueue.gameScreenText);
			}
		} else if (loadStep == 8) {
			Projectile.maskImage = Sprite2.resolveLink(-1, sprites, NpcDefinition.mapbackSprite, ChatSettings.ignored);
			// measureSpans reads the mask's pixels and width, so it runs after resize.
			Projectile.maskImage.resize();
			Globals.minimapRowStarts = new int[151];
			Session.minimapRowWidths = new int[151];
			// The minimap box is 151 rows of up to 146 pixels at (25, 5); the compass box is 33
			// rows of 33 at (0, 0).
			measureSpans(25, 5, 146, Globals.minimapRowStarts, Session.minimapRowWidths);
			measureSpans(0, 0, 33, WorldState.compassRowStarts, CachedFile.compassRowWidths);
			GameImages.compass = NpcDefinition.createFromArchive(sprites, Assets.fromText(Protocol.COMPASS, true), ChatSettings.ignored, -1);
			ArrayPool.mapIcons = LoadingScreen.buildSprites(ChatSettings.ignored, 33, SpotAnimation.mapSceneLabel, sprites);
			InterfaceScreen.panelList = LoadingScreen.buildSprites(ChatSettings.ignored, 33, LocDefinition.modIconsSprite, sprites);
			Huffman.mapFunctionIcons = GameLoader.loadSprites(ChatSettings.ignored, sprites, IsaacRandom.mapFunctionText, (byte) -85);
			SceneRenderer.mapDotSprites = GameLoader.loadSprites(ChatSettings.ignored, sprites, LocDefinition.mapDots, (byte) -85);
			ExceptionWrapper.entityTable = InterfaceController.widgetPools = GameLoader.loadSprites(ChatSettings.ignored, sprites, FileCache.mapMarkerText, (byte) -85);
			NpcEntity.hitMarkSprites = GameLoader.loadSprites(ChatSettings.ignored, sprites, UiAssets.hitmarksLabel, (byte) -85);
			ScreenRenderer.prayerSprites = GameLoader.loadSprites(ChatSettings.ignored, sprites, LocDefinition.prayerIcons, (byte) -85);
			UiAssets.headIconSprites = GameLoader.loadSprites(ChatSettings.ignored, sprites, Assets.fromText(Protocol.OVERHEAD_ICONS, true), (byte) -85);
			HintIcons.sprites = GameLoader.loadSprites(ChatSettings.ignored, sprites, Assets.fromText(Protocol.HINT_ARROWS, true), (byte) -85);
			UiSprites.scrollbarArrows = GameLoader.loadSprites(ChatSettings.ignored, sprites, Assets.fromText(Protocol.SCROLLBAR, true), (byte) -85);
			HintSprites.arrow = NpcDefinition.createFromArchive(sprites, Assets.fromText(Protocol.MULTI_COMBAT, true), ChatSettings.ignored, -1);
			StateHolder.archiveLoader = NpcDefinition.createFromArchive(sprites, Assets.fromText(Protocol.MINIMAP_ARROW, true), ChatSettings.ignored, -1);
			loaded(SpriteCanvas.loadedSprite);
		} else if (loadStep == 9) {
			LoginScreen.addMouseListeners(16777215, BzipTables.canvas);
			AnimationDefinition.addInputListeners(BzipTables.canvas, 1);
			FileCache.initKeyTable((byte) 0);
			loaded(ClipMixer.inputHandlerText);
		} else if (loadStep == 10) {
			SpotAnimation.audioBuffer = new AudioMixer();
			try {
				new HostSoundOutput(TextureProvider.loader, BzipTables.canvas);
			} catch (Exception noDevice) {
				// no sound output: the mixer stays silent
			}
			loaded(Messages.soundMessage);
		} else if (loadStep == 11) {
			// Its size matches the 104 by 104 WorldScene tables and the bound of 103 in
			// WorldPackets.animateLoc.
			InterfaceController.scene = new Scene(4, 104, 104, NpcEntity.lightingGrid);
			for (int plane = 0; plane < 4; plane++) {
				NpcEntity.sceneBuffers[plane] = new SceneCollisionMap(104, 104);
			}
			loaded(VisibilityMap.visibilityTitle);
		} else if (loadStep == 12) {
			loaded(UnderlayDefinition.startupMessage);
		} else {
			// Past step 12, every tick switches to the title screen state.
			AssetQueue.changeState(10, 23626);
		}
	}

	/**
	 * Puts a loading step's label with its percent on the progress bar; true once it is 100.
	 */
	private static boolean show(Sprite2 label, int percent) {
		AssetQueue.loadingMessage = TileShading.concatBuffers(-21, new Sprite2[] {label, SceneRenderer.loadLabel(percent, -9), Assets.fromText("%", true)});
		WallDecoration.maxDepth = percent;
		return percent >= 100;
	}

	/** Puts the label of a finished step on the full progress bar and goes to the next step. */
	private static void loaded(Sprite2 label) {
		AssetQueue.loadingMessage = label;
		WallDecoration.maxDepth = 100;
		loadStep++;
	}

	/** True when the named file (file "") of the index has arrived; asks for it otherwise. */
	private static boolean isReady(ComponentContext index, Sprite2 name) {
		int group = index.getGroupId(true, name);
		return index.isFileReady(index.getFileId((byte) 0, group, ChatSettings.ignored), (byte) 0, group);
	}

	/** The percent of the index's groups that have arrived; asks for the others. */
	private static int groupsReady(ComponentContext index) {
		int ready = 0;
		int total = 0;
		for (int group = 0; group < index.pendingCounts.length; group++) {
			// Only groups with a pending count are counted.
			if (index.pendingCounts[group] > 0) {
				total++;
				ready += index.isFileReady(index.getFileIds(group, 0)[0], (byte) 0, group) ? 1 : 0;
			}
		}
		// An index with no pending groups counts as 100, which also avoids a division by zero; 3
		// of 7 gives 42.
		return total == 0 ? 100 : ready * 100 / total;
	}

	/** The sprite turned left to right, in its full frame as well. */
	private static Sprite mirrored(Sprite sprite) {
		for (int y = 0; y < sprite.height; y++) {
			// In an odd-width row, the middle pixel stays in place.
			for (int left = y * sprite.width, right = left + sprite.width - 1; left < right; left++, right--) {
				int pixel = sprite.pixels[left];
				sprite.pixels[left] = sprite.pixels[right];
				sprite.pixels[right] = pixel;
			}
		}
		// The trimmed image keeps its place in the mirrored frame: originalWidth 20, width 12 and
		// offsetX 3 give 5.
		sprite.offsetX = sprite.originalWidth - sprite.width - sprite.offsetX;
		return sprite;
	}

	/** The named sprite of the archive as an IndexedSprite, turned left to right and/or upside down. */
	private static IndexedSprite flipped(ComponentContext archive, Sprite2 name, boolean horizontal, boolean vertical) {
		IndexedSprite sprite = Sprite2.resolveLink(-1, archive, name, ChatSettings.ignored);
		if (horizontal) {
			sprite.flipHorizontal();
		}
		if (vertical) {
			sprite.flipVertical();
		}
		return sprite;
	}

	/**
	 * Measures, in the minimap frame (Projectile.maskImage), the run of zero pixels of each
	 * row of a box at (x, y) up to width wide: where the minimap or the compass shows through.
	 */
	private static void measureSpans(int x, int y, int width, int[] starts, int[] widths) {
		IndexedSprite mask = Projectile.maskImage;
		for (int row = 0; row < starts.length; row++) {
			// A row with no zero pixel ends up with start 0 and width 0.
			starts[row] = 0;
			widths[row] = 0;
			for (int column = 0; column < width; column++) {
				if (mask.pixels[x + column + (y + row) * mask.width] == 0) {
					if (widths[row] == 0) {
						starts[row] = column;
					}
					// The width runs to the last zero pixel, taking in any pixels between: zeros
					// at columns 4 and 9 give start 4, width 6.
					widths[row] = column - starts[row] + 1;
				}
			}
		}
	}

	/**
	 * One tick of the update connection: opens it when there is none, sends the queued requests
	 * (the urgent ones first) and reads the responses that have come. A failure or a connection
	 * that stays silent with requests in flight closes it; it is opened again, and the requests
	 * in flight are asked for again (GameLoader.connect).
	 */
	static final void processUpdates() {
		Session session = InterfaceScreen.menuRenderer;
		try {
			if (session == null) {
				connectUpdates();
				return;
			}
			sendRequests(session);
			readResponses(session);
		} catch (IOException e) {
			// A failure during the handshake closes the half-open session and clears it from
			// UiAssets.sprites.
			if (session == null) {
				session = UiAssets.sprites;
				UiAssets.sprites = null;
			}
			if (session != null) {
				session.close(-32130);
			}
			// The installed session is cleared only when it was the one that failed.
			if (session == InterfaceScreen.menuRenderer) {
				InterfaceScreen.menuRenderer = null;
			}
			Node.statusCode++;
			// The next socket is opened only after Protocol.UPDATE_RETRY_DELAY from now.
			GameLoader.lastConnectTime = System.currentTimeMillis();
		}
	}

	/**
	 * Opens the update connection a step at a tick: the socket (UiAssets.fontRegular), the
	 * handshake and its status byte (on UiAssets.sprites), then GameLoader.connect installs it.
	 */
	private static void connectUpdates() throws IOException {
		if (UiAssets.sprites == null) {
			if (UiAssets.fontRegular == null) {
				if (System.currentTimeMillis() - GameLoader.lastConnectTime >= Protocol.UPDATE_RETRY_DELAY) {
					UiAssets.fontRegular = TextureProvider.loader.open(0, Integer.getInteger("client.updatePort", Protocol.UPDATE_PORT));
				}
				return;
			}
			HostRequest socket = UiAssets.fontRegular;
			// Status 0 means the open is still pending, 1 means it succeeded, and anything else is
			// a failure.
			if (socket.status == 0) {
				return;
			}
			UiAssets.fontRegular = null;
			if (socket.status != 1) {
				throw new IOException();
			}
			UiAssets.sprites = new Session((Socket) socket.value, TextureProvider.loader);
			// The handshake is 5 bytes: an opcode byte and the client code int.
			ByteBuffer handshake = new ByteBuffer(5);
			handshake.writeByte(0, Protocol.UPDATE_HANDSHAKE);
			handshake.writeInt(ClientConfig.clientCode, true);
			UiAssets.sprites.write(5, 27132, 0, handshake.data);
		}
		// The client waits for the status byte without blocking the tick.
		if (UiAssets.sprites.available((byte) 64) <= 0) {
			return;
		}
		if (UiAssets.sprites.read(-30418) != Protocol.UPDATE_OK) {
			throw new IOException();
		}
		Session session = UiAssets.sprites;
		UiAssets.sprites = null;
		GameLoader.connect(false, GameLoader.initCount >= 25, session);
		// The silence clock starts when the session is installed.
		updateReadTime = System.currentTimeMillis();
	}

	/**
	 * Sends the queued requests while fewer than Protocol.UPDATE_IN_FLIGHT of their kind await
	 * a response: the urgent ones (GameState.pool), then, once none is left, the prefetches
	 * in their order (Flags.pendingWriteQueue). A request sent moves to the table of those in
	 * flight (SpotAnimation.pendingNodes, SceneLoader.intCache).
	 */
	private static void sendRequests(Session session) throws IOException {
		while (ItemDefinition.frameCounter < Protocol.UPDATE_IN_FLIGHT) {
			TileRenderer request = (TileRenderer) GameState.pool.poll(true);
			if (request == null) {
				break;
			}
			SpotAnimation.pendingNodes.put(-7807, request, request.startTime);
			FrameStats.tickCount--;
			ItemDefinition.frameCounter++;
			sendRequest(session, Protocol.REQUEST_URGENT, request.startTime);
		}
		// Prefetches go out only once FrameStats.tickCount, lowered for each urgent request sent,
		// is 0.
		while (FrameStats.tickCount == 0 && EntityRegistry.registryCount < Protocol.UPDATE_IN_FLIGHT) {
			TileRenderer request = (TileRenderer) Flags.pendingWriteQueue.unlinkFirst(-162);
			if (request == null) {
				break;
			}
			SceneLoader.intCache.put(-7807, request, request.startTime);
			TileRenderer.tickCounter--;
			EntityRegistry.registryCount++;
			sendRequest(session, Protocol.REQUEST_PREFETCH, request.startTime);
		}
	}

	/** Writes one request: [opcode][archive][group u16]; key is (archive << 16) + group. */
	private static void sendRequest(Session session, int opcode, long key) throws IOException {
		// A count of 1 means this is the only request in flight, so the silence clock starts at
		// this send rather than at an older read.
		if (ItemDefinition.frameCounter + EntityRegistry.registryCount == 1) {
			updateReadTime = System.currentTimeMillis();
		}
		ByteBuffer message = new ByteBuffer(4);
		message.writeByte(0, opcode);
		// Key and bytes for archive 2, group 300: the key is 131372, sent as
		// [opcode][2][0x01][0x2C].
		message.writeByte(0, (int) (key >> 16));
		message.writeShort((int) key, 0);
		session.write(4, 27132, 0, message.data);
	}

	/**
	 * Reads what has come: the 8-byte header of a response (StateHolder.bufferCache) names the
	 * request in flight (Font2.fontData) and the container's size; the container is read into
	 * TileRenderer.widgetCache, with the request's spare bytes at the end, and handed on.
	 */
	private static void readResponses(Session session) throws IOException {
		while (true) {
			int available = session.available((byte) 64);
			if (available <= 0) {
				// Silence fails the connection only while requests are in flight; an idle
				// connection is kept.
				if (ItemDefinition.frameCounter + EntityRegistry.registryCount > 0 && System.currentTimeMillis() - updateReadTime > Protocol.UPDATE_TIMEOUT) {
					throw new IOException();
				}
				return;
			}
			updateReadTime = System.currentTimeMillis();
			TileRenderer request = Font2.fontData;
			if (request == null) {
				ByteBuffer header = StateHolder.bufferCache;
				// A header may arrive in pieces; its position in StateHolder.bufferCache carries
				// over to the next tick.
				int count = Math.min(available, 8 - header.position);
				session.readFully(count, header.data, header.position, 7);
				header.position += count;
				if (header.position < 8) {
					return;
				}
				header.position = 0;
				// Header layout is archive byte, group short, type byte and length int, 8 bytes in
				// all.
				long key = ((long) header.readUnsignedByte(10260) << 16) + header.readUnsignedShort(true);
				int type = header.readUnsignedByte(10260);
				int length = header.readInt(true);
				header.position = 0;
				request = (TileRenderer) SpotAnimation.pendingNodes.get(key, 72);
				if (request == null) {
					request = (TileRenderer) SceneLoader.intCache.get(key, 72);
				}
				// A response for a key in neither table fails the connection.
				if (request == null) {
					throw new IOException();
				}
				Font2.fontData = request;
				// Type 0 adds 5 bytes for the type and length, other types add 9, and the spare
				// bytes follow. Length 100 of type 0 with flagByte 2 gives 107, and reading stops
				// at 105.
				TileRenderer.widgetCache = new ByteBuffer(length + (type == 0 ? 5 : 9) + request.flagByte);
				TileRenderer.widgetCache.writeByte(0, type);
				TileRenderer.widgetCache.writeInt(length, true);
			} else {
				ByteBuffer data = TileRenderer.widgetCache;
				int end = data.data.length - request.flagByte;
				int count = Math.min(available, end - data.position);
				session.readFully(count, data.data, data.position, 7);
				data.position += count;
				if (data.position == end) {
					deliver(request, data.data);
				}
			}
		}
	}

	/**
	 * Hands a complete response on: the master table (255/255) asks each index for its
	 * reference table with the CRC it lists; a reference table or a group whose CRC is the one
	 * asked for goes to its index (ResourceRequest.storeBlock), kept in memory where there is
	 * no disk cache.
	 */
	private static void deliver(TileRenderer request, byte[] data) throws IOException {
		long key = request.startTime;
		// Only a request with an index is CRC-checked, over the data without the spare bytes. The
		// master table has no index.
		if (request.request != null) {
			PlayerEntity.checksum.reset();
			PlayerEntity.checksum.update(data, 0, data.length - request.flagByte);
			if ((int) PlayerEntity.checksum.getValue() != request.slotIndex) {
				throw new IOException();
			}
		}
		// The urgent table is checked first, and the matching in-flight counter drops.
		if (SpotAnimation.pendingNodes.get(key, 72) != null) {
			ItemDefinition.frameCounter--;
		} else {
			EntityRegistry.registryCount--;
		}
		request.unlink(true);
		Font2.fontData = null;
		TileRenderer.widgetCache = null;
		int archive = (int) (key >> 16);
		int group = (int) key & 0xffff;
		if (request.request == null) {
			ByteBuffer table = new ByteBuffer(data);
			table.position = 5;
			// After the 5-byte header, the master table holds one 4-byte CRC per index; 53 bytes
			// give 12 CRCs.
			for (int index = 0; index < (data.length - 5) / 4; index++) {
				int crc = table.readInt(true);
				if (WidgetCache.widgetArray[index] != null) {
					WidgetCache.widgetArray[index].markRequest((byte) -1, crc);
				}
			}
		} else {
			// A block is kept in memory only when there is no disk cache, and never for archive
			// 255.
			request.request.storeBlock(-1, group, data, archive != 255 && Entity.cacheFile == null, archive == 255);
		}
	}

	/** The window's paint: the screen is drawn anew, from the loading bar to the game frame. */
	public final void paint(Graphics graphics) {
		// Paint only flags a full redraw for the next frame.
		Screen.fullRedraw = true;
		Session.clearScreenPending = true;
		Session.running = true;
	}

	/** Closing the window ends the client. */
	public final void destroy() {
		System.exit(0);
	}

	/** The code base, under which error reports go (SceneTile.reportError): client.codeBase. */
	public final URL getCodeBase() {
		try {
			return new URL(System.getProperty("client.codeBase", Protocol.CODE_BASE));
		} catch (MalformedURLException e) {
			// A malformed client.codeBase gives null.
			return null;
		}
	}

	public final URL getDocumentBase() {
		return getCodeBase();
	}

	public final boolean isActive() {
		return true;
	}

	/**
	 * No parameters are given; the settings come from the arguments and system properties.
	 */
	public final String getParameter(String name) {
		return null;
	}

	public final AppletContext getAppletContext() {
		return null;
	}

	public final void appletResize(int width, int height) {
	}
}
