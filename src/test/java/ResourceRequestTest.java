import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One cache index (ResourceRequest) over the disk cache: its reference table is taken from
 * index 255 only when its CRC is the one asked for, and a group is taken only when the CRC of
 * its container and its 2-byte version trailer match the table.
 */
class ResourceRequestTest {

	@TempDir
	Path dir;

	private static final byte[] GOOD = "group zero".getBytes(StandardCharsets.ISO_8859_1);
	private static final byte[] STALE = "group one".getBytes(StandardCharsets.ISO_8859_1);

	private CachedFile data;

	/** Every index shares the one data file, as the client's indexes do. */
	private FileCache open(int id) throws IOException {
		if (data == null) {
			data = new CachedFile(new RandomAccessStore(dir.resolve("main_file_cache.dat2").toFile(), "rw", -1L), 5200, 0);
		}
		CachedFile index = new CachedFile(new RandomAccessStore(dir.resolve("main_file_cache.idx" + id).toFile(), "rw", -1L), 6000, 0);
		return new FileCache(id, data, index, 1000000);
	}

	private static byte[] container(byte[] raw, int trailer) {
		// A container is compression 0 (none), a 4-byte length, the raw bytes, then trailer bytes.
		// For example, "group zero" is 10 + 5 + 2 = 17 bytes.
		ByteBuffer out = ByteBuffer.allocate(raw.length + 5 + trailer);
		out.put((byte) 0).putInt(raw.length).put(raw);
		return out.array();
	}

	private static int crc(byte[] data, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, 0, length);
		return (int) crc.getValue();
	}

	/** Protocol 5, unnamed, groups 0 and 1 of one file each. */
	private static byte[] table(int crc0, int crc1) {
		// 32 bytes: protocol and flags (2), group count (2), group id deltas 0 and +1 (4), two
		// CRCs (8), versions 3 and 7 (8), file counts (4), file ids (4).
		ByteBuffer out = ByteBuffer.allocate(2 + 2 + 4 + 8 + 8 + 4 + 4);
		out.put((byte) 5).put((byte) 0).putShort((short) 2).putShort((short) 0).putShort((short) 1);
		out.putInt(crc0).putInt(crc1).putInt(3).putInt(7);
		out.putShort((short) 1).putShort((short) 1).putShort((short) 0).putShort((short) 0);
		return container(out.array(), 0);
	}

	private static void store(FileCache cache, int id, byte[] data) {
		assertTrue(cache.write(data.length, data, id, (byte) -93));
	}

	@Test
	void tableAndGroupsPassOnlyWhenCrcAndVersionMatch() throws Exception {
		TextureProvider.loader = new HostLink(null, 0);
		FileCache parent = open(255);
		FileCache source = open(3);
		byte[] good = container(GOOD, 2);
		byte[] stale = container(STALE, 2);
		// The last trailer byte is compared with the table's version: 3 matches group 0's version,
		// while 8 differs from group 1's version of 7.
		good[good.length - 1] = 3;
		stale[stale.length - 1] = 8;
		// A group's CRC covers its container without the 2-byte trailer.
		byte[] table = table(crc(good, good.length - 2), crc(stale, stale.length - 2));
		store(parent, 3, table);
		store(source, 0, good);
		store(source, 1, stale);

		ResourceRequest rejected = new ResourceRequest(source, parent, 3, false, false, false);
		// A CRC one off from the stored table's CRC makes the request refuse the table, so no
		// checksums are set.
		rejected.markRequest((byte) -1, crc(table, table.length) + 1);
		assertNull(rejected.checksums);

		ResourceRequest request = new ResourceRequest(source, parent, 3, false, false, false);
		request.markRequest((byte) -1, crc(table, table.length));
		assertNotNull(request.checksums);
		// Up to 500 × 10 ms of pending disk work for the request to reach 100.
		for (int i = 0; i < 500 && request.getStatus((byte) 88) != 100; i++) {
			LinkedNodeList.processPending((byte) 8);
			Thread.sleep(10);
		}
		assertEquals(100, request.getStatus((byte) 88));
		assertArrayEquals(GOOD, request.getFile(0, 0, 0));
		// Group 1's CRC matches, but its trailer (8) is not its version (7), so it is not
		// returned.
		assertNull(request.getFile(0, 1, 0));
	}
}
