/**
 * Holds the number of players in the local player list.
 */
final class Entities {

	/** Players drawn by GameWindow; beyond 200 (50 in low memory) distant ones lose detail. */
	static int count;
}
