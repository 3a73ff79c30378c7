/**
 * Holds shared interface colours as 0xRRGGBB ints, set at class load.
 */
final class UiColors {

	/** Colour of a scrollbar track. */
	static int scrollbarTrack = 0x23201b;
}
