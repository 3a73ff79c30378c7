/**
 * Static holder for sound state used by the sound tick.
 */
final class AudioState {

	/**
	 * Fade of the music after a sound effect took its place, lowered by 20 each sound tick; the
	 * current track starts again when it reaches 0.
	 */
	static int musicFade;

	/** Cache index 4, the sound effects. */
	static ComponentContext soundArchive;
}
