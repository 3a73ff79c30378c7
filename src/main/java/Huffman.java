import java.awt.Graphics;

/**
 * The Huffman code that chat text is packed with. It is built from the "huffman" file of the
 * cache, which holds one code length in bits per byte value (0 for a byte that never occurs).
 * Codes are assigned canonically in byte order, so the lengths alone fix every code. The check
 * arguments do nothing.
 */
final class Huffman {

	/**
	 * The code of each byte value, left-aligned in the int.
	 */
	private int[] codes;
	/**
	 * The code length in bits of each byte value.
	 */
	private byte[] lengths;
	/**
	 * The decoding tree as an array. Walking from entry 0, a 0 bit moves to the next entry and
	 * a 1 bit jumps to the entry stored here. A negative entry ~b is a leaf for byte b.
	 */
	private int[] tree;

	/**
	 * The dialogue shown in place of the chat line; -1 when there is none, and only then can the
	 * chat line be typed into.
	 */
	static int activeIndex = -1;
	/**
	 * The interface open in the chatbox, or -1 when the chatbox shows the messages.
	 */
	static int chatInterface = -1;
	/**
	 * The command that turns the frame-rate display on.
	 */
	static Sprite2 fpsText = Assets.fromText("::fpson", true);
	/**
	 * Counts the game messages added for message codes.
	 */
	static int gameMessageCount;
	/**
	 * Highlight drawn behind the second and third tabs when one of them is selected.
	 */
	static Sprite highlightSprite;
	/**
	 * Game images released by WidgetCache.clearStatics.
	 */
	static IndexedSprite image;
	static IndexedSprite overlayImage;
	/**
	 * The type of each of the 100 chat lines.
	 */
	static int[] levelFlags = new int[100];
	/**
	 * 1 while a spell is selected for casting on something.
	 */
	static int unusedA;
	/**
	 * The fixed pieces of the game frame, made from the back* images when the game images are
	 * loaded: backleft1, backleft2, backright1, backright2, backtop1, backvmid1, backvmid2,
	 * backvmid3, backhmid2. drawOverlays puts them at FRAME_X/FRAME_Y.
	 */
	static SpriteCanvas[] frameSurfaces = new SpriteCanvas[9];
	private static final int[] FRAME_X = { 0, 0, 722, 743, 0, 516, 516, 496, 0 };
	private static final int[] FRAME_Y = { 4, 357, 4, 205, 0, 4, 205, 357, 338 };
	/**
	 * The map function icons (the "mapfunction" sprites), indexed by a loc's map function id.
	 */
	static Sprite[] mapFunctionIcons;

	/**
	 * Builds the code from lengths, one code length per byte value.
	 */
	Huffman(byte[] lengths) {
		int count = lengths.length;
		this.codes = new int[count];
		this.lengths = lengths;
		// next[n] is the next free code of length n, left-aligned.
		int[] next = new int[33];
		this.tree = new int[8];
		int treeSize = 0;
		for (int value = 0; value < count; value++) {
			int length = lengths[value];
			if (length == 0) {
				continue;
			}
			// lastBit is the lowest bit of a code of this length, left-aligned: a length of 3
			// gives 1 << 29.
			int lastBit = 1 << 32 - length;
			int code = next[length];
			this.codes[value] = code;
			int following;
			// A code ending in 1 is the last at its length under its prefix, so the next free code
			// comes from the next shorter length.
			if ((code & lastBit) != 0) {
				following = next[length - 1];
			} else {
				following = code | lastBit;
				// Shorter lengths that shared this prefix move on past it.
				for (int shorter = length - 1; shorter >= 1; shorter--) {
					int free = next[shorter];
					if (free != code) {
						break;
					}
					int bit = 1 << 32 - shorter;
					if ((free & bit) != 0) {
						next[shorter] = next[shorter - 1];
						break;
					}
					next[shorter] = free | bit;
				}
			}
			next[length] = following;
			// Longer lengths whose next free code began with this code move on, so no later code
			// has a used code as its prefix.
			for (int longer = length + 1; longer <= 32; longer++) {
				if (next[longer] == code) {
					next[longer] = following;
				}
			}
			// Adds the path of this code to the tree and puts the leaf at its end.
			int node = 0;
			for (int bit = 0; bit < length; bit++) {
				if ((code & Integer.MIN_VALUE >>> bit) != 0) {
					if (this.tree[node] == 0) {
						// A 1 branch taken for the first time points to treeSize, the first unused
						// entry.
						this.tree[node] = treeSize;
					}
					node = this.tree[node];
				} else {
					// The child reached by a 0 bit is always the next entry.
					node++;
				}
				if (node >= this.tree.length) {
					// The tree doubles when a path runs past its end.
					int[] grown = new int[this.tree.length * 2];
					System.arraycopy(this.tree, 0, grown, 0, this.tree.length);
					this.tree = grown;
				}
			}
			this.tree[node] = ~value;
			if (node >= treeSize) {
				treeSize = node + 1;
			}
		}
	}

	/**
	 * Unpacks length bytes into dst from dstOffset on, reading packed bits from src at
	 * srcOffset. Returns the number of packed bytes used.
	 */
	final int readBytes(int srcOffset, int dstOffset, byte[] dst, byte[] src, boolean check, int length) {
		if (length == 0) {
			return 0;
		}
		int end = dstOffset + length;
		int node = 0;
		int pos = srcOffset;
		unpack: for (;; pos++) {
			// The byte is signed, but only single bits are tested, so the sign does not matter.
			int packed = src[pos];
			for (int bit = 7; bit >= 0; bit--) {
				if ((packed >> bit & 1) != 0) {
					node = this.tree[node];
				} else {
					node++;
				}
				int leaf = this.tree[node];
				if (leaf < 0) {
					dst[dstOffset++] = (byte) ~leaf;
					if (dstOffset >= end) {
						break unpack;
					}
					// After a leaf the walk starts again at the root for the next symbol.
					node = 0;
				}
			}
		}
		// pos is the byte in which the last symbol ended, so it is counted too.
		return pos + 1 - srcOffset;
	}

	/**
	 * Packs length bytes of src from srcOffset on into dst at dstOffset. Returns the number of
	 * packed bytes written; the last one is padded with zero bits. A byte without a code throws.
	 */
	final int writeBytes(int srcOffset, int dstOffset, byte[] dst, byte[] src, boolean check, int length) {
		int bitPos = dstOffset << 3;
		for (int i = srcOffset; i < srcOffset + length; i++) {
			int value = src[i] & 0xff;
			int code = this.codes[value];
			int bits = this.lengths[value];
			if (bits == 0) {
				throw new RuntimeException("" + value);
			}
			for (int bit = 0; bit < bits; bit++) {
				int index = bitPos >> 3;
				// Each output byte is cleared when first touched, so stale bits never merge in and
				// the padding is zero.
				if ((bitPos & 7) == 0) {
					dst[index] = 0;
				}
				if ((code & Integer.MIN_VALUE >>> bit) != 0) {
					dst[index] |= 1 << 7 - (bitPos & 7);
				}
				bitPos++;
			}
		}
		// Rounds bits up to whole bytes: 13 bits from offset 0 are 2 bytes.
		return (bitPos + 7 >> 3) - dstOffset;
	}

	/**
	 * Redraws the fixed frame around the game view, chatbox and sidebar.
	 */
	static final void drawOverlays(Graphics graphics, byte check) {
		for (int i = 0; i < frameSurfaces.length; i++) {
			if (frameSurfaces[i] != null) {
				frameSurfaces[i].paintGraphics(graphics, true, FRAME_X[i], FRAME_Y[i]);
			}
		}
	}

	/**
	 * Redraws the minimap image for plane: the tile colours, then the walls and map scene icons,
	 * and collects the map function icons that drawMinimap shows. A tile is drawn from plane
	 * unless its flags hide it (0x18), and a bridge tile above it (flag 8) is drawn too.
	 */
	static final void renderTiles(int check, int plane) {
		int[] pixels = Canvas2.mapImage.pixels;
		int size = pixels.length;
		for (int i = 0; i < size; i++) {
			pixels[i] = 0;
		}
		// The image is 512 pixels wide with 4 pixels per tile, rows flipped so that north is up,
		// and a 48-pixel margin, as in PlayerEntity.paintTile.
		for (int y = 1; y < 103; y++) {
			int offset = 24628 + (103 - y) * 512 * 4;
			for (int x = 1; x < 103; x++) {
				if ((Map.lightShading[plane][x][y] & 0x18) == 0) {
					InterfaceController.scene.drawMinimapTile(pixels, offset, 512, plane, x, y);
				}
				if (plane < 3 && (Map.lightShading[plane + 1][x][y] & 8) != 0) {
					InterfaceController.scene.drawMinimapTile(pixels, offset, 512, plane + 1, x, y);
				}
				offset += 4;
			}
		}
		// Walls are near white and doors near red, each jittered a little per redraw.
		int wallColour = (238 + (int) (Math.random() * 20.0D) - 10 << 16) + (238 + (int) (Math.random() * 20.0D) - 10 << 8)
				+ (238 + (int) (Math.random() * 20.0D) - 10);
		int doorColour = 238 + (int) (Math.random() * 20.0D) - 10 << 16;
		// The map scene icons are drawn as sprites, so the raster points at the image meanwhile.
		int[] savedPixels = Canvas2.pixels;
		int savedWidth = Canvas2.width;
		int savedHeight = Canvas2.height;
		// The map scene icons are drawn through Canvas2, so its buffer is swapped here and
		// restored afterwards.
		Canvas2.setPixelBuffer(pixels, Canvas2.mapImage.width, Canvas2.mapImage.height);
		for (int y = 1; y < 103; y++) {
			for (int x = 1; x < 103; x++) {
				if ((Map.lightShading[plane][x][y] & 0x18) == 0) {
					PlayerEntity.paintTile(y, wallColour, -68, doorColour, x, plane);
				}
				if (plane < 3 && (Map.lightShading[plane + 1][x][y] & 8) != 0) {
					PlayerEntity.paintTile(y, wallColour, -68, doorColour, x, plane + 1);
				}
			}
		}
		Canvas2.setPixelBuffer(savedPixels, savedWidth, savedHeight);
		// The icon list is rebuilt from index 0 on each redraw.
		LandscapeLoader.callCount = 0;
		for (int x = 0; x < 104; x++) {
			for (int y = 0; y < 104; y++) {
				int decor = InterfaceController.scene.getGroundDecorationId(plane, x, y);
				if (decor == 0) {
					continue;
				}
				// Bits 14 to 28 of the decoration key select the definition.
				int function = EntityRegistry.getDefinition(0x7fff & decor >> 14, 0).turnTo;
				if (function < 0 || mapFunctionIcons == null || function >= mapFunctionIcons.length) {
					continue;
				}
				Session.mapFunctionSprites[LandscapeLoader.callCount] = mapFunctionIcons[function];
				Font2.mapFunctionX[LandscapeLoader.callCount] = x;
				SceneRenderer.mapFunctionY[LandscapeLoader.callCount] = y;
				LandscapeLoader.callCount++;
			}
		}
	}
}
