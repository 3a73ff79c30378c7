import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * A MIDI output device for the tests, found by javax.sound.midi through its service file: being
 * neither a synthesizer nor a sequencer, it is the default receiver (MidiSystem.getReceiver)
 * that the client's music device (MusicDevice) sends to. It keeps every message it receives.
 */
public final class RecordingMidiDevice extends MidiDeviceProvider {

	/** Each message received, as its bytes. */
	static final List<byte[]> MESSAGES = new CopyOnWriteArrayList<>();

	/**
	 * MidiDevice.Info has only a protected constructor, so an empty anonymous subclass is what
	 * makes it constructible here.
	 */
	private static final MidiDevice.Info INFO = new MidiDevice.Info("Recording", "tests", "keeps the messages", "1") {
	};

	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] {INFO};
	}

	/**
	 * The info argument is ignored and each call gives a new device, but every device's receivers
	 * add to the same MESSAGES list.
	 */
	public MidiDevice getDevice(MidiDevice.Info info) {
		return new MidiDevice() {
			public MidiDevice.Info getDeviceInfo() {
				return INFO;
			}

			public void open() {
			}

			public void close() {
			}

			// Always open, so a caller that never calls open() can still send; open() and close()
			// change nothing.
			public boolean isOpen() {
				return true;
			}

			public long getMicrosecondPosition() {
				return -1;
			}

			public int getMaxReceivers() {
				// -1 is the MidiDevice value for any number of receivers. No transmitters are
				// offered, so getTransmitter always throws.
				return -1;
			}

			public int getMaxTransmitters() {
				return 0;
			}

			public Receiver getReceiver() {
				return new Receiver() {
					public void send(MidiMessage message, long timeStamp) {
						// The time stamp is dropped: MESSAGES keeps only the order of arrival.
						MESSAGES.add(message.getMessage());
					}

					public void close() {
					}
				};
			}

			public List<Receiver> getReceivers() {
				return List.of();
			}

			public Transmitter getTransmitter() {
				throw new UnsupportedOperationException();
			}

			public List<Transmitter> getTransmitters() {
				return List.of();
			}
		};
	}
}
