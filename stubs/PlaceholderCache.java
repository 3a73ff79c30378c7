import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the game's cache as its update server holds it: a placeholder cache built in code
 * when the stand-in starts. Each of the 12 indexes (roles in Protocol) gets its groups, its
 * reference table and its line in the master table, in the formats the client's decoders read
 * (ComponentContext.applyBlock and unpackGroup, SceneObject.decompressData). The contents come
 * from PlaceholderArt, PlaceholderData and PlaceholderInterfaces; all art is blank.
 */
final class PlaceholderCache {

	/** The indexes the client registers, 0 to 11; the reference tables are archive 255. */
	static final int INDEX_COUNT = 12;
	static final int TABLE_ARCHIVE = 255;
	/** Every group is version 1; a version must stay at most 65535 (the client's u16 trailer). */
	private static final int VERSION = 1;

	/** One group: its name (null in an unnamed index) and its files by id. */
	private static final class Group {
		String name;
		final TreeMap<Integer, byte[]> files = new TreeMap<>();
	}

	private final Map<Integer, TreeMap<Integer, Group>> indexes = new HashMap<>();
	/** Containers as sent, by (archive << 16) + group. */
	private final Map<Integer, byte[]> containers = new HashMap<>();

	PlaceholderCache() {
		for (int index = 0; index < INDEX_COUNT; index++)
			indexes.put(index, new TreeMap<>());
		PlaceholderArt.build(this);
		PlaceholderData.build(this);
		PlaceholderInterfaces.build(this);
		ByteArrayOutputStream master = new ByteArrayOutputStream();
		for (int index = 0; index < INDEX_COUNT; index++) {
			TreeMap<Integer, Group> groups = indexes.get(index);
			for (Map.Entry<Integer, Group> group : groups.entrySet())
				containers.put(index << 16 | group.getKey(), container(pack(group.getValue())));
			byte[] table = container(table(index, groups));
			containers.put(TABLE_ARCHIVE << 16 | index, table);
			writeInt(master, crc(table));
		}
		// The master table stays a raw container: it holds the CRCs the tables are checked by.
		byte[] crcs = master.toByteArray();
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		raw.write(0);
		writeInt(raw, crcs.length);
		raw.writeBytes(crcs);
		containers.put(TABLE_ARCHIVE << 16 | TABLE_ARCHIVE, raw.toByteArray());
	}

	/** The container of a group as the update server sends it, or null when there is none. */
	byte[] get(int archive, int group) {
		return containers.get(archive << 16 | group);
	}

	/** Adds file 0 of an unnamed group. */
	void put(int index, int group, byte[] file) {
		put(index, group, 0, file);
	}

	/** Adds one file of an unnamed group. */
	void put(int index, int group, int file, byte[] data) {
		indexes.get(index).computeIfAbsent(group, id -> new Group()).files.put(file, data);
	}

	/**
	 * Adds a named group of one file (file id 0, file name "") at the next free group id and
	 * returns that id.
	 */
	int putNamed(int index, String name, byte[] file) {
		TreeMap<Integer, Group> groups = indexes.get(index);
		int id = groups.isEmpty() ? 0 : groups.lastKey() + 1;
		putNamed(index, id, name, file);
		return id;
	}

	/** Adds a named group of one file at the given group id. */
	void putNamed(int index, int group, String name, byte[] file) {
		put(index, group, file);
		indexes.get(index).get(group).name = name;
	}

	/**
	 * The group's files as one block (ComponentContext.unpackGroup): one file stands alone;
	 * several are laid end to end in one chunk, followed by their sizes as deltas and the chunk
	 * count 1.
	 */
	private static byte[] pack(Group group) {
		if (group.files.size() == 1)
			return group.files.firstEntry().getValue();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] file : group.files.values())
			out.writeBytes(file);
		int last = 0;
		for (byte[] file : group.files.values()) {
			writeInt(out, file.length - last);
			last = file.length;
		}
		out.write(1);
		return out.toByteArray();
	}

	/**
	 * The reference table of an index (protocol 5): named for the indexes the client looks up by
	 * name (file names are "", hash 0), group and file ids as deltas, CRC32 and version of each
	 * group's container.
	 */
	private byte[] table(int index, TreeMap<Integer, Group> groups) {
		boolean named = false;
		for (Group group : groups.values())
			named |= group.name != null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(5);
		out.write(named ? 1 : 0);
		writeShort(out, groups.size());
		int last = 0;
		for (int id : groups.keySet()) {
			writeShort(out, id - last);
			last = id;
		}
		if (named) {
			for (Group group : groups.values())
				writeInt(out, group.name == null ? 0 : hash(group.name));
		}
		for (int id : groups.keySet())
			writeInt(out, crc(containers.get(index << 16 | id)));
		for (int id : groups.keySet())
			writeInt(out, VERSION);
		for (Group group : groups.values())
			writeShort(out, group.files.size());
		for (Group group : groups.values()) {
			last = 0;
			for (int file : group.files.keySet()) {
				writeShort(out, file - last);
				last = file;
			}
		}
		if (named) {
			for (Group group : groups.values()) {
				for (int file = 0; file < group.files.size(); file++)
					writeInt(out, 0);
			}
		}
		return out.toByteArray();
	}

	/**
	 * A container (SceneObject.decompressData): gzip (type 2) with the plain length where that
	 * is smaller, else raw (type 0).
	 */
	private static byte[] container(byte[] data) {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
			gzip.write(data);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (packed.size() + 4 < data.length) {
			out.write(2);
			writeInt(out, packed.size());
			writeInt(out, data.length);
			out.writeBytes(packed.toByteArray());
		} else {
			out.write(0);
			writeInt(out, data.length);
			out.writeBytes(data);
		}
		return out.toByteArray();
	}

	/** The name hash of ComponentContext.hashName for ASCII names. */
	private static int hash(String name) {
		return name.toLowerCase().hashCode();
	}

	static int crc(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data, 0, data.length);
		return (int) crc.getValue();
	}

	private static void writeShort(ByteArrayOutputStream out, int value) {
		out.write(value >> 8);
		out.write(value);
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		writeShort(out, value >>> 16);
		writeShort(out, value);
	}

	/**
	 * A record being written in the byte forms the client's ByteBuffer reads: big-endian
	 * numbers, texts ended by byte 10, smarts.
	 */
	static final class Bytes {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Bytes b(int... values) {
			for (int value : values)
				out.write(value);
			return this;
		}

		Bytes s(int... values) {
			for (int value : values)
				writeShort(out, value);
			return this;
		}

		Bytes i(int... values) {
			for (int value : values)
				writeInt(out, value);
			return this;
		}

		Bytes rgb(int colour) {
			return b(colour >> 16, colour >> 8, colour);
		}

		Bytes str(String text) {
			for (int i = 0; i < text.length(); i++)
				out.write(text.charAt(i));
			out.write(10);
			return this;
		}

		/** ByteBuffer.readUnsignedSmart: 0..127 in one byte, else two with the top bit set. */
		Bytes smart(int value) {
			return value < 128 ? b(value) : s(value + 0x8000);
		}

		/** ByteBuffer.readSmart: -64..63 in one byte, else two bytes. */
		Bytes signedSmart(int value) {
			return value >= -64 && value < 64 ? b(value + 64) : s(value + 0xc000);
		}

		Bytes bytes(byte[] data) {
			out.writeBytes(data);
			return this;
		}

		int size() {
			return out.size();
		}

		byte[] get() {
			return out.toByteArray();
		}
	}
}
