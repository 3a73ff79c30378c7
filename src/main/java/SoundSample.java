/**
 * Holds 8-bit sample data with its rate and loop points. sync converts all of these through the
 * given ScreenRenderer and returns the same object, so calls can be chained.
 */
final class SoundSample extends AudioNode {

    byte[] samples;
    int loopStart;
    int sampleRate;
    int loopEnd;

    final SoundSample sync(ScreenRenderer io) {
        samples = io.resample(samples, (byte)21);
        sampleRate = io.scale(sampleRate, false);
        // Loop points that start equal stay equal. Distinct points that collapse after scaling get
        // loopStart moved back by one, so the range stays nonempty.
        if (loopStart == loopEnd) {
            loopStart = loopEnd = io.offsetScale(loopStart, 105);
        } else {
            loopStart = io.offsetScale(loopStart, 99);
            loopEnd = io.offsetScale(loopEnd, 77);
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

	/** One of the frame images released by WidgetCache.clearStatics. */
	static IndexedSprite image;

	/** Scroll position of the chat interface shown in chat mode 3. */
	static int chatInterfaceScroll;
}
