import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The ISAAC generator that keys the packet opcodes: it hands out each block of 256 results from
 * the last to the first, as the reference vectors for an all-zero seed show.
 */
class IsaacRandomTest {

	@Test
	void zeroSeedGivesTheReferenceStreamLastResultFirst() {
		IsaacRandom random = new IsaacRandom(new int[4]);
		// The 256th result of the reference's first block comes out first.
		assertEquals(0x182600f3, random.nextValue((byte) 64));
		assertEquals(0x300b4a8d, random.nextValue((byte) 64));
		// Calls 3 to 255 are skipped, so the next call gives the block's first result.
		for (int i = 2; i < 255; i++) {
			random.nextValue((byte) 64);
		}
		assertEquals(0xe76dd339, random.nextValue((byte) 64));
		// The 257th value is the last result of the second block.
		assertEquals(0x7a68710f, random.nextValue((byte) 64));
	}

	@Test
	void seedWordsChangeTheStream() {
		IsaacRandom random = new IsaacRandom(new int[] {1, 2, 3, 4});
		// These values are pinned from this generator for the seed words 1 to 4.
		assertEquals(-621246914, random.nextValue((byte) 64));
		assertEquals(1957022519, random.nextValue((byte) 64));
		assertEquals(-1345000077, random.nextValue((byte) 64));
	}
}
