/*
 * Sound output that forwards each PacedSoundOutput hook to one static AudioLine built by the
 * HostLink factory in the constructor. A later instance therefore replaces the line that every
 * earlier instance uses, until releaseInstance clears it.
 */
import java.awt.Component;

final class HostSoundOutput extends PacedSoundOutput {
	private static AudioLine audioPlayer;

	final void writeSample(int i) throws Exception {
		audioPlayer.setRange(104, i);
	}

	final void pump() {
		audioPlayer.fill(PacedSoundOutput.tempBuffer);
	}

	final void flush() {
		audioPlayer.setActive(true);
	}

	final int readSample() {
		return audioPlayer.getStatus((byte) 101);
	}

	HostSoundOutput(HostLink factory, Component component) throws Exception {
		super(22050);
		audioPlayer = factory.createSource(122);
		audioPlayer.attach((byte) -101, component);
		attach(factory, 16384);
	}

	public static void releaseInstance() {
		audioPlayer = null;
	}
}
