final class SecondaryClick {

	/** Set when a scrollbar took a secondary click this cycle (GameScreen.handleScrollbar). */
	static boolean handled;
}
