/**
 * The full-screen interface (game state 35).
 */
final class AccountState {

	/** Id of the open full-screen interface, -1 for none; while set the map load ends in state 35. */
	static int status = -1;
}
