/**
 * Defaults to false, so no warning shows before a sound error.
 */
final class SoundWarning {

	/** Set after a sound error; cleared once the warning is shown. */
	static boolean pending;
}
