/**
 * Holds shared scrollbar sprites; the array is null until it is assigned.
 */
final class UiSprites {

	/** Up and down arrows of a scrollbar. */
	static Sprite[] scrollbarArrows;
}
