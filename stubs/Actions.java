import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game server's side of the menu's actions and the side tabs, part of the
 * stand-in program (StandIn). After the login it sends the interface of each side tab
 * (Protocol.TAB_INTERFACE, Protocol.TAB_INTERFACES) and the player's inventory, a few of the
 * placeholder cache's items (Protocol.INTERFACE_ITEMS into Protocol.INVENTORY_ITEMS), and the
 * options of the menu on other players (Protocol.PLAYER_OPTION_TEXT). It logs each action
 * packet of MenuActions and of the interfaces' buttons decoded; an item moved in the inventory is moved here too
 * and the inventory is sent back; the design screen's accept closes the interfaces. The console
 * command `flash <tab>` flashes a side tab.
 */
final class Actions {

	/** Each action packet: its name and its fields, by opcode; a field is "name:bytes". */
	private static final Map<Integer, String[]> FORMATS = new ConcurrentHashMap<>();
	/** Each player's inventory: item id + 1 (0 empty) and amount per slot. */
	private static final Map<GameServer.Player, int[][]> inventories = new ConcurrentHashMap<>();
	private static final int INVENTORY_SIZE = 28;
	/** The menu options on other players, slots 0 and 1. */
	private static final String[] PLAYER_OPTIONS = {"Follow", "Trade with"};

	static void register() {
		String[] item = {"component:4", "slot:2", "item:2"};
		String[] loc = {"loc:2", "x:2", "y:2"};
		String[] groundItem = {"item:2", "x:2", "y:2"};
		String[] index = {"index:2"};
		format(Protocol.LOC_OPTION, "loc option", new String[] {"option:1"}, loc);
		format(Protocol.NPC_OPTION, "NPC option", new String[] {"option:1"}, index);
		format(Protocol.PLAYER_OPTION, "player option", new String[] {"option:1"}, index);
		format(Protocol.GROUND_ITEM_OPTION, "ground item option", new String[] {"option:1"}, groundItem);
		format(Protocol.ITEM_OPTION, "item option", new String[] {"option:1"}, item);
		format(Protocol.EXAMINE, "examine", new String[] {"kind:1", "id:2"});
		format(Protocol.USE_ON_LOC, "use item on loc", item, loc);
		format(Protocol.USE_ON_NPC, "use item on NPC", item, index);
		format(Protocol.USE_ON_PLAYER, "use item on player", item, index);
		format(Protocol.USE_ON_GROUND_ITEM, "use item on ground item", item, groundItem);
		format(Protocol.USE_ON_ITEM, "use item on item", item, item);
		String[] spell = {"spell:4"};
		format(Protocol.SPELL_ON_LOC, "cast on loc", spell, loc);
		format(Protocol.SPELL_ON_NPC, "cast on NPC", spell, index);
		format(Protocol.SPELL_ON_PLAYER, "cast on player", spell, index);
		format(Protocol.SPELL_ON_GROUND_ITEM, "cast on ground item", spell, groundItem);
		format(Protocol.SPELL_ON_ITEM, "cast on item", spell, item);
		format(Protocol.BUTTON, "button", new String[] {"component:4"});
		format(Protocol.CONTINUE, "continue", new String[] {"component:4"});
		format(Protocol.MOVE_ITEM, "move item", new String[] {"component:4", "from:2", "to:2"});
		format(Protocol.ACCEPT_TRADE, "accept trade", new String[] {"name:8"});
		format(Protocol.ACCEPT_CHALLENGE, "accept challenge", new String[] {"name:8"});
		// The interfaces' packets whose opcodes the client code holds: the design screen's accept
		// (its look), report abuse (the name, the rule and the mute option), the flashing tab
		// opened, the interfaces closed.
		format(12, "design accepted", new String[] {"female:1", "hair:1", "jaw:1", "torso:1", "arms:1", "hands:1", "legs:1", "feet:1",
				"hair colour:1", "torso colour:1", "legs colour:1", "feet colour:1", "skin colour:1"});
		format(72, "report abuse", new String[] {"name:t", "rule:1", "mute:1"});
		format(145, "flashing tab opened", new String[] {"tab:1"});
		format(255, "interfaces closed", new String[0]);
		// The design taken, the design screen closes: the client cannot close it itself.
		GameServer.HANDLERS.put(12, GameServer.HANDLERS.get(12).andThen((player, body) ->
				WorldObjects.send(player, Protocol.CLOSE_INTERFACES, new GameServer.Packet())));
		GameServer.HANDLERS.put(Protocol.MOVE_ITEM, Actions::moveItem);
		GameServer.ON_LOGIN.add(Actions::enter);
		Console.COMMANDS.put("flash", words -> {
			GameServer.Packet body = new GameServer.Packet();
			body.writeByte(Integer.parseInt(words[1]));
			forEachPlayer(player -> player.send(Protocol.FLASH_TAB, body));
		});
	}

	/**
	 * Registers an action packet's name, fields and size, and a handler that logs it; a field
	 * of size "t" is a text ended by byte 10, which only the first field may be.
	 */
	private static void format(int opcode, String name, String[]... parts) {
		String[] fields = java.util.Arrays.stream(parts).flatMap(java.util.Arrays::stream).toArray(String[]::new);
		int size = 0;
		for (String field : fields) {
			if (!field.endsWith(":t")) {
				size += Integer.parseInt(field.substring(field.indexOf(':') + 1));
			}
		}
		if (fields.length > 0 && fields[0].endsWith(":t")) {
			GameServer.TEXT_TAILS.put(opcode, size);
			size = -4;
		}
		GameServer.CLIENT_SIZES[opcode] = size;
		FORMATS.put(opcode, fields);
		GameServer.HANDLERS.put(opcode, (player, body) -> log(player, name, fields, body));
	}

	private static void log(GameServer.Player player, String name, String[] fields, GameServer.Packet body) {
		StringBuilder line = new StringBuilder("action: " + name(player) + " " + name + ":");
		for (String field : fields) {
			if (field.endsWith(":t")) {
				line.append(' ').append(field, 0, field.indexOf(':')).append(' ').append(body.readString());
				continue;
			}
			int bytes = Integer.parseInt(field.substring(field.indexOf(':') + 1));
			long value = 0;
			for (int i = 0; i < bytes; i++) {
				value = value << 8 | body.readByte();
			}
			String label = field.substring(0, field.indexOf(':'));
			line.append(' ').append(label).append(' ');
			if (label.equals("component") || label.equals("spell")) {
				line.append(value >> 16).append('/').append(value & 0xffff);
			} else if (label.equals("name")) {
				line.append(text(value));
			} else {
				line.append(value);
			}
		}
		System.out.println(line);
		body.position = 0;
	}

	/** The side tabs' interfaces, the options on other players and the inventory, after the login. */
	private static void enter(GameServer.Player player) {
		try {
			for (int slot = 0; slot < PLAYER_OPTIONS.length; slot++) {
				GameServer.Packet body = new GameServer.Packet();
				body.writeByte(slot);
				body.writeByte(0);
				body.writeBytes(PLAYER_OPTIONS[slot].getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), PLAYER_OPTIONS[slot].length());
				body.writeByte(10);
				player.send(Protocol.PLAYER_OPTION_TEXT, body);
			}
			for (int tab = 0; tab < Protocol.TAB_INTERFACES.length; tab++) {
				GameServer.Packet body = new GameServer.Packet();
				body.writeByte(tab);
				body.writeShort(Protocol.TAB_INTERFACES[tab] & 0xffff);
				player.send(Protocol.TAB_INTERFACE, body);
			}
			int[][] inventory = new int[2][INVENTORY_SIZE];
			for (int item = 0; item < PlaceholderData.ITEM_NAMES.length; item++) {
				inventory[0][item] = item + 1;
				inventory[1][item] = item == 2 ? 300 : 1;
			}
			inventories.put(player, inventory);
			sendInventory(player);
		} catch (IOException e) {
			// The reading thread sees the closed connection.
		}
	}

	/** A move within the inventory: the two slots swap, and the inventory goes back. */
	private static void moveItem(GameServer.Player player, GameServer.Packet body) {
		log(player, "move item", FORMATS.get(Protocol.MOVE_ITEM), body);
		int component = body.readInt();
		int from = Walking.readShort(body);
		int to = Walking.readShort(body);
		int[][] inventory = inventories.get(player);
		if (component != Protocol.INVENTORY_ITEMS || inventory == null || from >= INVENTORY_SIZE || to >= INVENTORY_SIZE) {
			return;
		}
		for (int[] column : inventory) {
			int value = column[from];
			column[from] = column[to];
			column[to] = value;
		}
		try {
			sendInventory(player);
		} catch (IOException e) {
			// The reading thread sees the closed connection.
		}
	}

	/** [component int][count u16], then per slot [id + 1 u16][amount u8, 255 and an int above 254]. */
	private static void sendInventory(GameServer.Player player) throws IOException {
		int[][] inventory = inventories.get(player);
		GameServer.Packet body = new GameServer.Packet();
		body.writeInt(Protocol.INVENTORY_ITEMS);
		body.writeShort(INVENTORY_SIZE);
		for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
			body.writeShort(inventory[0][slot]);
			if (inventory[1][slot] >= 255) {
				body.writeByte(255);
				body.writeInt(inventory[1][slot]);
			} else {
				body.writeByte(inventory[1][slot]);
			}
		}
		player.send(Protocol.INTERFACE_ITEMS, body);
	}

	private interface Send {
		void to(GameServer.Player player) throws IOException;
	}

	private static void forEachPlayer(Send send) {
		for (GameServer.Player player : GameServer.players) {
			if (player != null && player.entered) {
				synchronized (player) {
					try {
						send.to(player);
					} catch (IOException e) {
						// The reading thread sees the closed connection.
					}
				}
			}
		}
	}

	static String name(GameServer.Player player) {
		return text(player.name);
	}

	/** A base-37 name as text. */
	private static String text(long name) {
		Sprite2 shown = SceneLoader.encodeBase37((byte) -63, name);
		return shown == null ? "?" : new String(shown.bytes, 0, shown.length);
	}
}
