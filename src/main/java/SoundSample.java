final class SoundSample extends AudioNode {

    byte[] samples;
    int loopStart;
    int sampleRate;
    int loopEnd;

    /**
     * Converts the sample data, rate and loop points through the resampler. A loop that was
     * non-empty is kept at least one sample long after conversion.
     */
    final SoundSample sync(Resampler io) {
        samples = io.resample(samples, (byte)21);
        sampleRate = io.convertRate(sampleRate, false);
        if (loopStart == loopEnd) {
            loopStart = loopEnd = io.convertOffset(loopStart, 105);
        } else {
            loopStart = io.convertOffset(loopStart, 99);
            loopEnd = io.convertOffset(loopEnd, 77);
            if (loopStart == loopEnd) {
                loopStart--;
            }
        }
        return this;
    }

    SoundSample(int sampleRate, byte[] samples, int loopStart, int loopEnd) {
        this.sampleRate = sampleRate;
        this.samples = samples;
        this.loopStart = loopStart;
        this.loopEnd = loopEnd;
    }
}
