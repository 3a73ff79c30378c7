final class SidePanel {

	/** Menu opcode of the "Cancel" entry, the first entry of every menu. */
	static final int CANCEL = 1006;

	/**
	 * Builds the menu of what is under the mouse (UnderlayDefinition.stateCode, Frame.mouseY) while no
	 * menu is open: "Cancel" first, then the entries of the split private chat lines, of the
	 * game view (the "Walk here" entry and the picked locs, NPCs, players and ground items) when
	 * no interface is open there, of the chat lines when no dialogue is open in the chat area, and
	 * of the interfaces under the mouse (MenuActions.addInterfaceMenus).
	 * Last, the entries of opcodes below 1000 are moved above those of 1000 and more (examine,
	 * cancel and the low-priority entries), so they are listed first. The check is not used.
	 */
	static final void draw(byte check) {
		UiAssets.optionCount = 0;
		// Added at optionCount 0, so Cancel sits at index 0 before sorting.
		MusicDevice.addMenuEntry(0, 4, 0, CANCEL, 0, NpcDefinition.cancelText);
		ItemDefinition.tickStatics(6);
		int mouseX = UnderlayDefinition.stateCode;
		int mouseY = Frame.mouseY;
		// Bounds are exclusive. Game view entries are added only while clickState is -1.
		if (mouseX > 4 && mouseY > 4 && mouseX < 516 && mouseY < 338 && InterfaceScreen.clickState == -1) {
			IsaacRandom.renderObjects((byte) 20);
		}
		if (mouseX > 17 && mouseY > 357 && mouseX < 496 && mouseY < 453 && Huffman.chatInterface == -1 && mouseY < 434
				&& mouseX < 426) {
			// Passes the position relative to the chat area's corner, y first: mouse (100, 400)
			// gives (43, 83).
			DataBlock.buildChatMenu(mouseY - 357, mouseX - 17, 1);
		}
		MenuActions.addInterfaceMenus();
		boolean sorted = false;
		// Repeats passes until one makes no swap. Order within each group is kept.
		while (!sorted) {
			sorted = true;
			for (int i = 0; i < UiAssets.optionCount - 1; i++) {
				// The test is strictly above 1000, so an entry of exactly 1000 never moves past a
				// lower one.
				if (MusicDevice.menuOpcodes[i] < 1000 && MusicDevice.menuOpcodes[i + 1] > 1000) {
					swap(i, i + 1);
					sorted = false;
				}
			}
		}
	}

	/** Exchanges two entries of the menu. */
	private static final void swap(int a, int b) {
		Sprite2 text = MusicDevice.menuTexts[a];
		MusicDevice.menuTexts[a] = MusicDevice.menuTexts[b];
		MusicDevice.menuTexts[b] = text;
		int value = MusicDevice.menuOpcodes[a];
		MusicDevice.menuOpcodes[a] = MusicDevice.menuOpcodes[b];
		MusicDevice.menuOpcodes[b] = value;
		value = MusicDevice.menuIds[a];
		MusicDevice.menuIds[a] = MusicDevice.menuIds[b];
		MusicDevice.menuIds[b] = value;
		value = MusicDevice.menuArgsA[a];
		MusicDevice.menuArgsA[a] = MusicDevice.menuArgsA[b];
		MusicDevice.menuArgsA[b] = value;
		value = MusicDevice.menuArgsB[a];
		MusicDevice.menuArgsB[a] = MusicDevice.menuArgsB[b];
		MusicDevice.menuArgsB[b] = value;
	}
}
