/**
 * Models a sound effect made of up to 10 tone tracks, each with a start offset in milliseconds
 * (loopStart) and a length (loopEnd), plus a millisecond loop range (start, end). loadEffect reads
 * the file and the private constructor decodes only the tracks that are present. trimSilence moves
 * every track earlier by the shared leading silence. toSample then mixes the tracks into one
 * signed 8-bit 22050 Hz buffer and converts the loop range to sample offsets.
 */
final class SoundEffect {

    private SoundTone[] tracks;
    private int start;
    private int end;

    /**
     * The buffer covers the latest track end; for example, a track starting at 100 ms and lasting
     * 400 ms needs 500 * 22050 / 1000 = 11025 bytes.
     */
    private final byte[] mixSamples() {
        int i = 0;
        for (int j = 0; j < 10; j++) {
            if (tracks[j] != null
                && tracks[j].loopEnd + tracks[j].loopStart > i) {
                i = tracks[j].loopEnd + tracks[j].loopStart;
            }
        }
        if (i == 0) {
            return new byte[0];
        }
        int size = i * 22050 / 1000;
        byte[] buf = new byte[size];
        for (int l = 0; l < 10; l++) {
            if (tracks[l] != null) {
                int sampleCount = tracks[l].loopEnd * 22050 / 1000;
                int offset = tracks[l].loopStart * 22050 / 1000;
                int[] samples = tracks[l].synthesize(sampleCount, tracks[l].loopEnd);
                for (int n = 0; n < sampleCount; n++) {
                    // Samples are reduced by 8 bits and added onto what earlier tracks wrote at
                    // the same positions.
                    int value = buf[n + offset] + (samples[n] >> 8);
                    // clamp to the signed 8-bit range
                    if ((value + 128 & 0xFFFFFF00) != 0) {
                        // value >> 31 is -1 for negatives and 0 otherwise, so XOR with 0x7f gives
                        // -128 or 127.
                        value = value >> 31 ^ 0x7f;
                    }
                    buf[n + offset] = (byte) value;
                }
            }
        }
        return buf;
    }

    /**
     * Returns the cut in 20 ms steps. For example, if the earliest track starts at 65 ms, i is 3,
     * every start moves back by 60 ms, and 3 is returned.
     */
    final int trimSilence() {
        int i = 9999999;
        for (int j = 0; j < 10; j++) {
            if (tracks[j] != null && tracks[j].loopStart / 20 < i) {
                i = tracks[j].loopStart / 20;
            }
        }
        // The loop range limits the cut only when it is nonempty, and it is shifted only then.
        if (start < end && start / 20 < i) {
            i = start / 20;
        }
        if (i != 9999999 && i != 0) {
            for (int k = 0; k < 10; k++) {
                if (tracks[k] != null) {
                    tracks[k].loopStart -= i * 20;
                }
            }
            if (start < end) {
                start -= i * 20;
                end -= i * 20;
            }
            return i;
        }
        return 0;
    }

    final SoundSample toSample() {
        byte[] data = mixSamples();
        // Millisecond loop points become sample offsets, for example start 100 gives 2205.
        return new SoundSample(22050, data, 22050 * start / 1000, 22050 * end / 1000);
    }

    static final SoundEffect loadEffect(ComponentContext loader, int id, int index) {
        byte[] bs = loader.getFile(index, id, 127);
        if (bs == null) {
            return null;
        }
        return new SoundEffect(new ByteBuffer(bs));
    }

    private SoundEffect(ByteBuffer stream) {
        tracks = new SoundTone[10];
        for (int i = 0; i < 10; i++) {
            // A nonzero byte marks a present track; stepping back lets the track decoder read that
            // byte itself.
            if (stream.readUnsignedByte(10260) != 0) {
                stream.position--;
                tracks[i] = new SoundTone();
                tracks[i].decode(stream);
            }
        }
        start = stream.readUnsignedShort(true);
        end = stream.readUnsignedShort(true);
    }

    private SoundEffect() {
        tracks = new SoundTone[10];
    }
}
