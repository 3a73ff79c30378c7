/**
 * The pole/zero filter of a SoundTone. Side 0 is the forward (input) side and side 1 the
 * feedback side; each side has up to four conjugate pairs, and every pair has a phase
 * (centre frequency) and a magnitude (radius) at the start of the sound and at its end.
 * computeCoefficients blends the two by the filter envelope and expands the pairs into the
 * shared coefficient tables that SoundTone applies.
 */
final class Filter {

	/** Coefficients of the forward side [0] and the feedback side [1], 16.16 fixed point. */
	static int[][] coefficients = new int[2][8];
	/** Forward gain in 16.16 fixed point, from the unity levels. */
	static int gain;
	private static float[][] floatCoefficients = new float[2][8];
	private static float floatGain;

	/** Number of pairs on each side; both 0 means the filter is off. */
	int[] pairCount = new int[2];
	/** phases[side][0 start, 1 end][pair] */
	private int[][][] phases = new int[2][2][4];
	/** magnitudes[side][0 start, 1 end][pair] */
	private int[][][] magnitudes = new int[2][2][4];
	/** Attenuation of the forward side at the start and at the end, in units of 200/65536 dB. */
	private int[] unity = new int[2];

	/**
	 * Radius of a pair at position t (0 start, 1 end): the magnitude is an attenuation in dB.
	 */
	private final float magnitude(int side, int pair, float t) {
		float db = magnitudes[side][0][pair] + t * (magnitudes[side][1][pair] - magnitudes[side][0][pair]);
		// The factor is 100/65536, so 13107 is 20 dB and gives r = 0.9.
		db *= 0.0015258789F;
		return 1.0F - (float) Math.pow(10.0D, -db / 20.0F);
	}

	/**
	 * Angle of a pair at position t. The phase is an octave count above 32.7 Hz (C1), turned into
	 * radians per sample at 22050 Hz.
	 */
	private final float phase(int side, int pair, float t) {
		float octaves = phases[side][0][pair] + t * (phases[side][1][pair] - phases[side][0][pair]);
		// The factor is 1/8192, so 8192 is one octave. For example, 24576 is three octaves above
		// C1, about 261.6 Hz.
		octaves *= 1.2207031E-4F;
		float hz = 32.703197F * (float) Math.pow(2.0D, octaves);
		// pi / 11025 is 2 pi / 22050, which turns Hz into radians per sample.
		return hz * 3.1415927F / 11025.0F;
	}

	/**
	 * Fills coefficients[side] for position t (0 to 1) and returns how many taps that side has,
	 * twice its pair count. For side 0 gain is recomputed too. Each pair contributes the
	 * polynomial 1 - 2r cos(w) z^-1 + r^2 z^-2, and the pairs are multiplied together.
	 */
	final int computeCoefficients(int side, float t) {
		if (side == 0) {
			float db = unity[0] + (unity[1] - unity[0]) * t;
			// The factor is 200/65536, matching the units of unity.
			db *= 0.0030517578F;
			// The gain is 10^(-dB/20), so 0 dB gives a gain of 1.0.
			floatGain = (float) Math.pow(0.1D, db / 20.0F);
			gain = (int) (floatGain * 65536.0F);
		}
		if (pairCount[side] == 0) {
			return 0;
		}
		float[] c = floatCoefficients[side];
		float r = magnitude(side, 0, t);
		c[0] = -2.0F * r * (float) Math.cos(phase(side, 0, t));
		c[1] = r * r;
		// c holds the product without its leading 1: c[k] is the coefficient of z^-(k+1).
		for (int pair = 1; pair < pairCount[side]; pair++) {
			r = magnitude(side, pair, t);
			float a = -2.0F * r * (float) Math.cos(phase(side, pair, t));
			float b = r * r;
			// The two new top coefficients are written first, from old values only.
			c[pair * 2 + 1] = c[pair * 2 - 1] * b;
			c[pair * 2] = c[pair * 2 - 1] * a + c[pair * 2 - 2] * b;
			// k runs downwards so that c[k-1] and c[k-2] still hold the old product when c[k] is
			// updated.
			for (int k = pair * 2 - 1; k >= 2; k--) {
				c[k] += c[k - 1] * a + c[k - 2] * b;
			}
			// For c[1] the missing c[-1] is the leading 1, hence the plain b.
			c[1] += c[0] * a + b;
			c[0] += a;
		}
		// The gain is folded into the forward side only.
		if (side == 0) {
			for (int k = 0; k < pairCount[0] * 2; k++) {
				c[k] *= floatGain;
			}
		}
		for (int k = 0; k < pairCount[side] * 2; k++) {
			coefficients[side][k] = (int) (c[k] * 65536.0F);
		}
		return pairCount[side] * 2;
	}

	/**
	 * Reads the filter: a byte with the forward pair count in the high nibble and the feedback
	 * count in the low one; then, if any, the two unity gains, a byte of flags telling which pairs
	 * change over the sound, the start phase and magnitude of every pair, and the end values of
	 * the flagged pairs (the others keep their start values). The envelope's curve follows only
	 * when something changes; otherwise it keeps its default ramp.
	 */
	final void decode(ByteBuffer src, Envelope envelope) {
		int counts = src.readUnsignedByte(10260);
		pairCount[0] = counts >> 4;
		pairCount[1] = counts & 0xf;
		// A filter with no pairs stores nothing more, not even the envelope curve.
		if (counts == 0) {
			unity[0] = unity[1] = 0;
			return;
		}
		unity[0] = src.readUnsignedShort(true);
		unity[1] = src.readUnsignedShort(true);
		int changing = src.readUnsignedByte(10260);
		for (int side = 0; side < 2; side++) {
			for (int pair = 0; pair < pairCount[side]; pair++) {
				phases[side][0][pair] = src.readUnsignedShort(true);
				magnitudes[side][0][pair] = src.readUnsignedShort(true);
			}
		}
		for (int side = 0; side < 2; side++) {
			for (int pair = 0; pair < pairCount[side]; pair++) {
				// The flag for a pair is bit side * 4 + pair; feedback pair 2 is bit 6.
				if ((changing & 1 << side * 4 << pair) != 0) {
					phases[side][1][pair] = src.readUnsignedShort(true);
					magnitudes[side][1][pair] = src.readUnsignedShort(true);
				} else {
					phases[side][1][pair] = phases[side][0][pair];
					magnitudes[side][1][pair] = magnitudes[side][0][pair];
				}
			}
		}
		// With nothing changing, the blend position has no effect, so no curve is stored.
		if (changing != 0 || unity[1] != unity[0]) {
			envelope.decodeSegments(src);
		}
	}

	Filter() {
	}
}
