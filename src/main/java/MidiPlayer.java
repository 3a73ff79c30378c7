/**
 * The music device of Session.table: ClipMixer's volume handling over the javax.sound.midi
 * sequencer and synthesizer of MusicDevice, to which it sends its own messages.
 */
final class MidiPlayer extends ClipMixer {

	/**
	 * Passes the message and timestamp unchanged to sendShortMessage.
	 */
	final void sendMessage(int status, int data1, int data2, long timestamp) {
		sendShortMessage(status, data1, data2, timestamp);
	}
}
