/**
 * Base of every sound source a mixer renderer can play (SoundSample is the only one). usage
 * counts the samples produced from this source during the current mixing pass: the mixer clears
 * it at the start of each pass and adds what each renderer of the source wrote, so a source that
 * already produced more than its share is mixed later.
 */
abstract class AudioNode extends Node {

	int usage;

	/**
	 * Starts with usage 0, the value the mixer resets it to each pass.
	 */
	AudioNode() {
	}
}
