abstract class AbstractTask extends Node {

	int offset;

	/**
	 * Resets this task.
	 */
	abstract void reset();

	/**
	 * Reads from the supplied stream buffer.
	 *
	 * @param stream the stream buffer to read from
	 * @return the value read
	 */
	abstract int readFrom(AudioMixer stream);

	public AbstractTask() {
	}
}
