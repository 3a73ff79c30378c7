/*
 * Tests the sector-chained disk cache against real files in a fresh temporary directory. Each test
 * builds a FileCache over two buffered stores with open(), then calls close() so the buffers reach
 * disk, and reads the raw bytes back to check the layout. One test works the store's length limit
 * directly.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The disk cache: an index file of 6-byte entries [size u24][first sector u24] and a data file
 * of 520-byte sectors [file u16][chunk u16][next sector u24][index u8] + 512 bytes, read and
 * written by FileCache through CachedFile and RandomAccessStore.
 */
class FileCacheTest {

	@TempDir
	Path dir;

	/**
	 * Kept as fields so close() can flush the same stores that open() built; open() must run
	 * first.
	 */
	private CachedFile data;
	private CachedFile index;

	private FileCache open() throws IOException {
		data = new CachedFile(new RandomAccessStore(dir.resolve("main_file_cache.dat2").toFile(), "rw", -1L), 5200, 0);
		index = new CachedFile(new RandomAccessStore(dir.resolve("main_file_cache.idx2").toFile(), "rw", -1L), 6000, 0);
		return new FileCache(2, data, index, 1000000);
	}

	private void close() throws IOException {
		data.flush(0);
		index.flush(0);
	}

	/**
	 * A fixed seed makes each file's contents repeatable, so a rewrite can be told apart from the
	 * data it replaces.
	 */
	private static byte[] bytes(int length, long seed) {
		byte[] bytes = new byte[length];
		new Random(seed).nextBytes(bytes);
		return bytes;
	}

	@Test
	void fileSpanningSeveralSectorsReadsBackAfterReopening() throws IOException {
		byte[] file = bytes(1300, 1);
		FileCache cache = open();
		assertTrue(cache.write(file.length, file, 5, (byte) -93));
		assertArrayEquals(file, cache.read(-124, 5));
		close();

		File dat = dir.resolve("main_file_cache.dat2").toFile();
		// The 1300 bytes span 512 + 512 + 276. Sector 0 is left unused, sectors 1 and 2 are full,
		// and the last sector holds only its 8-byte header plus 276 bytes: 1560 + 284 = 1844.
		assertEquals(3 * 520 + 8 + 276, dat.length());
		try (RandomAccessFile raf = new RandomAccessFile(dir.resolve("main_file_cache.idx2").toFile(), "r")) {
			raf.seek(6 * 5);
			// Both index fields are 24-bit, read as a short followed by a byte.
			assertEquals(1300, raf.readUnsignedShort() << 8 | raf.readUnsignedByte());
			assertEquals(1, raf.readUnsignedShort() << 8 | raf.readUnsignedByte());
		}
		try (RandomAccessFile raf = new RandomAccessFile(dat, "r")) {
			// Sector 1's header gives file 5, chunk 0 and next sector 2, and its index byte
			// matches the 2 passed to FileCache.
			raf.seek(520);
			assertEquals(5, raf.readUnsignedShort());
			assertEquals(0, raf.readUnsignedShort());
			assertEquals(2, raf.readUnsignedShort() << 8 | raf.readUnsignedByte());
			assertEquals(2, raf.readUnsignedByte());
		}

		// New stores over the same files prove the data came from disk, not from a buffer.
		assertArrayEquals(file, open().read(-124, 5));
		close();
	}

	@Test
	void rewriteReusesTheChainAndFilesKeepApart() throws IOException {
		FileCache cache = open();
		byte[] first = bytes(1100, 2);
		byte[] other = bytes(700, 3);
		byte[] shorter = bytes(600, 4);
		assertTrue(cache.write(first.length, first, 0, (byte) -93));
		assertTrue(cache.write(other.length, other, 1, (byte) -93));
		assertTrue(cache.write(shorter.length, shorter, 0, (byte) -93));
		assertArrayEquals(shorter, cache.read(-124, 0));
		assertArrayEquals(other, cache.read(-124, 1));
		close();
		// The 600-byte rewrite reuses sectors 1 and 2. The 700-byte file sits in sectors 4 and 5,
		// so the data ends at sector 5's header plus 188 bytes.
		assertEquals(5 * 520 + 8 + 188, dir.resolve("main_file_cache.dat2").toFile().length());
	}

	@Test
	void absentOrDamagedFilesReadAsNull() throws IOException {
		FileCache cache = open();
		assertNull(cache.read(-124, 9));
		byte[] file = bytes(900, 5);
		assertTrue(cache.write(file.length, file, 0, (byte) -93));
		close();
		try (RandomAccessFile raf = new RandomAccessFile(dir.resolve("main_file_cache.dat2").toFile(), "rw")) {
			// This offset is the chunk field of sector 2. Chunk 7 no longer matches the expected
			// chunk 1, so the read fails.
			raf.seek(2 * 520 + 2);
			raf.writeShort(7);
		}
		assertNull(open().read(-124, 0));
		close();
	}

	@Test
	void lengthBeyondTheLimitIsRefused() throws IOException {
		FileCache cache = open();
		assertThrows(RuntimeException.class, () -> cache.write(1000001, new byte[1000001], 0, (byte) -93));
		close();
	}

	@Test
	void storeFilledToItsLimitIsKeptOnReopeningButNotAfterARefusedWrite() throws IOException {
		File file = dir.resolve("main_file_cache.idx3").toFile();
		RandomAccessStore store = new RandomAccessStore(file, "rw", 12L);
		store.write(12, 0, -30045, bytes(12, 6));
		store.close(8859);
		RandomAccessStore reopened = new RandomAccessStore(file, "rw", 12L);
		assertEquals(12, file.length());
		reopened.seek(12, (byte) -10);
		// The store is already at its 12-byte limit, so writing even one more byte is refused.
		assertThrows(IOException.class, () -> reopened.write(1, 0, -30045, new byte[1]));
		reopened.close(8859);
		// After that refused write, opening the store again with the same limit leaves the file
		// empty.
		new RandomAccessStore(file, "rw", 12L).close(8859);
		assertEquals(0, file.length());
	}
}
