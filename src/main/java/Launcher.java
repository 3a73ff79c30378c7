final class Launcher {

	/**
	 * The client's link to the host (set at start); GameScreen.reportError opens its error report
	 * URL through it.
	 */
	static SourceFactory instance;
}
