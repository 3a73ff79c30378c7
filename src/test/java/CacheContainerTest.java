/*
 * Builds cache containers by hand and feeds them to SceneObject.decompressData: raw, gzip and
 * headerless bzip2 containers must give back the same 57-byte text, and a negative length or one
 * above FileLimits.maxSize must throw. Tests set that static limit, and the AfterEach hook puts it
 * back to 0 so a limit set in one test cannot reach another.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The cache container decoded by SceneObject.decompressData: [type u8][length u32], then the
 * raw bytes for type 0, or [uncompressed length u32] and a bzip2 stream without its "BZh1"
 * header (type 1) or a gzip stream (type 2).
 */
class CacheContainerTest {

	private static final byte[] TEXT = "The cache container holds this text, and this text again."
			.getBytes(StandardCharsets.ISO_8859_1);

	@AfterEach
	void noLimit() {
		FileLimits.maxSize = 0;
	}

	private static byte[] container(int type, byte[] payload, int uncompressed) {
		// Nine extra bytes fit the largest header (type, length, uncompressed length); a type 0
		// container uses only five, so the copy below trims to the position, and 57 text bytes
		// give a 62-byte container.
		ByteBuffer out = ByteBuffer.allocate(payload.length + 9);
		out.put((byte) type).putInt(payload.length);
		if (type != 0) {
			out.putInt(uncompressed);
		}
		out.put(payload);
		return Arrays.copyOf(out.array(), out.position());
	}

	private static byte[] compress(boolean bzip2) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (OutputStream out = bzip2 ? new BZip2CompressorOutputStream(bytes, 1) : new GZIPOutputStream(bytes)) {
			out.write(TEXT);
		}
		byte[] packed = bytes.toByteArray();
		// Drops the four header bytes the bzip2 stream starts with, because the container holds
		// the stream without them.
		return bzip2 ? Arrays.copyOfRange(packed, 4, packed.length) : packed;
	}

	@Test
	void rawGzipAndBzip2ContainersDecode() throws IOException {
		assertArrayEquals(TEXT, SceneObject.decompressData(-122, container(0, TEXT, 0)));
		assertArrayEquals(TEXT, SceneObject.decompressData(-122, container(2, compress(false), TEXT.length)));
		assertArrayEquals(TEXT, SceneObject.decompressData(-122, container(1, compress(true), TEXT.length)));
	}

	@Test
	void negativeOrOverLimitLengthsAreRejected() throws IOException {
		byte[] negative = container(0, TEXT, 0);
		// Sets the top bit of the big-endian length, so the length reads as a negative int.
		negative[1] = (byte) 0x80;
		assertThrows(RuntimeException.class, () -> SceneObject.decompressData(-122, negative));

		// One byte under the 57-byte text, so the raw length and the gzip uncompressed length both
		// exceed it.
		FileLimits.maxSize = TEXT.length - 1;
		assertThrows(RuntimeException.class, () -> SceneObject.decompressData(-122, container(0, TEXT, 0)));
		assertThrows(RuntimeException.class,
				() -> SceneObject.decompressData(-122, container(2, compress(false), TEXT.length)));
	}
}
