final class StatusInfo {

	/** Day the recovery questions were last set, shown by the welcome screen (content type 663). */
	static int recentTick;
}
