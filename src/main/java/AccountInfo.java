/**
 * Static-only holder; the flag starts false, as Java defaults booleans.
 */
final class AccountInfo {

	/** Makes the welcome screen show the member-credit days even when more than 2 are left. */
	static boolean flagged;
}
