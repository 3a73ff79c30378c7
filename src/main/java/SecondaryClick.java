/**
 * handleScrollbar sets the flag for actions 2 and 3 but never clears it.
 */
final class SecondaryClick {

	/** Set when a scrollbar took a secondary click this cycle (SceneTile.handleScrollbar). */
	static boolean handled;
}
