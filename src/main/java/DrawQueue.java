/**
 * Draws the split private chat over the game view.
 */
final class DrawQueue {

	/**
	 * With split private chat on (SceneLoader.loadedRegions), draws the newest private messages over the
	 * bottom left of the game view, at most five rows, 13 px apart going upward from y 329 (one
	 * row higher while the system update countdown takes the bottom row). Received messages (types 3 and 7)
	 * read "From name: text", sent ones (6) "To name: text", and notices (5) the text alone;
	 * each is drawn black and again one pixel higher in cyan. Received messages follow the private
	 * chat mode (TileRenderer.selectedRow: 0 on, 1 friends only, 2 off) except type 7, which
	 * always shows; types 5 and 6 show unless the mode is off. These are the rows
	 * ItemDefinition.tickStatics builds the menu options for. The flag argument is not used.
	 */
	static final void flush(boolean flag) {
		if (SceneLoader.loadedRegions == 0) {
			return;
		}
		FontRenderer font = Fonts.regular;
		int row = 0;
		if (SceneTile.updateTimer != 0) {
			row = 1;
		}
		// Index 0 holds the newest line, so the newest messages take the lowest rows and older
		// ones stack upward.
		for (int index = 0; index < 100; index++) {
			Sprite2 text = Flags.messages[index];
			if (text == null) {
				continue;
			}
			int type = Huffman.levelFlags[index];
			Sprite2 name = InterfaceScreen.optionTexts[index];
			// Staff names carry a crown tag, which is not drawn here.
			if (name != null && (name.startsWith(100, Session.textCrown) || name.startsWith(100, PacketBuffer.hoverText))) {
				name = name.suffix(true, 5);
			}
			// Row 0 draws at y 329 and row 4 at y 277. A type matches at most one branch, so each
			// message uses at most one row.
			int y = 329 - 13 * row;
			if ((type == 3 || type == 7) && (type == 7 || TileRenderer.selectedRow == 0
					|| TileRenderer.selectedRow == 1 && GameText.matchesAny((byte) 4, name))) {
				int x = 4;
				font.drawString(Messages.fromLabel, x, y, 0);
				font.drawString(Messages.fromLabel, x, y - 1, 65535);
				x += font.measureWidth(ProtocolException.fromText);
				Sprite2 line = TileShading.concatBuffers(-92, new Sprite2[] { name, ProtocolException.colonText, text });
				font.drawString(line, x, y, 0);
				font.drawString(line, x, y - 1, 65535);
				// The scan ends once the row count reaches five. While the update countdown is on,
				// row starts at 1, so only four messages fit.
				if (++row >= 5) {
					return;
				}
			}
			if (type == 5 && TileRenderer.selectedRow < 2) {
				font.drawString(text, 4, y, 0);
				font.drawString(text, 4, y - 1, 65535);
				if (++row >= 5) {
					return;
				}
			}
			if (type == 6 && TileRenderer.selectedRow < 2) {
				Sprite2 line = TileShading.concatBuffers(-92, new Sprite2[] { IsaacRandom.toText, name, ProtocolException.colonText, text });
				font.drawString(line, 4, y, 0);
				font.drawString(line, 4, y - 1, 65535);
				if (++row >= 5) {
					return;
				}
			}
		}
	}
}
