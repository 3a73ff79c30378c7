final class Keyboard {

	/**
	 * Game key code of each AWT key code (KeyEvent.VK_*), -1 for keys the game does not know.
	 * The codes follow the keyboard rows: F1-F12 1-12, Escape 13, the digit row 16-28, the
	 * rows Q-P 32-43, A-L 48-59 and Z-M 64-74, then Tab 80, Shift 81, Ctrl 82, Space 83,
	 * Enter 84, Backspace 85, Alt 86, the arrows 96-99 (left, right, up, down), Insert 100,
	 * Delete 101, Home 102, End 103, Page Up 104, Page Down 105. Codes with bit 0x80 set (the
	 * number pad) give no key code, only their character. FileCache.initKeyTable sets the
	 * punctuation keys, whose codes depend on the Java vendor and version; VK_NUMBER_SIGN (520)
	 * is the last entry.
	 */
	static int[] keyMap = new int[521];

	/** The key and focus listener the canvas registers (AnimationDefinition.addInputListeners). */
	static KeyHandler handler = new KeyHandler();

	static {
		// The whole table is filled first, so every key not set below maps to -1.
		for (int i = 0; i < keyMap.length; i++) {
			keyMap[i] = -1;
		}
		keyMap[8] = 85;
		keyMap[9] = 80;
		keyMap[10] = 84;
		keyMap[12] = 91;
		keyMap[16] = 81;
		keyMap[17] = 82;
		keyMap[18] = 86;
		keyMap[27] = 13;
		keyMap[32] = 83;
		keyMap[33] = 104;
		keyMap[34] = 105;
		keyMap[35] = 103;
		keyMap[36] = 102;
		keyMap[37] = 96;
		// VK_UP (38) and VK_RIGHT (39) cross over to keep the left, right, up, down order of 96 to
		// 99.
		keyMap[38] = 98;
		keyMap[39] = 97;
		keyMap[40] = 99;
		// '0' sits after '9' on the digit row
		keyMap[48] = 25;
		for (int digit = 1; digit <= 9; digit++) {
			// VK_1 to VK_9 are 49 to 57 and map to 16 to 24, so '0' at 25 ends the row.
			keyMap[48 + digit] = 15 + digit;
		}
		// 'A' to 'Z' by their place on the keyboard
		int[] letters = {48, 68, 66, 50, 34, 51, 52, 53, 39, 54, 55, 56, 70, 69, 40, 41, 32, 35, 49, 36, 38, 67, 33, 65, 37, 64};
		for (int letter = 0; letter < 26; letter++) {
			// VK_A is 65. For example, 'Q' (81) is letters[16] = 32, the start of the Q-P row.
			keyMap[65 + letter] = letters[letter];
		}
		// number pad 0-9, then * + - . /
		int[] numberPad = {228, 231, 227, 233, 224, 219, 225, 230, 226, 232};
		for (int digit = 0; digit < 10; digit++) {
			// VK_NUMPAD0 is 96.
			keyMap[96 + digit] = numberPad[digit];
		}
		// Of the number pad operators, only '.' (229) carries bit 0x80. The keys * + - / keep key
		// codes 87 to 90.
		keyMap[106] = 89;
		keyMap[107] = 87;
		keyMap[109] = 88;
		keyMap[110] = 229;
		keyMap[111] = 90;
		for (int function = 1; function <= 12; function++) {
			// VK_F1 is 112, so F1 to F12 map to 1 to 12.
			keyMap[111 + function] = function;
		}
		// VK_DELETE is 127 and VK_INSERT is 155.
		keyMap[127] = 101;
		keyMap[155] = 100;
	}
}
