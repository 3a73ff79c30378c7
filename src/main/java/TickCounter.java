final class TickCounter {

	/** Cycles since the last frame; drawWidgets scales drag scrolling by it. */
	static int ticks;
}
