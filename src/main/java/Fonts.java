import java.awt.Font;

/**
 * Holds the fonts of the loading bar, the loading box, the debug overlay and the split private
 * chat.
 */
final class Fonts {

	/** AWT font of the loading bar text. */
	static Font font;

	/** Font of the "Loading - please wait." box and the status bar. */
	static FontRenderer main;

	/** Font of the split private chat. */
	static FontRenderer regular;

	/** Font of the debug overlay (fps, memory, warnings). */
	static FontRenderer small;
}
