final class Account {

	/** Account name sent with error reports (GameScreen.reportError); null until known. */
	static String username;
}
