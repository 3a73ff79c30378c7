import java.awt.Component;
import java.util.zip.CRC32;

/**
 * One js5 archive (a cache index). applyBlock decodes its reference table: per group the CRC
 * (checksums), the version (sizes), the file count (pendingCounts), the file ids and, for named
 * archives, the name hashes of groups and files. A group arrives packed in blocks (a container
 * with the two-byte version trailer); it is unpacked into its files on first use. Where a group
 * is not there yet, requestBlock (ResourceRequest) asks the disk cache or the update server for
 * it, and the callers poll.
 *
 * The statics are scattered fields that the obfuscator placed in this class.
 */
abstract class ComponentContext {

	/**
	 * requestBlock throws for a check from -72 to 2, so every internal request passes this value.
	 */
	private static final byte	REQUEST_CHECK	= 87;

	/**
	 * Packed groups by group id: the container bytes followed by the two-byte version trailer.
	 * Null until the group has arrived; ResourceRequest stores them.
	 */
	byte[][]			blocks;
	/**
	 * CRC32 of each group's packed data, as listed in the reference table.
	 */
	int[]				checksums;
	/**
	 * Version of each group, as listed in the reference table.
	 */
	int[]				sizes;
	/**
	 * Number of files in each group; 0 for a group id that is not in the table.
	 */
	int[]				pendingCounts;
	/**
	 * CRC32 of the reference table as received. It is sent in the login block.
	 */
	int					cachedLabel;
	/**
	 * Group ids in reference-table order.
	 */
	private int[]		groupIds;
	/**
	 * File ids of each group, in table order.
	 */
	private int[][]		fileIds;
	/**
	 * Unpacked files by group and file id. Each group has a slot per file id up to its highest.
	 */
	private byte[][][]	files;
	/**
	 * Group name hash table (see buildHashTable), or null when the archive has no names.
	 */
	private int[]		groupHashTable;
	/**
	 * File name hash table of each group, or null when the archive has no names.
	 */
	private int[][]		fileHashTables;
	/**
	 * Drops a packed group once it has been unpacked.
	 */
	private boolean		discardPacked;
	/**
	 * Drops an unpacked file once it has been handed out.
	 */
	private boolean		discardUnpacked;

	static PlayerEntity	localPlayer;
	static int				baseTick;
	static Sprite			image;
	/**
	 * Group name of the title screen's rune (flame) sprites.
	 */
	static Sprite2			labelName		= Assets.fromText("runes", true);
	static ResourceRequest	labelSource;
	/**
	 * Shown for an amount of 999999999 or more.
	 */
	static Sprite2			overflowText	= Assets.fromText("(Z", true);
	static int				pendingA;
	/**
	 * The cursor appended to text being typed.
	 */
	static Sprite2			sharedText		= Assets.fromText("(Z", true);
	static boolean			showing;
	static int				tileX;
	static Sprite2			zeroCountText	= Assets.fromText("@yel@0 unread messages", true);
	static ComponentContext	modelArchive;
	/**
	 * -1 while nothing is selected.
	 */
	static int				selectedIndex	= -1;

	/**
	 * Asks for a group that is not in blocks: from the disk cache where it is known to be there,
	 * otherwise from the update server.
	 */
	abstract void requestBlock(byte check, int group);

	/**
	 * Decodes the reference table (a container) and resets every group. The check is not used.
	 */
	final void applyBlock(boolean check, byte[] data) {
		// The CRC is taken over the bytes as received, before decompression; this is the value the
		// login block reports.
		CRC32 crc = new CRC32();
		crc.update(data, 0, data.length);
		cachedLabel = (int) crc.getValue();
		ByteBuffer buffer = new ByteBuffer(SceneObject.decompressData(-122, data));
		int protocol = buffer.readUnsignedByte(10260);
		// Only protocols 5 and 6 are read; any other version throws.
		if (protocol != 5 && protocol != 6)
			throw new RuntimeException();
		// Protocol 6 adds the table's own revision, which is not needed here.
		if (protocol >= 6)
			buffer.readInt(true);
		boolean named = buffer.readUnsignedByte(10260) != 0;
		int groupCount = buffer.readUnsignedShort(true);
		groupIds = new int[groupCount];
		// Group ids are stored as deltas. Example: deltas 0, 1, 3 give ids 0, 1, 4.
		int last = 0;
		int highest = -1;
		for (int index = 0; index < groupCount; index++) {
			last += buffer.readUnsignedShort(true);
			groupIds[index] = last;
			if (last > highest)
				highest = last;
		}
		// The arrays are indexed by group id, not by table position. Example: ids 0 and 500 make
		// 501 slots, and the gaps keep a file count of 0.
		int capacity = highest + 1;
		checksums = new int[capacity];
		sizes = new int[capacity];
		pendingCounts = new int[capacity];
		fileIds = new int[capacity][];
		files = new byte[capacity][][];
		// A fresh array, so groups that arrived under the earlier table are dropped.
		blocks = new byte[capacity][];
		int[] groupHashes = null;
		// The sections follow in a fixed order, each covering all groups: name hashes, CRCs,
		// versions, file counts, file ids, file name hashes. The reads must keep this order.
		if (named) {
			groupHashes = new int[capacity];
			for (int index = 0; index < groupCount; index++)
				groupHashes[groupIds[index]] = buffer.readInt(true);
		}
		for (int index = 0; index < groupCount; index++)
			checksums[groupIds[index]] = buffer.readInt(true);
		for (int index = 0; index < groupCount; index++)
			sizes[groupIds[index]] = buffer.readInt(true);
		for (int index = 0; index < groupCount; index++)
			pendingCounts[groupIds[index]] = buffer.readUnsignedShort(true);
		for (int index = 0; index < groupCount; index++) {
			int group = groupIds[index];
			int count = pendingCounts[group];
			int[] ids = new int[count];
			last = 0;
			int highestFile = -1;
			for (int file = 0; file < count; file++) {
				last += buffer.readUnsignedShort(true);
				ids[file] = last;
				if (last > highestFile)
					highestFile = last;
			}
			fileIds[group] = ids;
			// Sized by the highest file id, so ids left unused stay null slots that no unpack
			// fills.
			files[group] = new byte[highestFile + 1][];
		}
		if (named) {
			groupHashTable = buildHashTable(groupHashes);
			fileHashTables = new int[capacity][];
			for (int index = 0; index < groupCount; index++) {
				int group = groupIds[index];
				int[] ids = fileIds[group];
				int[] fileHashes = new int[files[group].length];
				for (int file = 0; file < ids.length; file++)
					fileHashes[ids[file]] = buffer.readInt(true);
				fileHashTables[group] = buildHashTable(fileHashes);
			}
		} else {
			groupHashTable = null;
			fileHashTables = null;
		}
	}

	/**
	 * Returns a file, unpacking its group first; null while the group is still being fetched (it
	 * is requested then) or for an id not in the table. The check is not used.
	 */
	final byte[] getFile(int file, int group, int check) {
		return fetchEncrypted(file, group, null, check);
	}

	/**
	 * As getFile, for a group whose container is XTEA-enciphered with the four-int key (the map
	 * object files). A null or all-zero key means the group is plain.
	 */
	final byte[] fetchEncrypted(int file, int group, int[] keys, int check) {
		if (!isValidFile(file, group))
			return null;
		if (files[group][file] == null) {
			boolean unpacked = unpackGroup(group, keys);
			if (!unpacked) {
				// The unpack is tried again straight after the request, in case the request filled
				// blocks at once.
				requestBlock(REQUEST_CHECK, group);
				unpacked = unpackGroup(group, keys);
				if (!unpacked)
					return null;
			}
		}
		byte[] data = files[group][file];
		// With discardUnpacked set, a second call unpacks the group again. If discardPacked has
		// also dropped the block, the group is requested again and the call returns null.
		if (discardUnpacked)
			files[group][file] = null;
		return data;
	}

	/**
	 * Returns a file by group and file name (for example "title.jpg" and ""), or null.
	 */
	final byte[] getFile(boolean check, Sprite2 groupName, Sprite2 fileName) {
		// An unknown group name gives -1, which getFileId turns into -1 and getFile into null.
		int group = getGroupId(check, groupName);
		return getFile(getFileId((byte) 0, group, fileName), group, 127);
	}

	/**
	 * True when the file can be returned without waiting: it is unpacked or its group has
	 * arrived. Otherwise the group is requested. The check is not used.
	 */
	final boolean isFileReady(int file, byte check, int group) {
		if (!isValidFile(file, group))
			return false;
		if (files[group][file] != null)
			return true;
		if (blocks[group] != null)
			return true;
		requestBlock(REQUEST_CHECK, group);
		// Checked again in case the request filled blocks at once.
		return blocks[group] != null;
	}

	/**
	 * Requests the named group (a map square such as "m50_50") ahead of use, unless it has
	 * already arrived. The check is not used.
	 */
	final void prefetch(Sprite2 name, byte check) {
		int group = getGroupId(true, name);
		// A -1 from an unknown name is skipped, so no request is sent.
		if (group >= 0 && blocks[group] == null)
			requestBlock(REQUEST_CHECK, group);
	}

	/**
	 * Returns the id of the named group, or -1 when there is no such name (or no table yet). Names
	 * are matched case-insensitively by their hash. The check is not used.
	 */
	final int getGroupId(boolean check, Sprite2 name) {
		if (groupHashTable == null)
			return -1;
		return lookupHash(groupHashTable, hashName(name));
	}

	/**
	 * Returns the id of the named file in the group, or -1. The check is not used.
	 */
	final int getFileId(byte check, int group, Sprite2 name) {
		if (fileHashTables == null || group < 0 || group >= fileHashTables.length
				|| fileHashTables[group] == null)
			return -1;
		return lookupHash(fileHashTables[group], hashName(name));
	}

	/**
	 * Returns the number of files in the group (for example the count of identity kits in
	 * group 3 of the config archive). The check is not used.
	 */
	final int getStatus(int check, int group) {
		if (pendingCounts == null || group < 0 || group >= pendingCounts.length)
			return 0;
		return pendingCounts[group];
	}

	/**
	 * Returns the file ids of the group in table order, or null for an unknown group. The array
	 * is the archive's own. The check is not used.
	 */
	final int[] getFileIds(int group, int check) {
		if (fileIds == null || group < 0 || group >= fileIds.length)
			return null;
		return fileIds[group];
	}

	/**
	 * Drops every unpacked file, to free memory; packed groups stay, so files can be unpacked
	 * again. The check is not used.
	 */
	final void reset(byte check) {
		if (files == null)
			return;
		for (int group = 0; group < files.length; group++) {
			byte[][] groupFiles = files[group];
			if (groupFiles == null)
				continue;
			for (int file = 0; file < groupFiles.length; file++)
				groupFiles[file] = null;
		}
	}

	private boolean isValidFile(int file, int group) {
		// False for a missing table, a group id out of range or not in the table, or a file id
		// past the group's highest.
		return files != null && group >= 0 && group < files.length && files[group] != null && file >= 0
				&& file < files[group].length;
	}

	/**
	 * Unpacks the group's container into its files. False when the group has not arrived.
	 * A group of several files ends with its chunk count; before that stands a table of
	 * chunkCount x fileCount ints, each the size of one file's piece in that chunk, stored as a
	 * delta from the previous entry of the same chunk. The pieces lie in the same order from the
	 * start of the data.
	 */
	private boolean unpackGroup(int group, int[] keys) {
		if (blocks[group] == null)
			return false;
		int count = pendingCounts[group];
		int[] ids = fileIds[group];
		byte[][] groupFiles = files[group];
		boolean complete = true;
		for (int index = 0; index < count; index++) {
			// The group counts as complete only when every listed file is present; one handed-out
			// file forces a full unpack.
			if (groupFiles[ids[index]] == null) {
				complete = false;
				break;
			}
		}
		if (complete)
			return true;
		byte[] packed = blocks[group];
		if (keys != null && (keys[0] != 0 || keys[1] != 0 || keys[2] != 0 || keys[3] != 0)) {
			// The stored copy stays enciphered, so it is deciphered in a copy. The 5-byte
			// container header and the version trailer are not enciphered.
			byte[] copy = new byte[packed.length];
			System.arraycopy(packed, 0, copy, 0, packed.length);
			decipher(copy, 5, copy.length - 2, keys);
			packed = copy;
		}
		byte[] data = SceneObject.decompressData(-122, packed);
		// Dropped only after decompressing; from then on, only a new request brings the block
		// back.
		if (discardPacked)
			blocks[group] = null;
		if (count > 1) {
			int tableEnd = data.length - 1;
			int chunks = data[tableEnd] & 0xff;
			// Example: 2 chunks of 3 files take 2 x 3 x 4 = 24 bytes ahead of the last byte, so
			// the table starts at length - 25.
			int tableStart = tableEnd - chunks * count * 4;
			int[] lengths = new int[count];
			int position = tableStart;
			for (int chunk = 0; chunk < chunks; chunk++) {
				// size restarts for each chunk, because the deltas run only across the files of
				// one chunk.
				int size = 0;
				for (int index = 0; index < count; index++) {
					size += intAt(data, position);
					position += 4;
					// The first pass only adds up each file's pieces to size its array.
					lengths[index] += size;
				}
			}
			byte[][] unpacked = new byte[count][];
			for (int index = 0; index < count; index++) {
				unpacked[index] = new byte[lengths[index]];
				// Reset to 0 so these serve as write offsets in the second pass.
				lengths[index] = 0;
			}
			// The second pass reads the same table again; offset walks the data from 0, so the
			// pieces end where the table starts.
			position = tableStart;
			int offset = 0;
			for (int chunk = 0; chunk < chunks; chunk++) {
				int size = 0;
				for (int index = 0; index < count; index++) {
					size += intAt(data, position);
					position += 4;
					System.arraycopy(data, offset, unpacked[index], lengths[index], size);
					lengths[index] += size;
					offset += size;
				}
			}
			for (int index = 0; index < count; index++)
				groupFiles[ids[index]] = unpacked[index];
		} else if (count == 1)
			groupFiles[ids[0]] = data;
		// A group with 0 files gets no files but still counts as unpacked.
		return true;
	}

	private static int intAt(byte[] data, int position) {
		return (data[position] & 0xff) << 24 | (data[position + 1] & 0xff) << 16
				| (data[position + 2] & 0xff) << 8 | data[position + 3] & 0xff;
	}

	/**
	 * XTEA-deciphers the whole 8-byte blocks from start up to end in place (32 rounds, big-endian
	 * words). Trailing bytes that do not fill a block are left as they are.
	 */
	private static void decipher(byte[] data, int start, int end, int[] keys) {
		// Example: 21 bytes give 2 blocks, and the last 5 bytes stay as stored.
		int blockCount = (end - start) / 8;
		int position = start;
		for (int block = 0; block < blockCount; block++) {
			int first = intAt(data, position);
			int second = intAt(data, position + 4);
			int delta = 0x9e3779b9;
			// Deciphering runs the rounds in reverse, so sum starts at delta x 32 (wrapping on
			// overflow) and falls to 0.
			int sum = delta * 32;
			for (int round = 0; round < 32; round++) {
				// The key index comes from bits 11-12 of sum here and bits 0-1 below; the two
				// halves are undone in the reverse of the enciphering order.
				second -= (first << 4 ^ first >>> 5) + first ^ sum + keys[sum >>> 11 & 3];
				sum -= delta;
				first -= (second << 4 ^ second >>> 5) + second ^ sum + keys[sum & 3];
			}
			data[position] = (byte) (first >> 24);
			data[position + 1] = (byte) (first >> 16);
			data[position + 2] = (byte) (first >> 8);
			data[position + 3] = (byte) first;
			data[position + 4] = (byte) (second >> 24);
			data[position + 5] = (byte) (second >> 16);
			data[position + 6] = (byte) (second >> 8);
			data[position + 7] = (byte) second;
			position += 8;
		}
	}

	/**
	 * The hash the table stores for a name: the string hash (31 * hash + byte) of the lower-case
	 * name. The empty name hashes to 0, like an unnamed file.
	 */
	private static int hashName(Sprite2 name) {
		return name.toLowerCase(-125).computeHash(16987);
	}

	/**
	 * Open-addressing table of hash -> index, with pairs (hash, index) in a power-of-two number
	 * of slots, more than 1.5 times the entries; empty slots hold index -1. On equal hashes the
	 * lowest index wins.
	 */
	private static int[] buildHashTable(int[] hashes) {
		int slots = 1;
		// Example: 10 hashes need more than 15 slots, giving 16; 11 hashes need more than 16,
		// giving 32.
		while (slots <= hashes.length + (hashes.length >> 1))
			slots <<= 1;
		// Two ints per slot: the hash at 2 x slot and the index at 2 x slot + 1.
		int[] table = new int[slots + slots];
		for (int slot = 0; slot < slots; slot++)
			table[slot + slot + 1] = -1;
		for (int index = 0; index < hashes.length; index++) {
			int slot = hashes[index] & slots - 1;
			// Linear probing. The spare slots that the sizing guarantees make sure every probe
			// ends.
			while (table[slot + slot + 1] != -1)
				slot = slot + 1 & slots - 1;
			table[slot + slot] = hashes[index];
			// The index is the group or file id, because the hashes array is indexed by id.
			table[slot + slot + 1] = index;
		}
		return table;
	}

	private static int lookupHash(int[] table, int hash) {
		// The slot count is half the array length and a power of two, so the mask works as a
		// modulo.
		int mask = (table.length >> 1) - 1;
		int slot = hash & mask;
		while (table[slot + slot + 1] != -1) {
			if (table[slot + slot] == hash)
				return table[slot + slot + 1];
			slot = slot + 1 & mask;
		}
		return -1;
	}

	/**
	 * Makes an offscreen drawing surface of width x height for the component (the
	 * BufferedImage-backed PixelCanvas) and binds it as the current raster. The check is not
	 * used.
	 */
	static final SpriteCanvas createSurface(int height, Component component, int check, int width) {
		SpriteCanvas canvas = new PixelCanvas();
		canvas.drawOnComponent(width, component, -552835289, height);
		return canvas;
	}

	/**
	 * Allocates the per-region terrain arrays before a new map is decoded into them: tile
	 * underlay and overlay ids, overlay shapes and rotations (104 x 104 per plane), occlusion
	 * flags and shadows (105 x 105 per plane), the light grid, and the per-row sums that
	 * DataBlock.buildScene blends the underlay colours with. The lowest plane seen starts at 99.
	 * The check is not used.
	 */
	static final void resetScene(int check) {
		PlayerEntity.defaultLevel = 99;
		WorldScene.wallShading = new byte[4][104][104];
		MapData.tileData = new byte[4][104][104];
		ItemDefinition.mapTiles = new byte[4][104][104];
		LockHolder.tileFlags = new byte[4][104][104];
		LandscapeLoader.tileHeights = new int[4][105][105];
		WidgetCache.mapData = new byte[4][105][105];
		GameText.grid = new int[105][105];
		BlendBuffers.hueSums = new int[104];
		DataBlock.levelSums = new int[104];
		BlendTotals.lightnessSums = new int[104];
		BlendBuffers.hueDivisorSums = new int[104];
		UnderlayDefinition.counts = new int[104];
	}

	ComponentContext(boolean discardPacked, boolean discardUnpacked) {
		this.discardPacked = discardPacked;
		this.discardUnpacked = discardUnpacked;
	}
}
