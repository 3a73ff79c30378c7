abstract class AudioStream extends Node {

	/**
	 * May be null; the mixer then skips usage accounting and postponement.
	 */
	AudioNode owner;
	boolean dirty;

	/**
	 * Fills {@code dst} starting at {@code dstPos} with up to
	 * {@code sampleCount} values.
	 *
	 * @param dst         destination buffer
	 * @param dstPos      write offset in {@code dst}
	 * @param sampleCount number of values requested
	 * @return the number of values written
	 */
	abstract int fillPixels(int[] dst, int dstPos, int sampleCount);

	/**
	 * Applies the given value.
	 *
	 * @param copyMode value to apply
	 */
	abstract void applyLevel(int copyMode);

	/**
	 * Returns the largest allowed value; 255 unless overridden.
	 *
	 * @return the largest allowed value
	 */
	int getMaxValue() {
		// 255 puts the entry in bucket 7, the mixer's highest; overrides must stay below 256.
		return 255;
	}

	public AudioStream() {
	}
}
