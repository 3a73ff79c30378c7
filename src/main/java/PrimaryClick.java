final class PrimaryClick {

	/** Set when a scrollbar took a primary (left) click this cycle (GameScreen.handleScrollbar). */
	static boolean handled;
}
