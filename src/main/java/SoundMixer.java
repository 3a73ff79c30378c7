/**
 * Runnable audio contract: mixInto takes an int buffer and a length, with setters for volume,
 * speed, pan and tone and a per-channel level query.
 */
public interface SoundMixer extends Runnable {
	public void setVolume(int volume);

	public void mixInto(int[] buffer, int length);

	public void setSpeed(int speed);

	public void setPan(byte pan);

	public void setTone(byte tone);

	public int getLevel(int channel);
}
