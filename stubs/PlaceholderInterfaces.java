import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's interfaces in its cache (index 1): placeholder screens built in code,
 * one group per interface, one file per component (InterfaceComponent.decode), at the ids in Protocol.
 * They hold what the client's code acts on: the side tabs (inventory with its item grid,
 * skills, friends and ignore lists, logout, the settings buttons bound to the settings varps
 * with the run energy, the carried weight, and a title for each other tab), the chat box
 * dialogue, the design screen and the report-abuse screen with the content types their buttons
 * carry (WallObject.handlePacket, InterfaceScreen.updateWidgetText), the welcome screen
 * and a screen whose text, model, items and scroll the server sets. Plain boxes and texts,
 * nothing drawn.
 */
final class PlaceholderInterfaces {

	/** Component types and action types (InterfaceComponent.decode; actions 1, 4, 5 and 6 carry a menu text). */
	private static final int CONTAINER = 0, GRID = 2, BOX = 3, TEXT = 4, SPRITE = 5, MODEL = 6;
	private static final int BUTTON = 1, SPELL = 2, CLOSE = 3, SELECT = 5, CONTINUE = 6;
	/** Value script opcodes and the equal condition (Entity.computeValue, SpotAnimation.conditionsMet). */
	private static final int CURRENT_LEVEL = 1, BASE_LEVEL = 2, VARP = 5, TOTAL_LEVEL = 9, ENERGY = 11, WEIGHT = 12, EQUAL = 1;
	private static final int FONT = 1, WHITE = 0xffffff, YELLOW = 0xffff00, BOX_COLOUR = 0x5a5040;
	private static final int ROWS = 10;
	/** What a spell can be cast on (InterfaceComponent.targetMask): ground items, NPCs, locs, players and items. */
	private static final int SPELL_TARGETS = 31;

	/**
	 * The settings tab's buttons, by component ((interface << 16) + child): the varp each sets
	 * and the value it sets it to (the server sets it when the button is clicked).
	 */
	static final Map<Integer, int[]> SETTING_BUTTONS = new HashMap<>();
	/** The logout tab's button (content 205): the server logs the player out when it is reported. */
	static int LOGOUT_BUTTON;

	/** One interface: its components in file order. */
	private static final class Screen {
		final List<byte[]> files = new ArrayList<>();

		/**
		 * Adds a component and returns its file id, which its children name as parent. The
		 * header, then the type's own fields (body), then the spell fields of a grid or spell,
		 * then the menu text of a button.
		 */
		int add(int type, int action, int content, int x, int y, int width, int height, int parent, int[] conditions,
				int[][] scripts, PlaceholderCache.Bytes body, String menu) {
			PlaceholderCache.Bytes out = new PlaceholderCache.Bytes().b(type, action).s(content, x, y, width, height).b(0)
					.s(parent < 0 ? 65535 : parent, 65535);
			out.b(conditions.length / 2);
			for (int i = 0; i < conditions.length; i += 2)
				out.b(conditions[i]).s(conditions[i + 1]);
			out.b(scripts.length);
			for (int[] script : scripts)
				out.s(script.length).s(script);
			out.bytes(body.get());
			if (action == SPELL || type == GRID)
				out.str("Cast").str(menu).s(SPELL_TARGETS);
			if (action == BUTTON || action == 4 || action == SELECT || action == CONTINUE)
				out.str(menu);
			files.add(out.get());
			return files.size() - 1;
		}

		int container(int content, int x, int y, int width, int height, int parent, int scrollHeight) {
			return add(CONTAINER, 0, content, x, y, width, height, parent, new int[0], new int[0][],
					new PlaceholderCache.Bytes().s(scrollHeight).b(0), null);
		}

		int text(int action, int content, int x, int y, int width, int height, int parent, String text, String menu) {
			return text(action, content, x, y, width, height, parent, text, menu, new int[0][]);
		}

		/** A text in the p12 font, centred when it spans a whole panel. */
		int text(int action, int content, int x, int y, int width, int height, int parent, String text, String menu,
				int[][] scripts) {
			return add(TEXT, action, content, x, y, width, height, parent, new int[0], scripts,
					new PlaceholderCache.Bytes().b(width >= 190 ? 1 : 0, FONT, 1).str(text).str("").i(action == 0 ? YELLOW : WHITE, 0, 0, 0), menu);
		}

		int box(int action, int content, int x, int y, int width, int height, String menu) {
			return add(BOX, action, content, x, y, width, height, -1, new int[0], new int[0][],
					new PlaceholderCache.Bytes().b(1).i(BOX_COLOUR, BOX_COLOUR, BOX_COLOUR, BOX_COLOUR), menu);
		}

		int sprite(int action, int content, int x, int y, int[] conditions, int[][] scripts, String menu) {
			return add(SPRITE, action, content, x, y, 20, 20, -1, conditions, scripts,
					new PlaceholderCache.Bytes().i(PlaceholderArt.buttonSprite, PlaceholderArt.buttonActiveSprite), menu);
		}

		/**
		 * An item grid of columns x rows 32-pixel slots, no slot sprites, no options of its own:
		 * its items move, have their own options and can be used.
		 */
		int grid(int x, int y, int columns, int rows) {
			PlaceholderCache.Bytes body = new PlaceholderCache.Bytes().b(1, 1, 1, 0).b(10, 4);
			for (int slot = 0; slot < 20; slot++)
				body.b(0);
			for (int option = 0; option < 5; option++)
				body.str("");
			return add(GRID, 0, 0, x, y, columns, rows, -1, new int[0], new int[0][], body, "");
		}

		/** A tab's title, centred on the 190-pixel side panel. */
		int title(String text) {
			return this.text(0, 0, 0, 4, 190, 16, -1, text, null);
		}
	}

	static void build(PlaceholderCache cache) {
		Screen[] screens = new Screen[Protocol.INTERFACE_SERVER + 1];
		for (int id = 0; id < screens.length; id++)
			screens[id] = new Screen();
		String[] titles = { "Combat", null, "Quests", "Inventory", "Equipment", "Prayer", "Magic", null, "Friends", "Ignore",
				"Logout", "Settings", "Emotes", "Music" };
		for (int tab = 0; tab < titles.length; tab++) {
			if (titles[tab] != null)
				screens[Protocol.TAB_INTERFACES[tab]].title(titles[tab]);
		}
		skills(screens[Protocol.TAB_INTERFACES[1]]);
		// The inventory's grid: 4 x 7 slots (its child id is Protocol.INVENTORY_ITEMS).
		screens[Protocol.TAB_INTERFACES[3]].grid(16, 24, 4, 7);
		screens[Protocol.TAB_INTERFACES[4]].grid(40, 24, 3, 4);
		screens[Protocol.TAB_INTERFACES[4]].text(0, 0, 0, 170, 190, 16, -1, "Weight: %1 kg", null, new int[][] { { WEIGHT, 0 } });
		screens[Protocol.TAB_INTERFACES[6]].add(SPRITE, SPELL, 0, 20, 24, 20, 20, -1, new int[0], new int[0][],
				new PlaceholderCache.Bytes().i(PlaceholderArt.buttonSprite, PlaceholderArt.buttonActiveSprite), "Spell");
		// Friends: names (content 1 to 100) and worlds (101 to 200) in a list (203) that scrolls,
		// add (201) and delete (202) buttons; ignores: names (401 to 500) in a list (503), add
		// (501) and delete (502) buttons.
		Screen friends = screens[Protocol.TAB_INTERFACES[8]];
		int list = friends.container(203, 0, 24, 174, 190, -1, 0);
		for (int row = 0; row < ROWS; row++) {
			friends.text(BUTTON, 1 + row, 4, row * 15, 100, 15, list, "", "Message");
			friends.text(0, 101 + row, 110, row * 15, 60, 15, list, "", null);
		}
		friends.text(BUTTON, 201, 10, 230, 80, 16, -1, "Add friend", "Add friend");
		friends.text(BUTTON, 202, 100, 230, 80, 16, -1, "Del friend", "Delete friend");
		Screen ignores = screens[Protocol.TAB_INTERFACES[9]];
		list = ignores.container(503, 0, 24, 174, 190, -1, 0);
		for (int row = 0; row < ROWS; row++)
			ignores.text(BUTTON, 401 + row, 4, row * 15, 160, 15, list, "", "Delete");
		ignores.text(BUTTON, 501, 10, 230, 80, 16, -1, "Add name", "Add ignore");
		ignores.text(BUTTON, 502, 100, 230, 80, 16, -1, "Del name", "Delete ignore");
		// Logout: the button that starts the logout countdown (content 205).
		LOGOUT_BUTTON = Protocol.TAB_INTERFACES[10] << 16
				| screens[Protocol.TAB_INTERFACES[10]].text(BUTTON, 205, 45, 120, 100, 16, -1, "Click here to logout", "Logout");
		settings(screens[Protocol.TAB_INTERFACES[11]]);
		screens[Protocol.TAB_INTERFACES[11]].text(0, 0, 0, 250, 190, 11, -1, "Run energy: %1%", null, new int[][] { { ENERGY, 0 } });
		// The chat box (479 x 96): one line of a dialogue and its continue line.
		Screen chat = screens[Protocol.INTERFACE_CHAT_DIALOGUE];
		chat.text(0, 0, 0, 30, 479, 16, -1, "...", null);
		chat.text(CONTINUE, 0, 0, 60, 479, 16, -1, "Click here to continue", "Continue");
		design(screens[Protocol.INTERFACE_DESIGN]);
		reportAbuse(screens[Protocol.INTERFACE_REPORT_ABUSE]);
		welcome(screens[Protocol.INTERFACE_WELCOME]);
		server(screens[Protocol.INTERFACE_SERVER]);
		for (int id = 0; id < screens.length; id++) {
			List<byte[]> files = screens[id].files;
			for (int file = 0; file < files.size(); file++)
				cache.put(Protocol.INTERFACE_INDEX, id, file, files.get(file));
		}
	}

	/** Each skill's current and base level, 3 columns of 9 rows, and the total level. */
	private static void skills(Screen screen) {
		for (int skill = 0; skill < 25; skill++) {
			screen.text(0, 0, skill % 3 * 62, 4 + skill / 3 * 27, 62, 16, -1, "%1/%2", null,
					new int[][] { { CURRENT_LEVEL, skill, 0 }, { BASE_LEVEL, skill, 0 } });
		}
		screen.text(0, 0, 124, 220, 62, 16, -1, "Total: %1", null, new int[][] { { TOTAL_LEVEL, 0 } });
	}

	/**
	 * A row of buttons per setting varp, one button per value: the button shows its active
	 * sprite while the varp holds its value (Sprite2.handleNumericKey applies the value).
	 */
	private static void settings(Screen screen) {
		String[] names = { "Brightness", "Music volume", "Sound volume", "Mouse buttons", "Chat effects", "Split chat" };
		int[] varps = { Protocol.VARP_BRIGHTNESS, Protocol.VARP_MUSIC_VOLUME, Protocol.VARP_SOUND_VOLUME,
				Protocol.VARP_MOUSE_BUTTONS, Protocol.VARP_CHAT_EFFECTS, Protocol.VARP_SPLIT_CHAT };
		int[] lowest = { 1, 0, 0, 0, 0, 0 };
		int[] highest = { 4, 4, 4, 1, 1, 1 };
		for (int row = 0; row < names.length; row++) {
			int y = 24 + row * 38;
			screen.text(0, 0, 4, y, 180, 14, -1, names[row], null);
			for (int value = lowest[row]; value <= highest[row]; value++) {
				int child = screen.sprite(SELECT, 0, 4 + (value - lowest[row]) * 30, y + 15, new int[] { EQUAL, value },
						new int[][] { { VARP, varps[row], 0 } }, "Select");
				SETTING_BUTTONS.put(Protocol.TAB_INTERFACES[11] << 16 | child, new int[] { varps[row], value });
			}
		}
	}

	/**
	 * The design screen on the game view (512 x 334): the player's model (content 327), back
	 * and forward buttons for the 7 body parts (300 to 313) and the 5 colours (314 to 323), the
	 * two gender buttons (324, 325: the client swaps their sprites) and accept (326).
	 */
	private static void design(Screen screen) {
		screen.text(0, 0, 0, 8, 512, 16, -1, "Design", null);
		screen.add(MODEL, 0, 327, 206, 40, 100, 200, -1, new int[0], new int[0][],
				new PlaceholderCache.Bytes().s(65535, 65535, 65535, 65535, 2000, 0, 0), null);
		for (int button = 0; button < 24; button++) {
			int side = button & 1;
			screen.box(BUTTON, 300 + button, side == 0 ? 40 : 140, 40 + button / 2 * 22, 20, 18,
					side == 0 ? "Back" : "Next");
		}
		screen.sprite(BUTTON, 324, 360, 60, new int[0], new int[0][], "Male");
		screen.sprite(BUTTON, 325, 400, 60, new int[0], new int[0][], "Female");
		screen.text(BUTTON, 326, 360, 280, 100, 16, -1, "Accept", "Accept");
	}

	/**
	 * The welcome screen over the whole window (765 x 503, state 35): a text for each field the
	 * server sends (content types 660 to 668; some take several lines) in two columns, and a
	 * button that closes it (action 3).
	 */
	private static void welcome(Screen screen) {
		screen.text(0, 0, 0, 40, 765, 16, -1, "Welcome", null);
		int[] contents = { 660, 661, 662, 663, 664, 665, 667, 668 };
		for (int field = 0; field < contents.length; field++)
			screen.text(0, contents[field], field / 4 * 382, 80 + field % 4 * 75, 382, 16, -1, "", null);
		screen.add(TEXT, CLOSE, 0, 282, 400, 200, 20, -1, new int[0], new int[0][],
				new PlaceholderCache.Bytes().b(1, FONT, 1).str("Click here to play").str("").i(WHITE, 0, 0, 0), null);
	}

	/**
	 * A screen on the game view that the server fills: a text (child 1), a model with its
	 * animation (2), an item grid of 5 x 2 (3) and a list of 20 lines (4) that scrolls.
	 */
	private static void server(Screen screen) {
		screen.text(0, 0, 0, 8, 512, 16, -1, "Server screen", null);
		screen.text(0, 0, 0, 30, 512, 16, -1, "", null);
		screen.add(MODEL, 0, 0, 20, 60, 120, 120, -1, new int[0], new int[0][],
				new PlaceholderCache.Bytes().s(65535, 65535, 65535, 65535, 1000, 0, 0), null);
		screen.grid(180, 60, 5, 2);
		int list = screen.container(0, 180, 160, 200, 150, -1, 20 * 15);
		for (int row = 0; row < 20; row++)
			screen.text(0, 0, 4, row * 15, 170, 15, list, "Line " + (row + 1), null);
	}

	/**
	 * The report-abuse screen on the game view: the name being typed (content 600), the 13
	 * rules to report by (601 to 613) and the moderators' mute option (620).
	 */
	private static void reportAbuse(Screen screen) {
		screen.text(0, 0, 0, 8, 512, 16, -1, "Report abuse", null);
		screen.text(0, 600, 0, 28, 512, 16, -1, "", null);
		for (int rule = 0; rule < 13; rule++)
			screen.text(BUTTON, 601 + rule, 20 + rule / 7 * 240, 60 + rule % 7 * 30, 220, 16, -1, "Rule " + (rule + 1), "Select");
		screen.text(BUTTON, 620, 0, 300, 512, 16, -1, "", "Select");
	}
}
