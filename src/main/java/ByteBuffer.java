import java.math.BigInteger;

/**
 * A byte array with one read/write position. Multi-byte values are big-endian unless a method
 * says otherwise. Decoders read definitions, maps and sounds through it, and outgoing packets
 * are written into it. The check arguments are kept for the callers and do nothing.
 */
class ByteBuffer {

	/**
	 * The bytes read or written. A buffer made with a size holds an array of that size, so
	 * data.length is the capacity.
	 */
	byte[] data;
	/**
	 * Index of the next byte to read or write.
	 */
	int position;

	/**
	 * The title screen's right flame surface (128 x 265), drawn at 637,0 beside
	 * PlayerEntity.cacheRef.
	 */
	static SpriteCanvas bufferRef;
	/**
	 * Idle lifetime of the cache file worker (DiskWorker) in 100 ms steps: re-armed to 600
	 * after each request, counted down while idle, and 0 once the worker has stopped.
	 */
	static int idleTimer;
	/**
	 * Reset to 0 whenever GameLoader.connect installs a new update-server connection.
	 */
	static int readOffset;
	/**
	 * The cache index whose CRC is the tenth of the twelve in the login block.
	 */
	static ResourceRequest stringSource;
	/**
	 * Released with the other shared tables by BaseWidget.clearReferences; nothing reads it in
	 * the present code.
	 */
	static Object table;

	/**
	 * Wraps data; reading starts at its first byte.
	 */
	ByteBuffer(byte[] data) {
		this.data = data;
		this.position = 0;
	}

	/**
	 * Makes an empty buffer of size bytes. Sizes 100, 5000 and 30000 come from the shared pool
	 * when it has one free.
	 */
	ByteBuffer(int size) {
		this.data = InterfaceController.acquireBuffer(size, (byte) -1);
		this.position = 0;
	}

	final int readUnsignedByte(int check) {
		// The mask turns the signed byte into 0..255; without it, bytes of 128 and above would
		// come back negative.
		return this.data[this.position++] & 0xff;
	}

	final byte readSignedByte(int check) {
		return this.data[this.position++];
	}

	/**
	 * Reads a byte stored with 128 added: the stored value minus 128, as 0..255.
	 */
	final int readModByte(int check) {
		// The subtraction binds before the mask. Example: stored 5 gives (5 - 128) & 0xff = 133.
		return this.data[this.position++] - 128 & 0xff;
	}

	/**
	 * Reads a byte stored negated: minus the stored value, as 0..255.
	 */
	final int readOtherByte(byte check) {
		// Example: stored 3 gives -3 & 0xff = 253.
		return -this.data[this.position++] & 0xff;
	}

	/**
	 * Reads a byte stored subtracted from 128: 128 minus the stored value, as 0..255.
	 */
	final int readByteAlt(int check) {
		// Example: stored 200 is the signed byte -56, so the result is 128 + 56 = 184.
		return 128 - this.data[this.position++] & 0xff;
	}

	final int readUnsignedShort(boolean check) {
		// The position moves first, so the two bytes are read back at position - 2 and position -
		// 1.
		this.position += 2;
		return ((this.data[this.position - 2] & 0xff) << 8) + (this.data[this.position - 1] & 0xff);
	}

	/**
	 * Reads a signed short: stored values above 32767 come back negative.
	 */
	final int readSignedShort(int check) {
		this.position += 2;
		int value = ((this.data[this.position - 2] & 0xff) << 8) + (this.data[this.position - 1] & 0xff);
		if (value > 32767) {
			// Example: 0xFFFE (65534) comes back as -2.
			value -= 65536;
		}
		return value;
	}

	/**
	 * Reads an unsigned short stored low byte first, with 128 added to the low byte.
	 */
	final int readShortAlt(byte check) {
		this.position += 2;
		// Example: bytes 0x85, 0x12 give 0x1205; the first byte minus 128 is the low byte.
		return ((this.data[this.position - 1] & 0xff) << 8) + (this.data[this.position - 2] - 128 & 0xff);
	}

	/**
	 * Reads three bytes as an unsigned value, such as a 24-bit RGB colour.
	 */
	final int readMedium(boolean check) {
		this.position += 3;
		return ((this.data[this.position - 3] & 0xff) << 16) + ((this.data[this.position - 2] & 0xff) << 8)
				+ (this.data[this.position - 1] & 0xff);
	}

	final int readInt(boolean check) {
		this.position += 4;
		return ((this.data[this.position - 4] & 0xff) << 24) + ((this.data[this.position - 3] & 0xff) << 16)
				+ ((this.data[this.position - 2] & 0xff) << 8) + (this.data[this.position - 1] & 0xff);
	}

	final long readLong(int check) {
		// Each half is masked to unsigned first; otherwise a negative low int would take away from
		// the high half when they are added.
		long high = this.readInt(true) & 0xffffffffL;
		long low = this.readInt(true) & 0xffffffffL;
		return (high << 32) + low;
	}

	/**
	 * Reads 0..32767 in one byte when below 128, otherwise in two bytes with the top bit set.
	 */
	final int readUnsignedSmart(byte check) {
		// This only peeks; the position does not move, so the read chosen below consumes the byte.
		int peek = this.data[this.position] & 0xff;
		if (peek < 128) {
			return this.readUnsignedByte(10260);
		}
		// Example: stored 0x8123 gives 0x0123 = 291.
		return this.readUnsignedShort(true) - 32768;
	}

	/**
	 * The signed form of readUnsignedSmart: -64..63 in one byte, -16384..16383 in two.
	 */
	final int readSmart(boolean check) {
		int peek = this.data[this.position] & 0xff;
		if (peek < 128) {
			// One byte covers 0..127, which maps to -64..63.
			return this.readUnsignedByte(10260) - 64;
		}
		// 49152 is 0xC000: the top bit is dropped and 16384 is taken off. Example: 0x8000 gives
		// -16384.
		return this.readUnsignedShort(true) - 49152;
	}

	/**
	 * Reads a string ended by byte 10. The terminator is consumed but not part of the result.
	 */
	final Sprite2 readString(int check) {
		int start = this.position;
		// Data with no byte 10 runs past the end of the array and throws
		// ArrayIndexOutOfBoundsException.
		while (this.data[this.position++] != 10) {
		}
		// The minus 1 leaves out the terminator. Example: 'a', 'b', 10 read from 0 stop at
		// position 3, giving length 2.
		int length = this.position - start - 1;
		Sprite2 text = new Sprite2();
		text.length = length;
		text.bytes = new byte[length];
		System.arraycopy(this.data, start, text.bytes, 0, length);
		return text;
	}

	/**
	 * Copies length bytes from the position into dest from offset on.
	 */
	final void readBytes(int length, byte[] dest, int check, int offset) {
		System.arraycopy(this.data, this.position, dest, offset, length);
		this.position += length;
	}

	final void writeByte(int check, int value) {
		this.data[this.position++] = (byte) value;
	}

	final void writeShort(int value, int check) {
		this.data[this.position++] = (byte) (value >> 8);
		this.data[this.position++] = (byte) value;
	}

	/**
	 * Writes the low three bytes of value.
	 */
	final void writeMedium(int value, byte check) {
		this.data[this.position++] = (byte) (value >> 16);
		this.data[this.position++] = (byte) (value >> 8);
		this.data[this.position++] = (byte) value;
	}

	final void writeInt(int value, boolean check) {
		this.data[this.position++] = (byte) (value >> 24);
		this.data[this.position++] = (byte) (value >> 16);
		this.data[this.position++] = (byte) (value >> 8);
		this.data[this.position++] = (byte) value;
	}

	final void writeLong(byte check, long value) {
		// The high int goes first, matching the order readLong reads.
		this.writeInt((int) (value >> 32), true);
		this.writeInt((int) value, true);
	}

	/**
	 * Writes the used bytes of text followed by the terminator 10 that readString stops at.
	 */
	final void writeString(int check, Sprite2 text) {
		System.arraycopy(text.bytes, 0, this.data, this.position, text.length);
		this.position += text.length;
		this.data[this.position++] = 10;
	}

	/**
	 * Copies length bytes of src from offset on to the position.
	 */
	final void writeBlock(boolean check, int length, byte[] src, int offset) {
		System.arraycopy(src, offset, this.data, this.position, length);
		this.position += length;
	}

	/**
	 * Fills in a packet's one-byte size, written as 0 just before the length bytes that follow
	 * it.
	 */
	final void endVarByte(int length, boolean check) {
		// Example: with 3 bytes written after the size byte, the size is stored at position - 4.
		this.data[this.position - length - 1] = (byte) length;
	}

	/**
	 * Encrypts everything written so far with RSA (m^exponent mod modulus) and replaces it with
	 * a one-byte length followed by the encrypted bytes.
	 */
	final void writeRsa(BigInteger exponent, BigInteger modulus, int check) {
		// The plaintext is every byte from index 0 up to the current position.
		int length = this.position;
		this.position = 0;
		byte[] plain = new byte[length];
		this.readBytes(length, plain, -15867, 0);
		// The bytes are taken as one big-endian two's-complement number.
		BigInteger message = new BigInteger(plain);
		// The length of the result depends on the value, which is why a length byte is written
		// ahead of it.
		byte[] encrypted = message.modPow(exponent, modulus).toByteArray();
		this.position = 0;
		// Writing starts again at 0, over the plaintext.
		this.writeByte(-1, encrypted.length);
		this.writeBlock(false, encrypted.length, encrypted, 0);
	}
}
