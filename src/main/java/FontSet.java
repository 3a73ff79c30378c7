/**
 * Holds the font of the chat box.
 */
final class FontSet {

	/** Font of the chat lines and the search list in the chat box (p12_full). */
	static FontRenderer smallFont;
}
