/**
 * A piecewise linear curve over the length of a sound, as SoundTone decodes it. form is the
 * waveform used when the envelope drives a vibrato or tremolo; start and end bound the value the
 * curve scales between. The curve itself is a list of segments: segment i ends at
 * durations[i] / 65536 of the sound with level peaks[i] (0 to 65535).
 */
final class Envelope {

	/**
	 * Waveform number used when the envelope drives a vibrato or tremolo.
	 */
	int form;
	int start;
	int end;
	private int segments = 2;
	private int[] durations = new int[2];
	private int[] peaks = new int[2];
	/** Step at which the current segment ends. */
	private int segmentEnd;
	private int segmentIndex;
	/** Per-step change of amplitude in the current segment. */
	private int delta;
	/** Current level, peaks scaled by 2^15. */
	private int amplitude;
	private int ticks;

	/**
	 * Reads the form byte, the two bounds and the segment list.
	 */
	final void decode(ByteBuffer src) {
		form = src.readUnsignedByte(10260);
		start = src.readInt(true);
		end = src.readInt(true);
		decodeSegments(src);
	}

	/**
	 * Reads a segment count and that many (duration, peak) pairs of unsigned shorts. Filter
	 * calls this alone when only the curve of its envelope is stored.
	 */
	final void decodeSegments(ByteBuffer src) {
		segments = src.readUnsignedByte(10260);
		durations = new int[segments];
		peaks = new int[segments];
		for (int i = 0; i < segments; i++) {
			durations[i] = src.readUnsignedShort(true);
			peaks[i] = src.readUnsignedShort(true);
		}
	}

	/**
	 * Rewinds to the first segment; step then replays the curve from its start.
	 */
	final void reset() {
		segmentEnd = 0;
		segmentIndex = 0;
		delta = 0;
		amplitude = 0;
		ticks = 0;
	}

	/**
	 * Advances one step of a curve stretched over period steps and returns the level before the
	 * step, 0 to 65535. Each segment starts at the previous peak and ramps linearly to its own.
	 */
	final int step(int period) {
		if (ticks >= segmentEnd) {
			// Each new segment starts from the peak of the one before it; the first start is
			// peaks[0].
			amplitude = peaks[segmentIndex++] << 15;
			// Past the last segment the index stays on it, so the curve holds its final peak.
			if (segmentIndex >= segments) {
				segmentIndex = segments - 1;
			}
			// A duration is a fraction of the sound out of 65536. For example, 32768 with period
			// 1000 ends the segment at step 500.
			segmentEnd = (int) (durations[segmentIndex] / 65536.0D * period);
			// The slope is only recomputed when the segment has steps left, which keeps the
			// division away from zero.
			if (segmentEnd > ticks) {
				delta = ((peaks[segmentIndex] << 15) - amplitude) / (segmentEnd - ticks);
			}
		}
		amplitude += delta;
		ticks++;
		// The shift binds after the subtraction, so this is the level before this step's delta.
		return amplitude - delta >> 15;
	}

	/**
	 * The default curve is a single ramp from 0 to 65535 over the whole sound.
	 */
	Envelope() {
		durations[0] = 0;
		durations[1] = 65535;
		peaks[0] = 0;
		peaks[1] = 65535;
	}
}
