/**
 * Texts and flags of the welcome screen.
 */
final class AccountInfo {

	/** Set when the account is flagged, so the member-credit texts are shown whatever is left. */
	static boolean flagged;

	/** Start of the "last logged in" line; the elapsed time and the address follow it. */
	static Sprite2 headerText = Assets.fromText("You last logged in ", true);
}
