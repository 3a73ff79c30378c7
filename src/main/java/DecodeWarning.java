/**
 * Holds the flag that shows DecodeText.warning for one frame.
 */
final class DecodeWarning {

	/** Set after a decoding error; cleared when DecodeText.warning has been shown. */
	static boolean pending;
}
