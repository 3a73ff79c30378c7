/**
 * Holds the game cycle counter.
 */
final class GameClock {

	/** Client cycles since login: projectiles and spot animations are timed against it. */
	static int cycle;
}
