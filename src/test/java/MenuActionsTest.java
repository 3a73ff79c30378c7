import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The mouse in the game, a tick at a time as client.tick joins it (SceneLoader.restoreState,
 * then MenuActions.tick) with the menu built as the frame builds it (SidePanel.draw): a left
 * click on the ground walks there once the scene's draw has found the tile, each kind of menu
 * option sends its packet, and an item dragged in the inventory swaps with another.
 */
class MenuActionsTest {

	private static final int[] SEEDS = {5, 6, 7, 8};
	/** The region's south-west tile in the world. */
	private static final int BASE_X = 3184;
	private static final int BASE_Y = 3200;

	private IsaacRandom decoder;

	@BeforeEach
	void inWorld() {
		MusicDevice.outBuffer.position = 0;
		// Packets to the server are keyed with the seeds as given (no +50). The decoder mirrors
		// that cipher to recover the opcodes.
		MusicDevice.outBuffer.writeKeys(27, SEEDS.clone());
		decoder = new IsaacRandom(SEEDS.clone());
		LocDefinition.mapOffset = BASE_X;
		DataBlock.sumLight = BASE_Y;
		InterfaceScreen.lastOpenedId = 0;
		InterfaceScreen.clickState = -1;
		// A loaded region: every tile open but its edges.
		NpcEntity.sceneBuffers[0] = new SceneCollisionMap(104, 104);
		for (int x = 1; x < 103; x++) {
			java.util.Arrays.fill(NpcEntity.sceneBuffers[0].flags[x], 1, 103, 0);
		}
		InterfaceController.scene = new Scene(4, 104, 104, new int[4][105][105]);
		PlayerEntity local = new PlayerEntity();
		local.pathX[0] = 50;
		local.pathY[0] = 50;
		local.spriteRef = Assets.fromText("Alice", true);
		ComponentContext.localPlayer = local;
		IsaacRandom.active = false;
		SceneObject.dragArea = 0;
		GroundItem.viewMode = 0;
		Huffman.unusedA = 0;
		Model.faceCount = 0;
		Scene.clickedTileX = -1;
		SessionState.lastIndex = 0;
		DiskRequest.interfaceComponents = null;
		LoginScreen.pressedKeys[3] = -1;
		// One idle tick clears the mouse state left by the last test.
		mouse(0, 0, 0, 0);
	}

	/** The mouse as the listeners leave it (at x, y; a press of button press; button held held), then a tick. */
	private static void mouse(int x, int y, int press, int held) {
		WidgetCache.frameFlag = x;
		WidgetCache.pendingFlag = y;
		if (press != 0) {
			UiAssets.volatileFlag = press;
			PacketBuffer.pressX = x;
			LoadingScreen.state = y;
		}
		SessionHandler.generation = held;
		SceneLoader.restoreState(37);
		MenuActions.tick();
	}

	/** The menu of what is under the mouse, as the frame builds it. */
	private static void buildMenu() {
		SidePanel.draw((byte) -69);
	}

	/** The bytes sent since the last call, each packet's opcode decoded (a walk packet carries its size). */
	private int[] sent() {
		int[] bytes = new int[MusicDevice.outBuffer.position];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = MusicDevice.outBuffer.data[i] & 0xff;
		}
		MusicDevice.outBuffer.position = 0;
		// Only walk packets are stepped over, by 2 + their size byte. The first other opcode is
		// decoded and everything after it stays raw.
		for (int i = 0; i < bytes.length; i += 2 + bytes[i + 1]) {
			// & binds looser than -, so this is (byte - value) & 0xff.
			bytes[i] = bytes[i] - decoder.nextValue((byte) 64) & 0xff;
			if (bytes[i] != Protocol.WALK[0] && bytes[i] != Protocol.WALK[2]) {
				break;
			}
		}
		return bytes;
	}

	private static int[] packet(int... bytes) {
		return bytes;
	}

	@Test
	void leftClickOnTheGroundWalksToTheTileTheDrawFinds() {
		// The ground around the player, flat and undrawn; the camera 1000 above the middle of
		// tile (50, 50), looking straight down: a tile is 65.5 pixels wide on the view.
		for (int x = 40; x < 60; x++) {
			for (int y = 40; y < 60; y++) {
				InterfaceController.scene.addTile(0, x, y, 0, 0, -1, 0, 0, 0, 0, 12345678, 12345678, 12345678, 12345678, 0, 0, 0, 0, 0, 0);
			}
		}
		Rasterizer.originX = 256;
		Rasterizer.originY = 167;
		Rasterizer.clipWidth = 512;
		Canvas2.height = 334;
		// The view's point over the middle of tile (52, 51), where the frame had the mouse.
		int viewX = 256 + 2 * 128 * 512 / 1000;
		int viewY = 167 - 128 * 512 / 1000;
		UnderlayDefinition.sceneCount = viewX;
		Frame.tag = viewY;
		// Screen coordinates are the view's plus 4.
		mouse(viewX + 4, viewY + 4, 0, 0);
		buildMenu();
		mouse(viewX + 4, viewY + 4, 1, 1);
		// The click alone sends nothing; the tile is found only by the next draw.
		assertEquals(0, MusicDevice.outBuffer.position);
		InterfaceController.scene.draw(50 * 128 + 64, -1000, 50 * 128 + 64, 512, 0, 3);
		// The tick after the draw sends the walk.
		mouse(viewX + 4, viewY + 4, 0, 0);
		// [WALK[0]][size][first x][dx, dy][first y][run]: a step east to (51, 50), then one diagonal.
		int firstX = BASE_X + 51;
		int firstY = BASE_Y + 50;
		// Size 7 = 2 + 1 + 1 + 2 + 1. The first step is (51, 50), and the offset (1, 1) reaches
		// (52, 51).
		assertArrayEquals(packet(Protocol.WALK[0], 7, firstX >> 8, firstX & 0xff, 1, 1, firstY >> 8, firstY & 0xff, 0), sent());
		assertEquals(52, FriendServerMessages.targetX);
		assertEquals(51, DiskRequest.targetY);
		assertEquals(1, ClickState.crossType);
	}

	/** Adds an entry as the builders do and chooses it from the open menu (its only row above Cancel). */
	private void choose(int opcode, int id, int argA, int argB, String text) {
		UiAssets.optionCount = 0;
		// Cancel is added first, so it is row 0, the bottom row; the option is row 1, on top.
		MusicDevice.addMenuEntry(0, 4, 0, 1006, 0, NpcDefinition.cancelText);
		MusicDevice.addMenuEntry(argA, 4, id, opcode, argB, Assets.fromText(text, true));
		IsaacRandom.active = true;
		PacketBuffer.menuArea = 0;
		SessionHandler.delayTicks = 100;
		Indices.menuTop = 100;
		WallObject.flagCounter = 150;
		TileRenderer.viewHeight = 52;
		// Row 1 (the top one) of two at menu y 100 is drawn at 131 on the view, 135 on the screen.
		mouse(200, 130, 1, 1);
		assertFalse(IsaacRandom.active);
	}

	@Test
	void theOptionsOfThingsInTheWorldWalkThereAndSendTheirPacket() {
		NpcEntity npc = new NpcEntity();
		npc.pathX[0] = 53;
		npc.pathY[0] = 50;
		Sprite2.entryTable[7] = npc;
		choose(26, 7, 0, 0, "Talk-to");
		int[] bytes = sent();
		// The NPC option walks first, so the walk packet leads.
		assertEquals(Protocol.WALK[2], bytes[0]);
		// An NPC's option 3 after the walk: [option][index].
		assertArrayEquals(packet(Protocol.NPC_OPTION, 3, 0, 7), tail(bytes, 4));

		PlayerEntity player = new PlayerEntity();
		player.pathX[0] = 50;
		player.pathY[0] = 54;
		EntityList.entries[9] = player;
		// Code index 1 sends option 2.
		choose(Entity.PLAYER_OPTION_CODES[1] + 2000, 9, 0, 0, "Trade with");
		assertArrayEquals(packet(Protocol.PLAYER_OPTION, 2, 0, 9), tail(sent(), 4));

		// A wall decoration (type 4) on tile (48, 50): loc 300, option 1.
		int uid = 48 + (50 << 7) + (300 << 14) + 0x40000000;
		InterfaceController.scene.addWallDecoration(0, 48, 50, 0, new Model(), 0, 0, 0, 0, uid, 4);
		choose(13, uid, 48, 50, "Open");
		// Option 1, then the loc id, world x and world y as shorts.
		assertArrayEquals(packet(Protocol.LOC_OPTION, 1, 300 >> 8, 300 & 0xff, (BASE_X + 48) >> 8, (BASE_X + 48) & 0xff,
				(BASE_Y + 50) >> 8, (BASE_Y + 50) & 0xff), tail(sent(), 8));
		assertEquals(2, ClickState.crossType);

		// Take (option 3) of item 4 on tile (50, 52); the examine of a loc goes out alone.
		choose(12, 4, 50, 52, "Take");
		assertArrayEquals(packet(Protocol.GROUND_ITEM_OPTION, 3, 0, 4, (BASE_X + 50) >> 8, (BASE_X + 50) & 0xff,
				(BASE_Y + 52) >> 8, (BASE_Y + 52) & 0xff), tail(sent(), 8));
		// Examine sends the id from bit 14 up, with no walk.
		choose(1003, 300 << 14, 48, 50, "Examine");
		assertArrayEquals(packet(Protocol.EXAMINE, 0, 300 >> 8, 300 & 0xff), sent());
		choose(1006, 0, 0, 0, "Cancel");
		assertEquals(0, sent().length);
	}

	@Test
	void theOptionsOfInterfacesAndNamesSendTheirPacketOrSelect() {
		InterfaceComponent grid = inventory();
		// Interface 4 in the high half, child 1 in the low: 262145.
		int component = 4 << 16 | 1;
		choose(Protocol.MENU_ITEM_OPTIONS[0], 2, 3, component, "Check");
		// Option 1, then interface 4, child 1, slot 3 and item 2 as shorts.
		assertArrayEquals(packet(Protocol.ITEM_OPTION, 1, 0, 4, 0, 1, 0, 3, 0, 2), sent());

		// Use selects the item; the next item action uses it on another.
		choose(Protocol.MENU_USE_ITEM, 2, 3, component, "Use @lre@Stone");
		assertEquals(1, GroundItem.viewMode);
		assertEquals(0, sent().length);
		choose(Protocol.MENU_USE_ON_ITEM, 0, 0, component, "Use with");
		// The selected item (4, 1, slot 3, item 2), then the target (4, 1, slot 0, item 0).
		assertArrayEquals(packet(Protocol.USE_ON_ITEM, 0, 4, 0, 1, 0, 3, 0, 2, 0, 4, 0, 1, 0, 0, 0, 0), sent());
		assertEquals(0, GroundItem.viewMode);

		// A plain button goes to the server; of those with a content type, the logout button
		// (205) goes too, after starting the logout countdown, and one that opens a prompt does
		// not. Then the chat line and list rows by name.
		grid.contentType = 0;
		choose(Protocol.MENU_BUTTON, 0, 0, component, "Ok");
		assertArrayEquals(packet(Protocol.BUTTON, 0, 4, 0, 1), sent());
		grid.contentType = 205;
		choose(Protocol.MENU_BUTTON, 0, 0, component, "Logout");
		assertArrayEquals(packet(Protocol.BUTTON, 0, 4, 0, 1), sent());
		// The logout countdown is running; it is reset below along with the prompt flag.
		assertEquals(250, Font2.pendingCount);
		grid.contentType = 501;
		choose(Protocol.MENU_BUTTON, 0, 0, component, "Add name");
		assertEquals(0, sent().length);
		assertTrue(SceneLoader.debugMode);
		SceneLoader.debugMode = false;
		Font2.pendingCount = 0;
		long bob = Assets.fromText("Bob", true).encodeBase37(37);
		int[] name = new int[8];
		for (int i = 0; i < 8; i++) {
			name[i] = (int) (bob >> 56 - 8 * i) & 0xff;
		}
		choose(4, 0, 0, 0, "Add ignore @whi@Bob");
		assertArrayEquals(concat(packet(Protocol.ADD_IGNORE), name), sent());
		choose(3, 0, 0, 0, "Accept trade @whi@Bob");
		assertArrayEquals(concat(packet(Protocol.ACCEPT_TRADE), name), sent());
		choose(50, 0, 0, 0, "Remove @whi@Bob");
		// Option 50 sends opcode 168 with the name.
		assertArrayEquals(concat(packet(168), name), sent());

		// A close button closes what is open, and says so.
		InterfaceScreen.clickState = 4;
		choose(Protocol.MENU_CLOSE, 0, 0, component, "Close");
		// Opcode 255 goes alone, and the open interface is cleared.
		assertArrayEquals(packet(255), sent());
		assertEquals(-1, InterfaceScreen.clickState);
	}

	@Test
	void aFriendsRowOffersMessageOnTopAndRemoveAndAnIgnoreRowRemove() {
		long bob = Assets.fromText("Bob", true).encodeBase37(37);
		CachedFile.friendCount = 1;
		WallDecoration.nameHashes[0] = bob;
		ItemDefinition.spriteCache[0] = Assets.fromText("Bob", true);
		InterfaceComponent row = new InterfaceComponent();
		row.contentType = 1;
		UiAssets.optionCount = 0;
		LocDefinition.processAction(row, false);
		assertEquals(2, UiAssets.optionCount);
		// The top entry, the left click's, opens the private message prompt titled without tags.
		assertEquals("Message @whi@Bob", text(MusicDevice.menuTexts[1]));
		MenuActions.execute(1);
		assertEquals(3, NpcDefinition.lastOpcodeCode);
		assertEquals("Message Bob", text(ChatInput.prompt));
		SceneLoader.debugMode = false;
		assertEquals("Remove @whi@Bob", text(MusicDevice.menuTexts[0]));
		MenuActions.execute(0);
		assertEquals(0, CachedFile.friendCount);
		// Opcode 30 with the friend's name.
		assertEquals(30, sent()[0]);
		row.contentType = 401;
		row.text = Assets.fromText("Cat", true);
		UiAssets.optionCount = 0;
		LocDefinition.processAction(row, false);
		assertEquals(1, UiAssets.optionCount);
		assertEquals("Remove @whi@Cat", text(MusicDevice.menuTexts[0]));
	}

	private static String text(Sprite2 text) {
		return new String(text.bytes, 0, text.length);
	}

	@Test
	void anItemDraggedOntoAnotherSlotSwapsWithIt() {
		InterfaceComponent grid = inventory();
		// Tab 3 shows interface 4.
		LoginScreen.pressedKeys[3] = 4;
		InterfaceComponent.currentTab = 3;
		// Slot 3 is at (553 + 3 * 42, 205) on the screen, slot 1 at (553 + 42, 205).
		mouse(553 + 3 * 42 + 10, 215, 0, 0);
		buildMenu();
		mouse(553 + 3 * 42 + 10, 215, 1, 1);
		// The button is held over slot 1 across several ticks before release.
		for (int tick = 0; tick < 5; tick++) {
			mouse(553 + 42 + 10, 215, 0, 1);
		}
		mouse(553 + 42 + 10, 215, 0, 0);
		assertEquals(0, SceneObject.dragArea);
		assertEquals(3, grid.itemIds[1]);
		assertEquals(0, grid.itemIds[3]);
		assertEquals(7, grid.slotAmounts[1]);
		// Interface 4, child 1, from slot 3 to slot 1.
		assertArrayEquals(packet(Protocol.MOVE_ITEM, 0, 4, 0, 1, 0, 3, 0, 1), sent());
	}

	/** Interface 4 with, as child 1, a 4 x 7 grid at (0, 0) that holds item 2 (7 of it) in slot 3. */
	private static InterfaceComponent inventory() {
		InterfaceComponent grid = new InterfaceComponent();
		grid.type = 2;
		grid.width = 4;
		grid.height = 7;
		grid.paddingX = 10;
		grid.slotOffsetX = new int[20];
		grid.slotOffsetY = new int[20];
		grid.itemIds = new int[28];
		grid.slotAmounts = new int[28];
		// Slots hold item id + 1 (3 for item 2); 0 is an empty slot.
		grid.itemIds[3] = 3;
		grid.slotAmounts[3] = 7;
		grid.itemOptions = new Sprite2[5];
		grid.swappable = true;
		// Item 2's definition, as the config archive would give it.
		ItemDefinition stone = new ItemDefinition();
		stone.text = Assets.fromText("Stone", true);
		PacketBuffer.definitionCache.releaseEntry(stone, 2L, 0);
		DiskRequest.interfaceComponents = new InterfaceComponent[5][];
		DiskRequest.interfaceComponents[4] = new InterfaceComponent[] {new InterfaceComponent(), grid};
		return grid;
	}

	private static int[] tail(int[] bytes, int count) {
		return java.util.Arrays.copyOfRange(bytes, bytes.length - count, bytes.length);
	}

	private static int[] concat(int[] a, int[] b) {
		int[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
