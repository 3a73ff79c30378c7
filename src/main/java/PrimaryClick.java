/**
 * handled starts false, the Java default for an unset boolean field.
 */
final class PrimaryClick {

	/** Set when a scrollbar took a primary (left) click this cycle (SceneTile.handleScrollbar). */
	static boolean handled;
}
