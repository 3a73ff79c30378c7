/**
 * The project's own protocol numbers: the opcodes and sizes that the client needs and its code
 * does not hold. The first commit's opcodes stay at their call sites (the second argument of
 * Engine.startPacket); every number here is chosen apart from them. The stand-in server in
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
	static final int REQUEST_URGENT = 1;
	// The master table is a raw container (type 0) holding one int per index, 0 to 11: the CRC32
	// of that index's reference-table container.

	// Cache indexes. The code fixes 5 (maps), 6 (music), 8 (sprites and fonts) and 10 (title
	// image and the Huffman table); the others are the project's.
	static final int CONFIG_INDEX = 0;
	static final int INTERFACE_INDEX = 1;
	static final int MODEL_INDEX = 2;
	static final int FRAME_INDEX = 3;
	static final int SKELETON_INDEX = 4;
	static final int TEXTURE_INDEX = 7;
	static final int SOUND_INDEX = 9;
	static final int JINGLE_INDEX = 11;

	// Issue 15: the placeholder cache's numbers that the game server uses too (stubs/
	// PlaceholderCache builds the cache from them).

	/** The start tile and plane; the cache holds the 3 x 3 map squares around its square. */
	static final int START_X = 3232;
	static final int START_Y = 3232;
	static final int START_PLANE = 0;
	/** The interface of each side tab, 0 to 13 (-1: none); the inventory's item grid is INVENTORY_ITEMS. */
	static final int[] TAB_INTERFACES = {1, 2, 3, 4, 5, 6, 7, -1, 8, 9, 10, 11, 12, 13};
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
}
