/**
 * A packet stream: a ByteBuffer that also reads bit fields (the player and NPC updates) and
 * carries the ISAAC cipher that the login sets up, which masks every packet opcode. Node.buffer
 * is the incoming stream; the outgoing packet stream is one too. The check arguments do
 * nothing.
 */
final class PacketBuffer extends ByteBuffer {

	/**
	 * Set by writeKeys; null until the login has exchanged the keys.
	 */
	private IsaacRandom cipher;
	/**
	 * Read position in bits, used between startBitAccess and endBitAccess.
	 */
	private int bitPosition;

	/**
	 * Elapsed milliseconds, times VisibilityMap.rate, not yet turned into steps of
	 * Projectile.stream.
	 */
	static int accumulated;
	/**
	 * The description shown for a members' item on a free world.
	 */
	static Sprite2 defaultSprite = Assets.fromText("Login to a members(W server to use this object)3", true);
	/**
	 * Item definitions by id.
	 */
	static WidgetCache definitionCache = new WidgetCache(64);
	/**
	 * 256 shades from black through green to white, built by GameLoader for the title flames.
	 */
	static int[] greenPalette;
	/**
	 * The crown prefix put before the names of higher staff in chat (Session.textCrown is the
	 * other); it is cut from menu texts.
	 */
	static Sprite2 hoverText = Assets.fromText("@cr2@", true);
	/**
	 * Colour tag for a combat level equal to the local player's.
	 */
	static Sprite2 levelTagEqual = Assets.fromText("@yel@", true);
	/**
	 * Friend and ignore list text while the list is loading.
	 */
	static Sprite2 loadingText = Assets.fromText("Please wait)3)3)3", true);
	/**
	 * A definition cache that TileShading.flushCaches always empties (the two others only with
	 * argument 0).
	 */
	static WidgetCache mainCache = new WidgetCache(64);
	/**
	 * The area the open menu belongs to: 0 the game view, 1 the sidebar, 2 the chatbox. The
	 * menu is drawn in that area's coordinates.
	 */
	static int menuArea;
	/**
	 * Floor underlay definitions by id.
	 */
	static WidgetCache modelCache = new WidgetCache(64);
	/**
	 * Text of a waiting button (action type 6) while its answer is pending.
	 */
	static Sprite2 overrideText = Assets.fromText("Please wait)3)3)3", true);
	/**
	 * X of the last mouse press, set by the mouse handler and copied once per tick.
	 */
	static int pressX;
	/**
	 * Highlight drawn behind the first tab when it is selected.
	 */
	static Sprite tabHighlight;

	PacketBuffer(int size) {
		super(size);
	}

	/**
	 * Seeds the cipher with the session keys. The incoming stream gets each key plus 50.
	 */
	final void writeKeys(int check, int[] keys) {
		// Until this runs, cipher is null and startPacket and readOpcode throw
		// NullPointerException.
		this.cipher = new IsaacRandom(keys);
	}

	/**
	 * Starts a packet: writes opcode masked with the next cipher value.
	 */
	final void startPacket(int check, int opcode) {
		// Each opcode uses up one cipher value, so both ends must mask the same opcodes in the
		// same order or every later opcode is wrong.
		this.data[this.position++] = (byte) (opcode + this.cipher.nextValue((byte) 64));
	}

	/**
	 * Reads a packet opcode, unmasking it with the next cipher value.
	 */
	final int readOpcode(boolean check) {
		// & 0xff folds a negative difference into 0..255. A byte of 10 minus a value of 20 gives
		// -10, which becomes 246.
		return this.data[this.position++] - this.cipher.nextValue((byte) 64) & 0xff;
	}

	/**
	 * Switches to bit reads at the current byte.
	 */
	final void startBitAccess(byte check) {
		this.bitPosition = this.position * 8;
	}

	/**
	 * Reads count bits (1..32), most significant first.
	 */
	final int readBits(int check, int count) {
		// With bitPosition 5 and count 6, the low 3 bits of this byte become the top 3 bits of the
		// result, and the top 3 bits of the next byte become the bottom 3.
		int bytePos = this.bitPosition >> 3;
		int bitsLeft = 8 - (this.bitPosition & 7);
		int value = 0;
		this.bitPosition += count;
		for (; count > bitsLeft; bitsLeft = 8) {
			// The mask takes only the unread low bits, which also drops the sign of the signed
			// byte.
			value += (this.data[bytePos++] & (1 << bitsLeft) - 1) << count - bitsLeft;
			count -= bitsLeft;
		}
		if (count == bitsLeft) {
			value += this.data[bytePos] & (1 << bitsLeft) - 1;
		} else {
			value += this.data[bytePos] >> bitsLeft - count & (1 << count) - 1;
		}
		return value;
	}

	/**
	 * Returns how many bits are left unread in a packet of length bytes.
	 */
	final int bitsAvailable(int length) {
		// This is negative once more bits are read than the packet holds.
		return length * 8 - this.bitPosition;
	}

	/**
	 * Returns to byte reads at the first whole byte after the bits read.
	 */
	final void endBitAccess(byte check) {
		// This rounds up: bitPosition 13 gives position 2, so a partly read byte is skipped.
		this.position = (this.bitPosition + 7) / 8;
	}

	/**
	 * Loads a sprite from a file of archive. Returns null while the file is not available.
	 */
	static final Sprite createSprite(int check, int groupId, int fileId, ComponentContext archive) {
		byte[] data = archive.getFile(fileId, groupId, 127);
		if (data == null) {
			return null;
		}
		Sprite2.decodeTables(data, true);
		return GameLoader.decodeSprite((byte) -61);
	}
}
