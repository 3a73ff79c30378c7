/**
 * The project's own protocol numbers: the opcodes and sizes that the client needs and its code
 * does not hold. The opcodes that the code holds stay at their call sites (the second argument of
 * PacketBuffer.startPacket); every number here is chosen apart from them. The stand-in server in
 * stubs/ reads this class too, so both sides speak the same numbers.
 */
final class Protocol {

	// Outgoing (client to server).

	/** Keep-alive, no body (Frame.poll). */
	static final int KEEP_ALIVE = 1;
	/** Walk packets by click type: a tile of the game view, the minimap, an entity or loc (PathFinder.walkTo). */
	static final int[] WALK = {2, 3, 4};
	/** Add a friend: long base-37 name (ContactList.add). */
	static final int ADD_FRIEND = 5;
	/** Add a name to the ignore list: long base-37 name (TimingController.handleEvent). */
	static final int ADD_IGNORE = 6;

	// The update server. Every message the client sends on it is 4 bytes, [opcode u8][3 bytes]:
	// the code holds 2 (logged in), 3 (logged out) and 4 (XOR key); the others are these.

	/** Opens the update connection: [UPDATE_HANDSHAKE u8][revision int]; the server answers one status byte. */
	static final int UPDATE_HANDSHAKE = 9;
	/** The handshake's status byte that lets the client go on. */
	static final int UPDATE_OK = 0;
	/**
	 * A group request: [opcode u8][archive u8][group u16], archive 255 for a reference table
	 * (group = its index) and 255/255 for the master table. The server answers each with
	 * [archive u8][group u16] and the group's container as stored, without its version trailer:
	 * [type u8][length int], then [uncompressed length int] unless type is 0, then length bytes.
	 */
	static final int REQUEST_PREFETCH = 0;
	/**
	 * Same layout as REQUEST_PREFETCH, with 1 as the first byte.
	 */
	static final int REQUEST_URGENT = 1;
	// The master table is a raw container (type 0) holding one int per index, 0 to 11: the CRC32
	// of that index's reference-table container.

	// Cache indexes. The code fixes 5 (maps), 6 (music), 8 (sprites and fonts) and 10 (title
	// image and the Huffman table); the others are the project's.
	static final int CONFIG_INDEX = 0;
	/**
	 * Together with the code's 5, 6, 8 and 10, these give each of 0 to 11 one index, matching the
	 * twelve CRCs in the master table.
	 */
	static final int INTERFACE_INDEX = 1;
	static final int MODEL_INDEX = 2;
	static final int FRAME_INDEX = 3;
	static final int SKELETON_INDEX = 4;
	static final int TEXTURE_INDEX = 7;
	static final int SOUND_INDEX = 9;
	static final int JINGLE_INDEX = 11;

	// The start: the defaults of the client.* settings (system properties; the
	// stand-in reads the same ones), the client's update-connection pacing, and the names of the
	// assets the client loads that its code does not name.

	/** client.updatePort: the update server. */
	static final int UPDATE_PORT = 40001;
	/** client.gamePort and client.gamePortAlt: the game server; a failed login retries on the other. */
	static final int GAME_PORT = 40002;
	static final int GAME_PORT_ALT = 40003;
	/** client.codeBase: the applet's code base, under which error reports are sent. */
	static final String CODE_BASE = "http://localhost:40080/";
	/** Requests the client keeps in flight on the update connection, urgent and prefetch each. */
	static final int UPDATE_IN_FLIGHT = 20;
	/** Milliseconds before the client opens the update connection again after it failed. */
	static final int UPDATE_RETRY_DELAY = 1000;
	/**
	 * Milliseconds the update connection may stay silent while requests are in flight before
	 * the client takes it for lost (as long as a read on Session's socket may wait).
	 */
	static final int UPDATE_TIMEOUT = 30000;
	/** Textures that keep their texels at once (TextureProvider). */
	static final int TEXTURE_CAPACITY = 20;
	/** Fonts in index 8 beside the code's p12_full and q8_full (file ""; 256 glyphs each). */
	static final String FONT_P11 = "p11_full";
	static final String FONT_B12 = "b12_full";
	/** Index 10, file "": the chat text's Huffman table, one code length per byte value. */
	static final String HUFFMAN = "huffman";
	// Sprite sheets in index 8 (file ""), with the number of sprites the client reads from each;
	// the code also names sideicons (13), redstone1, redstone2, mapback (the 172 x 156 minimap
	// surface; the minimap and the compass show where its pixels are zero), mapscene and
	// mapfunction (one per id the locs use), mapdots (5), mapmarker (2), hitmarks (one per hit
	// type), headicons_prayer (one per prayer icon), mod_icons (2), invback, cross (8), runes (12).
	/** The compass above the minimap, shown 33 x 33 around its point (25, 25). */
	static final String COMPASS = "compass";
	/** The up and down arrows of a scrollbar (2, 16 x 16). */
	static final String SCROLLBAR = "scrollbar";
	/** Icons over NPCs and players (one per icon id they use). */
	static final String OVERHEAD_ICONS = "overheadicons";
	/** The hint arrows over an NPC and over a player (2). */
	static final String HINT_ARROWS = "hintarrows";
	/** The multi-combat icon in the corner of the game view. */
	static final String MULTI_COMBAT = "multicombat";
	/** The highlight of the middle side tab (tab 3; flipped, tab 10). */
	static final String TAB_CENTRE = "tabcentre";
	/** The arrow at the minimap's edge toward a flag out of its range (drawn 20 x 20 around its point (15, 15)). */
	static final String MINIMAP_ARROW = "minimaparrow";

	// The placeholder cache's numbers that the game server uses too (stubs/
	// PlaceholderCache builds the cache from them).

	/** The start tile and plane; the cache holds the 3 x 3 map squares around its square. */
	static final int START_X = 3232;
	static final int START_Y = 3232;
	static final int START_PLANE = 0;
	/** The interface of each side tab, 0 to 13 (-1: none); the inventory's item grid is INVENTORY_ITEMS. */
	static final int[] TAB_INTERFACES = {1, 2, 3, 4, 5, 6, 7, -1, 8, 9, 10, 11, 12, 13};
	/**
	 * This is interface 4 (tab 3 in TAB_INTERFACES), child 1: 4 << 16 | 1 is 262145.
	 */
	static final int INVENTORY_ITEMS = 4 << 16 | 1;
	/** The chat box's dialogue, the design screen and the report-abuse screen. */
	static final int INTERFACE_CHAT_DIALOGUE = 14;
	static final int INTERFACE_DESIGN = 15;
	static final int INTERFACE_REPORT_ABUSE = 16;
	/** The settings varps; each one's config gives the client code that Sprite2.handleNumericKey applies. */
	static final int VARP_BRIGHTNESS = 0;
	static final int VARP_MUSIC_VOLUME = 1;
	static final int VARP_SOUND_VOLUME = 2;
	static final int VARP_MOUSE_BUTTONS = 3;
	static final int VARP_CHAT_EFFECTS = 4;
	static final int VARP_SPLIT_CHAT = 5;
	/** A varp with no client code, whose bits 0 to 3 are varbit 0. */
	static final int VARP_PLAIN = 6;

	// Logging in: the in-game packets of a session and their timers.

	/** Idle logout: no body; sent once Vertex.idleTicks reaches IDLE_TICKS. */
	static final int IDLE_LOGOUT = 7;

	/** Incoming: keep-alive, no body. */
	static final int SERVER_KEEP_ALIVE = 1;
	/** Incoming: map region (Frame.configure), also the first packet after the login reply. */
	static final int REGION = 2;
	/** Incoming: player update (SceneCollisionMap.releaseSceneModels). */
	static final int PLAYER_UPDATE = 3;
	/** Incoming: the server ends the session; no body (StateHandler.advance). */
	static final int LOGOUT = 4;

	/** Body size of each incoming packet by opcode: -1 one size byte follows, -2 two. */
	static final int[] SIZES = new int[256];
	static {
		// Entries never set stay 0, meaning a fixed empty body; SERVER_KEEP_ALIVE and LOGOUT rely
		// on this. Static blocks run in file order after SIZES is created. Incoming opcodes are
		// their own number space, so 1 to 4, 20 and 23 also name outgoing packets.
		SIZES[REGION] = -2;
		// -2 means the body size is read as two bytes before the body.
		SIZES[PLAYER_UPDATE] = -2;
	}

	/** Ticks (50 a second) without a packet from the server after which the connection counts as lost. */
	static final int SILENCE_TICKS = 500;
	/** Ticks without a packet sent after which a keep-alive goes out. */
	static final int KEEP_ALIVE_TICKS = 50;
	/** Ticks without mouse or key input after which the client asks to be logged out. */
	static final int IDLE_TICKS = 15000;

	// Walking, menus, side tabs and interfaces, camera.

	// Outgoing: the menu's actions (MenuActions.execute). Tiles are world tiles; a component is
	// (interface << 16) + child. An action on a loc, NPC, player or ground item follows the walk
	// packet to it (WALK[2]).

	/** Option 1 to 5 of a loc: [option u8][loc id u16][x u16][y u16]. */
	static final int LOC_OPTION = 20;
	/** Option 1 to 5 of an NPC: [option u8][NPC index u16]. */
	static final int NPC_OPTION = 21;
	/** Option 1 to 5 of a player: [option u8][player index u16]. */
	static final int PLAYER_OPTION = 23;
	/** Option 1 to 5 of a ground item: [option u8][item id u16][x u16][y u16]. */
	static final int GROUND_ITEM_OPTION = 24;
	/** Option 1 to 5 of an item in an interface: [option u8][component int][slot u16][item id u16]. */
	static final int ITEM_OPTION = 25;
	/** Examine a loc or an NPC (an item's text is in its definition): [kind u8: 0 loc, 1 NPC][loc id or NPC index u16]. */
	static final int EXAMINE = 26;
	/**
	 * Use the selected item, [component int][slot u16][item id u16], on a target: a loc [loc id
	 * u16][x u16][y u16], an NPC or a player [index u16], a ground item [item id u16][x u16][y
	 * u16], an item [component int][slot u16][item id u16].
	 */
	static final int USE_ON_LOC = 27;
	static final int USE_ON_NPC = 28;
	static final int USE_ON_PLAYER = 29;
	static final int USE_ON_GROUND_ITEM = 31;
	static final int USE_ON_ITEM = 32;
	/** Cast the selected spell, [spell component int], on a target laid out as for the use packets. */
	static final int SPELL_ON_LOC = 33;
	static final int SPELL_ON_NPC = 34;
	static final int SPELL_ON_PLAYER = 35;
	static final int SPELL_ON_GROUND_ITEM = 36;
	static final int SPELL_ON_ITEM = 37;
	/** An interface button (action types 1, 4 and 5) that the client does not handle itself: [component int]. */
	static final int BUTTON = 38;
	/** The continue line of a dialogue (action type 6): [component int]. */
	static final int CONTINUE = 39;
	/** An item dragged onto another slot of its grid: [component int][from slot u16][to slot u16]. */
	static final int MOVE_ITEM = 41;
	/** Accept the trade or the challenge of the player named in a chat line: [name long base 37]. */
	static final int ACCEPT_TRADE = 42;
	/**
	 * Same body as ACCEPT_TRADE: the 8-byte base-37 name.
	 */
	static final int ACCEPT_CHALLENGE = 43;

	// Incoming.

	/** A side tab's interface: [tab u8][interface u16, 65535 none]; sent for each tab after the login. */
	static final int TAB_INTERFACE = 20;
	/** The side tab to flash until it is opened (WidgetCache.lastIndex): [tab u8]. */
	static final int FLASH_TAB = 22;
	/**
	 * A menu option of other players (Entity.playerOptions): [slot u8, 0 to 4][below walking
	 * u8][text, 10-ended; an empty one removes it].
	 */
	static final int PLAYER_OPTION_TEXT = 23;
	static {
		// -1 because the 10-ended text makes the body size vary. TAB_INTERFACE's 3 is the tab u8
		// plus the interface u16.
		SIZES[PLAYER_OPTION_TEXT] = -1;
		SIZES[TAB_INTERFACE] = 3;
		SIZES[FLASH_TAB] = 1;
	}

	// Menu codes of the entries of interfaces (MenuActions.addInterfaceEntries), client only.
	/** Item options 1 to 5 of an item in an interface. */
	static final int[] MENU_ITEM_OPTIONS = {60, 61, 62, 63, 64};
	/** Select the item for use, use the selected item on it, cast the selected spell on it, examine it. */
	static final int MENU_USE_ITEM = 65;
	static final int MENU_USE_ON_ITEM = 66;
	static final int MENU_SPELL_ON_ITEM = 67;
	static final int MENU_EXAMINE_ITEM = 1004;
	/** Buttons by action type: 1 ok, 2 spell, 3 close, 4 toggle, 5 select, 6 continue. */
	static final int MENU_BUTTON = 70;
	static final int MENU_SPELL = 71;
	static final int MENU_TOGGLE = 72;
	static final int MENU_SELECT = 73;
	static final int MENU_CONTINUE = 74;
	static final int MENU_CLOSE = 75;

	/** Texts of the selected item's and spell's entries. */
	static final Sprite2 ITEM_COLOUR = Assets.fromText("@lre@", true);
	static final Sprite2 SPELL_COLOUR = Assets.fromText(" @gre@", true);
	static final Sprite2 SPELL_ARROW = Assets.fromText(" @whi@->", true);

	// Chat, private messages, friends and ignore lists, item search, commands.

	/** The chat area's background (479 x 96, sprite archive), drawn under the chat box (Screen.clearFrame) as invback is under the side panel. */
	static final String CHAT_BACKGROUND = "chatarea";

	/** Incoming: the friend list's state (TileRenderer.menuOffset), [u8]: 0 loading, 1 connecting, 2 loaded. */
	static final int LIST_STATUS = 40;
	/** Incoming: a friend's world, [name long][world u16], 0 offline; a name not on the list is added. */
	static final int FRIEND_STATUS = 41;
	/** Incoming: the whole ignore list, [name long] each. */
	static final int IGNORE_LIST = 42;
	/** Incoming: a private message, [sender long][rights u8][text: smart length, Huffman bytes]. */
	static final int PRIVATE_MESSAGE = 43;
	/** Incoming: a private message the player sent, [recipient long][text as above]. */
	static final int PRIVATE_MESSAGE_SENT = 44;
	/** Incoming: opens or closes the chat box's input dialogue, [TimingController.mode u8]: 3 the item search, 0 none. */
	static final int INPUT_DIALOG = 45;
	static {
		SIZES[LIST_STATUS] = 1;
		// 10 is the 8-byte name plus the 2-byte world.
		SIZES[FRIEND_STATUS] = 10;
		// Each name is 8 bytes, so the name count is the body size divided by 8.
		SIZES[IGNORE_LIST] = -2;
		// Both private message bodies end in Huffman text of varying length, so they take two size
		// bytes.
		SIZES[PRIVATE_MESSAGE] = -2;
		SIZES[PRIVATE_MESSAGE_SENT] = -2;
		SIZES[INPUT_DIALOG] = 1;
	}

	// NPCs, hitsplats, hint arrows, ground items, locs, projectiles.

	/**
	 * Incoming: the NPC update (NpcUpdate.read). In bit access: the count of NPCs the client has
	 * (8 bits) and for each, in its order, 1 bit (0 unchanged) then 2 bits: 0 an update block
	 * follows, 1 a walk step (3 bits direction, 1 bit update), 2 a run (two directions, 1 bit
	 * update), 3 removed; then the NPCs that came into view: index (14 bits, 16383 ends the list),
	 * NPC id (14 bits), update (1), discard path (1), y and x (5 bits each, signed) from the local
	 * player. Then an update block for each NPC flagged, in that order: the flags byte (0x04: a
	 * second flags byte follows) and the masks 0x80 face entity, 0x10 overhead text, 0x08
	 * animation, 0x400 spot animation, 0x200 and 0x20 hits, 0x02 face tile, each laid out as in
	 * the player's update block.
	 */
	static final int NPC_UPDATE = 60;
	/**
	 * Incoming: the south-west scene tile of the chunk the local updates below are in:
	 * [x u8][y u8]. Each local update starts with its tile in that chunk, [x << 4 | y] (0 to 7 each).
	 */
	static final int CHUNK_BASE = 61;
	/** Incoming, local: a ground item appears: [tile][item id u16][amount u16]. */
	static final int GROUND_ITEM_ADD = 62;
	/** Incoming, local: a ground item goes: [tile][item id u16]. */
	static final int GROUND_ITEM_REMOVE = 63;
	/** Incoming, local: a ground item's amount changes: [tile][item id u16][old amount u16][new amount u16]. */
	static final int GROUND_ITEM_AMOUNT = 64;
	/** Incoming, local: a loc is put on its tile: [tile][type << 2 | rotation u8][loc id u16]. */
	static final int LOC_ADD = 65;
	/** Incoming, local: the loc of a type goes from its tile: [tile][type << 2 | rotation u8]. */
	static final int LOC_REMOVE = 66;
	/**
	 * Incoming, local: a projectile from the tile's centre to an entity: [tile][target s16: NPC
	 * index + 1, or -(player index + 1)][spot anim u16][start height u8][end height u8][delay
	 * u16][duration u16][slope u8][start distance u8]; heights above the ground, times in cycles.
	 */
	static final int PROJECTILE = 67;
	/** Incoming, local: a spot animation on the tile's centre: [tile][spot anim u16][height u8][delay u16]. */
	static final int TILE_SPOT_ANIM = 68;
	/**
	 * Incoming: the hint arrow: [type u8] as the code draws it (0 none, 1 an NPC, 2 a tile, 10 a
	 * player), then for 1 and 10 [index u16], for 2 [x u16][y u16] (absolute tile), [fine x
	 * u8][fine y u8] within the tile, [height u8] (twice it above the ground).
	 */
	static final int HINT_ARROW = 69;
	/** Incoming: [1 u8] while the local player is in a multi-combat area, else [0]. */
	static final int MULTI_COMBAT_AREA = 70;
	/** Incoming, local: a loc plays an animation: [tile][type << 2 | rotation u8][sequence u16]. */
	static final int LOC_ANIMATION = 71;

	static {
		SIZES[NPC_UPDATE] = -2;
		// The packed tile byte of later local updates: x 3 and y 5 give 0x35, which is 53.
		SIZES[CHUNK_BASE] = 2;
		// 5 is tile 1 + item 2 + amount 2; each fixed size below adds up its fields the same way.
		SIZES[GROUND_ITEM_ADD] = 5;
		// 3 is the tile plus the item id. LOC_REMOVE's 2 is the tile plus the packed type byte.
		SIZES[GROUND_ITEM_REMOVE] = 3;
		// 7 is tile 1 + item 2 + old amount 2 + new amount 2.
		SIZES[GROUND_ITEM_AMOUNT] = 7;
		// 4 is the tile, the type and rotation byte (type 10 with rotation 1 is 41) and the 2-byte
		// loc id.
		SIZES[LOC_ADD] = 4;
		SIZES[LOC_REMOVE] = 2;
		// 13 is made up of tile 1, target 2, spot anim 2, two heights of 1, delay 2, duration 2,
		// slope 1 and start distance 1. The target is encoded as in Projectile.targetIndex: NPC 5
		// is sent as 6 and player 5 as -6.
		SIZES[PROJECTILE] = 13;
		// 6 is tile 1 + spot anim 2 + height 1 + delay 2.
		SIZES[TILE_SPOT_ANIM] = 6;
		// The body size varies with the type: 1 byte for type 0, 3 for types 1 and 10, and 8 for
		// type 2.
		SIZES[HINT_ARROW] = -1;
		SIZES[MULTI_COMBAT_AREA] = 1;
		// 4 is the tile, the packed type byte and the 2-byte sequence.
		SIZES[LOC_ANIMATION] = 4;
	}

	// Server variables, sound, music, skills, interfaces and messages from the server.
	// Incoming; a component is [interface u16][child u16] as one int (ItemDefinition.getComponent).

	/** A varp set to a small value: [id u16][value s8]; Messages.indexBuffer, Sprite2.handleNumericKey. */
	static final int VARP_SMALL = 80;
	/** A varp set to any value: [id u16][value int]. */
	static final int VARP_LARGE = 81;
	/** A sound effect: [id u16][times played u8][delay in ticks u16] (SceneRenderer.processLoadQueue). */
	static final int SOUND_EFFECT = 82;
	/** The area's song: [track u16 of index 6, 65535 for none]. */
	static final int SONG = 83;
	/** A jingle: [track u16 of index 11][milliseconds before the song comes back u16]. */
	static final int JINGLE = 84;
	/** A skill: [skill u8][current level u8][experience int]. */
	static final int SKILL = 85;
	/** Run energy in percent: [u8]. */
	static final int RUN_ENERGY = 86;
	/** Carried weight in kg: [s16]. */
	static final int WEIGHT = 87;
	/** The system update countdown: [seconds u16], 0 for none. */
	static final int SYSTEM_UPDATE = 88;
	/** A game message into the chat box: [text]. */
	static final int GAME_MESSAGE = 89;
	/** A trade request and a duel request from a player: [name]. */
	static final int TRADE_REQUEST = 90;
	/**
	 * Same body as TRADE_REQUEST: text with one size byte.
	 */
	static final int DUEL_REQUEST = 91;
	/** Opens an interface on the game view, over the side panel, in the chat box: [interface u16]. */
	static final int OPEN_MAIN = 92;
	static final int OPEN_SIDE = 93;
	static final int OPEN_CHAT = 94;
	/** Opens a full-screen interface (state 35): [interface u16][side-panel interface u16, 65535 none]. */
	static final int OPEN_FULL_SCREEN = 95;
	/** Closes every open interface; no body (InterfaceController.closeAllInterfaces). */
	static final int CLOSE_INTERFACES = 96;
	/** A component's text: [component int][text]. */
	static final int INTERFACE_TEXT = 97;
	/** An item grid's slots from 0: [component int][count u16], each [item id + 1 u16][amount u8, 255: int]. */
	static final int INTERFACE_ITEMS = 98;
	/** A component's model, animation and scroll position: [component int][u16]. */
	static final int INTERFACE_MODEL = 99;
	/**
	 * Same [component int][u16] body as INTERFACE_MODEL, so 6 bytes.
	 */
	static final int INTERFACE_ANIMATION = 100;
	static final int INTERFACE_SCROLL = 101;
	/**
	 * The welcome screen's fields (InterfaceScreen.updateWidgetText 660-668), days counted as
	 * Flags.formatNumber counts them: [last login day u16][last address int][recovery questions
	 * day u16][unread messages u16][recent recovery day u16][contact status u8][contact seconds
	 * u16][members days u16][flagged u8].
	 */
	static final int WELCOME = 102;
	/**
	 * The scripted camera moves to a tile of the scene, or looks at one: [x u8][y u8][height
	 * above the ground u16][fixed step u8][thousandths of the gap a tick u16]; reset gives the
	 * camera back to the player; no body.
	 */
	static final int CAMERA_MOVE = 103;
	static final int CAMERA_LOOK = 104;
	/**
	 * CAMERA_RESET and CLOSE_INTERFACES have no SIZES entry, so their size stays 0.
	 */
	static final int CAMERA_RESET = 105;
	/** The minimap's state: [u8] (2: the compass only). */
	static final int MINIMAP_STATE = 106;
	/** The placeholder cache's welcome screen (full screen) and a game-view screen the server fills. */
	static final int INTERFACE_WELCOME = 17;
	/**
	 * With the tabs at 1 to 13 and the screens at 14 to 18, each interface id is used once.
	 */
	static final int INTERFACE_SERVER = 18;

	static {
		// 3 is the u16 id plus the s8 value. VARP_LARGE's 6 is the u16 id plus the int.
		SIZES[VARP_SMALL] = 3;
		SIZES[VARP_LARGE] = 6;
		// 5 is the id, times played and delay: 2 + 1 + 2.
		SIZES[SOUND_EFFECT] = 5;
		SIZES[SONG] = 2;
		SIZES[JINGLE] = 4;
		// 6 is skill 1 + level 1 + experience 4.
		SIZES[SKILL] = 6;
		SIZES[RUN_ENERGY] = 1;
		SIZES[WEIGHT] = 2;
		SIZES[SYSTEM_UPDATE] = 2;
		// Text bodies have one size byte before them because their length varies.
		SIZES[GAME_MESSAGE] = -1;
		SIZES[TRADE_REQUEST] = -1;
		SIZES[DUEL_REQUEST] = -1;
		SIZES[OPEN_MAIN] = 2;
		SIZES[OPEN_SIDE] = 2;
		SIZES[OPEN_CHAT] = 2;
		// 4 is the two u16 interface ids.
		SIZES[OPEN_FULL_SCREEN] = 4;
		SIZES[INTERFACE_TEXT] = -2;
		SIZES[INTERFACE_ITEMS] = -2;
		SIZES[INTERFACE_MODEL] = 6;
		SIZES[INTERFACE_ANIMATION] = 6;
		SIZES[INTERFACE_SCROLL] = 6;
		// 18 is 2 + 4 + 2 + 2 + 2 + 1 + 2 + 2 + 1 over the nine welcome fields.
		SIZES[WELCOME] = 18;
		// 7 is x 1 + y 1 + height 2 + step 1 + thousandths 2. CAMERA_LOOK uses the same layout.
		SIZES[CAMERA_MOVE] = 7;
		SIZES[CAMERA_LOOK] = 7;
		SIZES[MINIMAP_STATE] = 1;
	}

	// Error reports and the mouse recorder.

	/** The recorded mouse positions: [size u8][(x s16, y s16; -1 off the window) per sample] (GamePackets.sendMouseSamples). */
	static final int MOUSE_SAMPLES = 123;
	/** Ticks between two packets of mouse samples. */
	static final int MOUSE_SAMPLE_TICKS = 50;
}
