/**
 * Static holder for one shared lock object, created at class load.
 */
final class Monitors {

	/** Guards the key ring filled by KeyHandler and drained by BaseWidget.advanceQueue. */
	static Object lock = new Object();
}
