/**
 * Statics of the logged-in account.
 */
final class Account {

	/** Staff rights from the login reply: 0 player, 1 moderator, 2 administrator. */
	static int rights;

	/** Account name sent with error reports (GameScreen.reportError); null until known. */
	static String username;
}
