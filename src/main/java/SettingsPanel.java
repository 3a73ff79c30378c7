/**
 * Holds only a static field, which starts at 0.
 */
final class SettingsPanel {

	/** Status of the welcome screen countdown text (content type 664): 0, 1 or 2. */
	static int status;
}
