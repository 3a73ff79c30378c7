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

	// Issue 16: the in-game packets of the login issue and their timers.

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
		SIZES[REGION] = -2;
		SIZES[PLAYER_UPDATE] = -2;
	}

	/** The stand-in's start tile (until the issue 15 section names it). */
	static final int START_X = 3232;
	static final int START_Y = 3232;

	/** Ticks (50 a second) without a packet from the server after which the connection counts as lost. */
	static final int SILENCE_TICKS = 500;
	/** Ticks without a packet sent after which a keep-alive goes out. */
	static final int KEEP_ALIVE_TICKS = 50;
	/** Ticks without mouse or key input after which the client asks to be logged out. */
	static final int IDLE_TICKS = 15000;
}
