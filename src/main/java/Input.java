/**
 * Starts or stops a music track.
 */
final class Input {

	/**
	 * Plays the MIDI track data as track id, repeating it when loop is set; null data stops the
	 * track that is playing (SessionHandler.onFrame stops the music this way). The volume and
	 * check arguments are not used.
	 */
	static final void a(int id, byte[] data, int volume, int check, boolean loop) {
		// The same call encodeBlock makes for a track with no delay.
		ClipMixer.sendStream(id, loop, data, 16);
	}
}
