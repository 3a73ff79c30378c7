import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Copies AWT key events into shared static state, as MouseHandler does for the mouse. The AWT
 * key code is turned into the game's key code through Keyboard.keyMap. InterfaceScreen.flags
 * holds the keys that are down (the camera keys read it). Every press also goes into the
 * 128-entry key ring that BaseWidget.advanceQueue drains: Assets.lookupTable holds the key
 * codes, Tables.states the characters (ScreenRenderer.keyTypedChar, -1 for none),
 * Config.queueLength is the write position and Queue.head the read position; a full ring drops
 * the press. The ring is guarded by Monitors.lock. Once Keyboard.handler is dropped, events are
 * ignored.
 */
final class KeyHandler implements KeyListener, FocusListener {

	public final void keyPressed(KeyEvent event) {
		// The same lock guards the ring's reader, so the write position and the entries change
		// together.
		synchronized (Monitors.lock) {
			if (Keyboard.handler == null) {
				return;
			}
			Vertex.idleTicks = 0;
			int code = toKeyCode(event.getKeyCode());
			int character = ScreenRenderer.keyTypedChar(-7, event);
			boolean[] down = InterfaceScreen.flags;
			// Game key codes can exceed the length of the flags array, so the range is checked
			// before writing.
			if (code >= 0 && down != null && code < down.length) {
				down[code] = true;
			}
			// A key with only a character, such as a number pad key, is still queued, with code
			// -1.
			if (code >= 0 || character >= 0) {
				// & 0x7f wraps within the 128 entries. For example, position 127 gives next 0. One
				// entry always stays unused, so equal positions mean an empty ring.
				int next = Config.queueLength + 1 & 0x7f;
				if (next != Queue.head && Assets.lookupTable != null) {
					// The entry is written at the old position and only then published by moving
					// queueLength.
					Assets.lookupTable[Config.queueLength] = code;
					Tables.states[Config.queueLength] = character;
					Config.queueLength = next;
				}
			}
			// Keep Ctrl and Alt combinations, Backspace (85) and F10 (10) away from the browser
			// and the window's menu bar.
			if ((event.getModifiers() & (InputEvent.CTRL_MASK | InputEvent.ALT_MASK)) != 0 || code == 85 || code == 10) {
				// Only the event is consumed; the key has already been recorded and queued above.
				event.consume();
			}
		}
	}

	public final void keyReleased(KeyEvent event) {
		synchronized (Monitors.lock) {
			if (Keyboard.handler == null) {
				return;
			}
			Vertex.idleTicks = 0;
			int code = toKeyCode(event.getKeyCode());
			boolean[] down = InterfaceScreen.flags;
			if (code >= 0 && down != null && code < down.length) {
				down[code] = false;
			}
		}
	}

	/**
	 * The character was already queued with its key press, so typed events are only consumed.
	 */
	public final void keyTyped(KeyEvent event) {
		event.consume();
	}

	public final void focusGained(FocusEvent event) {
		// Nothing to restore: keys pressed from now on arrive as events again.
	}

	/**
	 * Keys released while the focus is elsewhere never report their release, so every key
	 * counts as up once the focus is lost.
	 */
	public final void focusLost(FocusEvent event) {
		synchronized (Monitors.lock) {
			boolean[] down = InterfaceScreen.flags;
			if (Keyboard.handler == null || down == null) {
				return;
			}
			// Clears every flag, whatever key codes the map produced.
			for (int code = 0; code < down.length; code++) {
				down[code] = false;
			}
		}
	}

	/**
	 * The game key code of an AWT key code, -1 when the game has none for it (number pad keys
	 * carry bit 0x80 and only give their character).
	 */
	private static int toKeyCode(int awtCode) {
		int[] map = Keyboard.keyMap;
		// AWT codes outside the map, including the vendor-specific ones past 520, give -1.
		if (map == null || awtCode < 0 || awtCode >= map.length) {
			return -1;
		}
		int code = map[awtCode];
		// The number pad entries (219 to 233) all carry bit 0x80.
		if ((code & 0x80) != 0) {
			return -1;
		}
		return code;
	}
}
