/*
 * Synthesizes one tone into a shared int buffer, with samples clamped to the signed 16-bit range.
 * decode reads, in a fixed order, frequency and volume envelopes, optional vibrato, tremolo and
 * gating envelope pairs, up to five harmonics, an echo, loop bounds and a filter. synthesize then
 * renders sampleCount samples over durationMs in stages: harmonics shaped by the envelopes, then
 * gating, echo, filtering and clamping. The tables and scratch arrays are static and shared by all
 * instances, so decode must come before synthesize, each call overwrites the array the previous
 * call returned, and synthesize needs the tables that releaseTables drops.
 */
import java.util.Random;

final class SoundTone {

    /**
     * Default to 0 and 500; decode replaces them from two unsigned shorts, loopEnd first, and
     * synthesize does not read them.
     */
    int loopStart;
    int loopEnd;
    private Envelope frequency;
    private Envelope volume;
    private Envelope vibrato;
    private Envelope vibratoDepth;
    private Envelope tremolo;
    private Envelope tremoloDepth;
    private Envelope sweepEnv;
    private Envelope sweepEnvAlt;
    /**
     * Five harmonic slots, each with a level (a percentage, where 0 means silent), a detune
     * exponent applied to the pitch step, and a start delay in ms.
     */
    private int[] harmonicLevel = new int[5];
    private int[] detune;
    private int[] harmonicDelay;
    /**
     * Echo delay in ms and feedback percentage; the echo stage runs only when both are positive.
     */
    private int delayTime = 0;
    private int delayFeedback;
    private Envelope filterEnv;
    private Filter filter;
    /**
     * Static tables and per-harmonic scratch state, created in the static initializer; phase
     * through phaseStepOffset are rewritten by each synthesize call.
     */
    private static int[] noiseTable;
    private static int[] sineTable;
    private static int[] outputBuffer;
    private static int[] phase;
    private static int[] harmonicOffset;
    private static int[] harmonicGain;
    private static int[] phaseIncrement;
    private static int[] phaseStepOffset;

    public static void releaseTables() {
        outputBuffer = null;
        noiseTable = null;
        sineTable = null;
        phase = null;
        harmonicOffset = null;
        harmonicGain = null;
        phaseIncrement = null;
        phaseStepOffset = null;
    }

    public SoundTone() {
        detune = new int[5];
        loopStart = 0;
        loopEnd = 500;
        harmonicDelay = new int[5];
        delayFeedback = 100;
    }

    // form 1: square, 2: sine, 3: sawtooth, 4: noise
    private final int waveform(int position, int amplitude, int form) {
        // Positions wrap at 32768. Square gives +amplitude in the first half of that range, and
        // sawtooth rises from -amplitude (position 8192 with amplitude 100 gives 50 - 100 = -50).
        // Sine is brought back from the table's 16384 scale by >>14, noise gives plus or minus
        // amplitude, and any other form gives 0.
        if (form == 1) {
            if ((position & 32767) < 16384) {
                return amplitude;
            }
            return -amplitude;
        }
        if (form == 2) {
            return sineTable[position & 32767] * amplitude >> 14;
        }
        if (form == 3) {
            return ((position & 32767) * amplitude >> 14) - amplitude;
        }
        if (form == 4) {
            return noiseTable[position / 2607 & 32767] * amplitude;
        }
        return 0;
    }

    /**
     * Zeroes the first sampleCount samples, so sampleCount must not exceed the 220500-entry
     * buffer; durations under 10 ms return that silence.
     */
    final int[] synthesize(int sampleCount, int durationMs) {
        for (int i = 0; i < sampleCount; i++) {
            outputBuffer[i] = 0;
        }
        if (durationMs < 10) {
            return outputBuffer;
        }
        // samplesPerMs converts ms to samples: 22050 samples over 1000 ms gives 22.05.
        double samplesPerMs = ((double) sampleCount) / (durationMs + 0.0);
        frequency.reset();
        volume.reset();
        int vibStep = 0;
        int vibStart = 0;
        int vibPhase = 0;
        if (vibrato != null) {
            vibrato.reset();
            vibratoDepth.reset();
            // 32.768 / samplesPerMs equals 32768 / samples per second, so an envelope value N
            // yields N passes through 32768 phase units per second.
            vibStep = (int) (32.768 * (vibrato.end - vibrato.start) / samplesPerMs);
            vibStart = (int) (32.768 * vibrato.start / samplesPerMs);
        }
        int treStep = 0;
        int treStart = 0;
        int trePhase = 0;
        if (tremolo != null) {
            tremolo.reset();
            tremoloDepth.reset();
            treStep = (int) (32.768 * (tremolo.end - tremolo.start) / samplesPerMs);
            treStart = (int) (32.768 * tremolo.start / samplesPerMs);
        }
        // For each active harmonic the phase restarts, the delay becomes a sample offset, the gain
        // becomes level * 16384 / 100 (level 50 gives 8192), and the pitch step is the frequency
        // range times a fixed base raised to the power of detune.
        for (int idx = 0; idx < 5; idx++) {
            if (harmonicLevel[idx] != 0) {
                phase[idx] = 0;
                harmonicOffset[idx] = (int) (harmonicDelay[idx] * samplesPerMs);
                harmonicGain[idx] = (harmonicLevel[idx] << 14) / 100;
                phaseIncrement[idx] = (int) (32.768 * (frequency.end - frequency.start)
                        * Math.pow(1.0057929410678534D, detune[idx]) / samplesPerMs);
                phaseStepOffset[idx] = (int) (32.768 * frequency.start / samplesPerMs);
            }
        }
        // On each sample, vibrato adds half its waveform to freqVal, and tremolo multiplies volVal
        // by (wave / 2 + 32768) / 32768, so a zero tremolo wave leaves the volume unchanged.
        for (int idx = 0; idx < sampleCount; idx++) {
            int freqVal = frequency.step(sampleCount);
            int volVal = volume.step(sampleCount);
            if (vibrato != null) {
                int depth = vibrato.step(sampleCount);
                int amp = vibratoDepth.step(sampleCount);
                freqVal += waveform(vibPhase, amp, vibrato.form) >> 1;
                vibPhase += (depth * vibStep >> 16) + vibStart;
            }
            if (tremolo != null) {
                int depth = tremolo.step(sampleCount);
                int amp = tremoloDepth.step(sampleCount);
                volVal = volVal * ((waveform(trePhase, amp, tremolo.form) >> 1) + 32768) >> 15;
                trePhase += (depth * treStep >> 16) + treStart;
            }
            for (int harm = 0; harm < 5; harm++) {
                if (harmonicLevel[harm] != 0) {
                    int outIdx = idx + harmonicOffset[harm];
                    // Samples of a delayed harmonic that would land at or past sampleCount are
                    // dropped, and its phase does not advance for them.
                    if (outIdx < sampleCount) {
                        outputBuffer[outIdx] += waveform(phase[harm],
                                volVal * harmonicGain[harm] >> 15, frequency.form);
                        phase[harm] += (freqVal * phaseIncrement[harm] >> 16)
                                + phaseStepOffset[harm];
                    }
                }
            }
        }
        // Gating: windowPos grows by 256 per sample, and reaching windowSize flips the state, with
        // active samples zeroed. windowSize lies between sweepEnv.start and sweepEnv.end, placed
        // by sweepEnv while active and by sweepEnvAlt otherwise. Example: start and end of 512
        // zero sample 0, keep samples 1 and 2, zero samples 3 and 4, and so on.
        if (sweepEnv != null) {
            sweepEnv.reset();
            sweepEnvAlt.reset();
            int windowPos = 0;
            boolean active = true;
            for (int idx = 0; idx < sampleCount; idx++) {
                int window = sweepEnv.step(sampleCount);
                int windowAlt = sweepEnvAlt.step(sampleCount);
                int windowSize;
                if (active) {
                    windowSize = sweepEnv.start
                            + ((sweepEnv.end - sweepEnv.start) * window >> 8);
                } else {
                    windowSize = sweepEnv.start
                            + ((sweepEnv.end - sweepEnv.start) * windowAlt >> 8);
                }
                windowPos += 256;
                if (windowPos >= windowSize) {
                    windowPos = 0;
                    active = !active;
                }
                if (active) {
                    outputBuffer[idx] = 0;
                }
            }
        }
        // Runs forward in place, so echoes of echoes build up; 10 ms at 22.05 samples per ms is
        // 220 samples, and a feedback of 50 adds half of sample idx - 220.
        if (delayTime > 0 && delayFeedback > 0) {
            int delaySamples = (int) (delayTime * samplesPerMs);
            for (int idx = delaySamples; idx < sampleCount; idx++) {
                outputBuffer[idx] += outputBuffer[idx - delaySamples]
                        * delayFeedback / 100;
            }
        }
        // Filtering runs when either pairCount entry is positive. The filter envelope value
        // divided by 65536 sets the coefficients, and computeCoefficients returns the forward
        // (fwd) and feedback (rev) tap counts. Buffers shorter than fwd + rev are left unfiltered.
        if (filter.pairCount[0] > 0 || filter.pairCount[1] > 0) {
            filterEnv.reset();
            int freq = filterEnv.step(sampleCount + 1);
            int fwd = filter.computeCoefficients(0, freq / 65536.0F);
            int rev = filter.computeCoefficients(1, freq / 65536.0F);
            if (sampleCount >= fwd + rev) {
                int idx = 0;
                int limit = rev;
                if (limit > sampleCount - fwd) {
                    limit = sampleCount - fwd;
                }
                // Filtering is in place and delayed by fwd: output idx reads inputs idx to idx +
                // fwd, which are not yet overwritten, and earlier outputs for feedback. This first
                // loop covers the start, where only idx past outputs exist.
                while (idx < limit) {
                    int sum = (int) ((long) outputBuffer[idx + fwd] * Filter.gain >> 16);
                    for (int k = 0; k < fwd; k++) {
                        sum += (int) ((long) outputBuffer[idx + fwd - 1 - k]
                                * Filter.coefficients[0][k] >> 16);
                    }
                    for (int k = 0; k < idx; k++) {
                        sum -= (int) ((long) outputBuffer[idx - 1 - k]
                                * Filter.coefficients[1][k] >> 16);
                    }
                    outputBuffer[idx] = sum;
                    freq = filterEnv.step(sampleCount + 1);
                    idx++;
                }
                // The middle part runs in 128-sample blocks and recomputes the coefficients from
                // the envelope between blocks.
                limit = 128;
                do {
                    if (limit > sampleCount - fwd) {
                        limit = sampleCount - fwd;
                    }
                    while (idx < limit) {
                        int sum = (int) ((long) outputBuffer[idx + fwd] * Filter.gain >> 16);
                        for (int k = 0; k < fwd; k++) {
                            sum += (int) ((long) outputBuffer[idx + fwd - 1 - k]
                                    * Filter.coefficients[0][k] >> 16);
                        }
                        for (int k = 0; k < rev; k++) {
                            sum -= (int) ((long) outputBuffer[idx - 1 - k]
                                    * Filter.coefficients[1][k] >> 16);
                        }
                        outputBuffer[idx] = sum;
                        freq = filterEnv.step(sampleCount + 1);
                        idx++;
                    }
                    if (idx >= sampleCount - fwd) {
                        break;
                    }
                    fwd = filter.computeCoefficients(0, freq / 65536.0F);
                    rev = filter.computeCoefficients(1, freq / 65536.0F);
                    limit += 128;
                } while (true);
                // In the tail, idx + fwd would pass the end, so the gain term is dropped and only
                // forward taps inside the buffer are summed.
                while (idx < sampleCount) {
                    int sum = 0;
                    for (int k = idx + fwd - sampleCount; k < fwd; k++) {
                        sum += (int) ((long) outputBuffer[idx + fwd - 1 - k]
                                * Filter.coefficients[0][k] >> 16);
                    }
                    for (int k = 0; k < rev; k++) {
                        sum -= (int) ((long) outputBuffer[idx - 1 - k]
                                * Filter.coefficients[1][k] >> 16);
                    }
                    outputBuffer[idx] = sum;
                    freq = filterEnv.step(sampleCount + 1);
                    idx++;
                }
            }
        }
        for (int idx = 0; idx < sampleCount; idx++) {
            if (outputBuffer[idx] < -32768) {
                outputBuffer[idx] = -32768;
            }
            if (outputBuffer[idx] > 32767) {
                outputBuffer[idx] = 32767;
            }
        }
        return outputBuffer;
    }

    final void decode(ByteBuffer src) {
        frequency = new Envelope();
        frequency.decode(src);
        volume = new Envelope();
        volume.decode(src);
        int marker = src.readUnsignedByte(10260);
        // Each envelope pair is optional and announced by a nonzero byte, which is pushed back
        // with position-- so the envelope decode reads it again; a 0 byte marks the pair absent
        // and is consumed.
        if (marker != 0) {
            src.position--;
            vibrato = new Envelope();
            vibrato.decode(src);
            vibratoDepth = new Envelope();
            vibratoDepth.decode(src);
        }
        marker = src.readUnsignedByte(10260);
        if (marker != 0) {
            src.position--;
            tremolo = new Envelope();
            tremolo.decode(src);
            tremoloDepth = new Envelope();
            tremoloDepth.decode(src);
        }
        marker = src.readUnsignedByte(10260);
        if (marker != 0) {
            src.position--;
            sweepEnv = new Envelope();
            sweepEnv.decode(src);
            sweepEnvAlt = new Envelope();
            sweepEnvAlt.decode(src);
        }
        // Up to 10 harmonic triples are read, ending at level 0; triples beyond the fifth are read
        // to keep the stream aligned but are not stored.
        for (int idx = 0; idx < 10; idx++) {
            int level = src.readUnsignedSmart((byte) 67);
            if (level == 0) {
                break;
            }
            int detuneValue = src.readSmart(true);
            int delayValue = src.readUnsignedSmart((byte) 52);
            if (idx < harmonicLevel.length) {
                harmonicLevel[idx] = level;
                detune[idx] = detuneValue;
                harmonicDelay[idx] = delayValue;
            }
        }
        delayTime = src.readUnsignedSmart((byte) 80);
        delayFeedback = src.readUnsignedSmart((byte) 47);
        loopEnd = src.readUnsignedShort(true);
        loopStart = src.readUnsignedShort(true);
        filter = new Filter();
        filterEnv = new Envelope();
        filter.decode(src, filterEnv);
    }

    static {
        noiseTable = new int[32768];
        Random rng = new Random(0L);
        // Each noise entry is -1 or 1, since nextInt() & 2 is 0 or 2; the fixed seed 0 gives the
        // same noise on every run.
        for (int idx = 0; idx < 32768; idx++) {
            noiseTable[idx] = (rng.nextInt() & 2) - 1;
        }
        sineTable = new int[32768];
        for (int idx = 0; idx < 32768; idx++) {
            sineTable[idx] = (int) (Math.sin(idx / 5215.1903) * 16384.0);
        }
        outputBuffer = new int[220500];
        phase = new int[5];
        phaseStepOffset = new int[5];
        phaseIncrement = new int[5];
        harmonicOffset = new int[5];
        harmonicGain = new int[5];
    }
}
