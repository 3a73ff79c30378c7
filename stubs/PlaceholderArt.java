import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Stand-in for the game's art in its cache: blank placeholder images built in code. Index 10
 * holds the title image and the chat text's Huffman table; index 8 the sprite sheets the client
 * loads by name, its four fonts (one-colour glyph boxes) and the sprites that interfaces and
 * textures use by id; index 7 one texture. Every image is one colour, with nothing drawn.
 */
final class PlaceholderArt {

	/** Colour of every placeholder sprite; the fonts' ink is white (black would be background). */
	private static final int COLOUR = 0x4a4034;
	private static final int INK = 0xffffff;
	private static final int CHAT = 0xd8ccb0;
	private static final int COMPASS = 0xc0c0c0;
	/** Buttons are a lighter colour, so they stand out on the boxes they lie on. */
	private static final int BUTTON = 0x6a5a48;

	/** The group ids (index 8) of the button sprite the interfaces show, off and on. */
	static int buttonSprite;
	static int buttonActiveSprite;

	static void build(PlaceholderCache cache) {
		int sprites = 8;
		// WallDecoration.loadComponents swaps the group and file ids of its lookup, so "cross" sits at
		// group 0, file 0, where either order finds it.
		cache.putNamed(sprites, 0, "cross", sheet(8, 16, 16));
		// The title screen (GameLoader.initDisplay): the logo is centred at the top, the box
		// fills the 360 x 200 login surface, a button spans its 150 x 40 click box.
		cache.putNamed(sprites, "logo", sheet(1, 128, 32));
		cache.putNamed(sprites, "titlebox", sheet(1, 360, 200));
		cache.putNamed(sprites, "titlebutton", sheet(1, 147, 40, BUTTON, 1));
		cache.putNamed(sprites, "runes", sheet(12, 32, 32));
		// The game screen frame of the 765 x 503 window (BzipTables.load): the pieces fill the
		// gaps between the game view (512 x 334 at 4,4), the minimap (172 x 156 at 550,4), the
		// tab strips (249 x 45 at 516,160 and 269 x 37 at 496,466), the side panel (190 x 261 at
		// 553,205), the chat area (479 x 96 at 17,357) and the chat settings bar (496 x 50 at
		// 0,453), at Huffman's frame positions; backbase1/2 and backhmid1 are the backgrounds
		// of the lower and upper tab strips and of the settings bar.
		cache.putNamed(sprites, "backleft1", sheet(1, 4, 334));
		cache.putNamed(sprites, "backleft2", sheet(1, 17, 96));
		cache.putNamed(sprites, "backright1", sheet(1, 43, 156));
		cache.putNamed(sprites, "backright2", sheet(1, 22, 261));
		cache.putNamed(sprites, "backtop1", sheet(1, 765, 4));
		cache.putNamed(sprites, "backvmid1", sheet(1, 34, 156));
		cache.putNamed(sprites, "backvmid2", sheet(1, 37, 261));
		cache.putNamed(sprites, "backvmid3", sheet(1, 20, 109));
		cache.putNamed(sprites, "backhmid2", sheet(1, 516, 19));
		cache.putNamed(sprites, "backbase1", sheet(1, 269, 37));
		cache.putNamed(sprites, "backbase2", sheet(1, 249, 45));
		cache.putNamed(sprites, "backhmid1", sheet(1, 496, 50));
		cache.putNamed(sprites, "redstone1", sheet(1, 30, 36));
		cache.putNamed(sprites, "redstone2", sheet(1, 30, 36));
		// 13 tab icons (DiskWorker.drawSideButtons: spriteArray 0 to 12).
		cache.putNamed(sprites, "sideicons", sheet(13, 24, 24));
		// The minimap mask covers the 172 x 156 minimap surface; it is left clear, so the whole
		// map shows.
		cache.putNamed(sprites, "mapback", clearSheet(172, 156));
		cache.putNamed(sprites, "mapscene", sheet(1, 15, 15));
		cache.putNamed(sprites, "mapfunction", sheet(1, 15, 15));
		// Dots for items, NPCs, players, friends and team mates (SceneRenderer.mapDotSprites).
		cache.putNamed(sprites, "mapdots", sheet(5, 4, 4));
		cache.putNamed(sprites, "mapmarker", sheet(2, 15, 15));
		cache.putNamed(sprites, "mapedge", sheet(1, 8, 8));
		cache.putNamed(sprites, "hitmarks", sheet(4, 20, 20));
		cache.putNamed(sprites, "headicons_prayer", sheet(8, 25, 25));
		cache.putNamed(sprites, "mod_icons", sheet(2, 13, 13));
		// The chat area's background, light so that the chat's black text shows (Screen.clearFrame).
		cache.putNamed(sprites, Protocol.CHAT_BACKGROUND, sheet(1, 479, 96, CHAT, 1));
		// The side panel's background, under its interface (LinkedNodeList.resetState).
		cache.putNamed(sprites, "invback", sheet(1, 190, 261));
		// The fonts (WallObject.createEntity), by InterfaceComponent.fontId order.
		cache.putNamed(sprites, Protocol.FONT_P11, font(6, 11));
		cache.putNamed(sprites, "p12_full", font(7, 12));
		cache.putNamed(sprites, Protocol.FONT_B12, font(8, 12));
		cache.putNamed(sprites, "q8_full", font(6, 8));
		chosenSprites(cache);
		buttonSprite = cache.putNamed(sprites, null, sheet(1, 20, 20, BUTTON, 1));
		buttonActiveSprite = cache.putNamed(sprites, null, sheet(1, 20, 20, INK, 1));
		// The texture: definition 0 in group 0 of index 7 (TextureProvider, TextureHolder) and its
		// 128 x 128 image in index 8 by id.
		int textureSprite = cache.putNamed(sprites, null, sheet(1, 128, 128));
		cache.put(Protocol.TEXTURE_INDEX, 0, 0,
				new PlaceholderCache.Bytes().s(0x2a40).b(1, 1).s(textureSprite).i(0).b(0, 0).get());
		cache.putNamed(10, "title.jpg", titleImage());
		// One 8-bit code per byte value (Huffman).
		byte[] lengths = new byte[256];
		java.util.Arrays.fill(lengths, (byte) 8);
		cache.putNamed(10, Protocol.HUFFMAN, lengths);
	}

	/**
	 * The sprites Protocol names (in its section on the start) for holders the code names none for: the
	 * name, the sprite count and size (the minimap arrow is drawn as a 20 x 20 box around its
	 * point (15, 15), so 30 x 30); and the compass, drawn as a 33 x 33 box around the sheet's
	 * point (25, 25), so 50 x 50.
	 */
	private static final Object[][] CHOSEN_SPRITES = { { Protocol.SCROLLBAR, 2, 16, 16 },
			{ Protocol.OVERHEAD_ICONS, 8, 25, 25 }, { Protocol.HINT_ARROWS, 2, 20, 20 }, { Protocol.MULTI_COMBAT, 1, 16, 16 },
			{ Protocol.TAB_CENTRE, 1, 30, 36 }, { Protocol.MINIMAP_ARROW, 1, 30, 30 } };

	private static void chosenSprites(PlaceholderCache cache) {
		// The compass: its north half in a colour of its own, the south half clear (drawn
		// black), so that it shows which way it is turned.
		byte[] compass = new byte[50 * 50];
		java.util.Arrays.fill(compass, 0, 25 * 50, (byte) 1);
		cache.putNamed(8, Protocol.COMPASS, tables(new PlaceholderCache.Bytes().b(0).bytes(compass).rgb(COMPASS).s(50, 50).b(1), 1, 50, 50).get());
		for (Object[] sprite : CHOSEN_SPRITES) {
			cache.putNamed(8, (String) sprite[0], sheet((Integer) sprite[1], (Integer) sprite[2], (Integer) sprite[3]));
		}
	}

	/** A sheet of count filled sprites of one size (Sprite2.decodeTables). */
	static byte[] sheet(int count, int width, int height) {
		return sheet(count, width, height, COLOUR, 1);
	}

	private static byte[] clearSheet(int width, int height) {
		return sheet(1, width, height, COLOUR, 0);
	}

	/**
	 * The sheet layout read from its end: per sprite an order byte 0 and its palette indices row
	 * by row; the palette (entry 0 is clear); the largest size and palette size less one; the
	 * offsets, widths and heights; the count.
	 */
	private static byte[] sheet(int count, int width, int height, int colour, int index) {
		PlaceholderCache.Bytes out = new PlaceholderCache.Bytes();
		byte[] pixels = new byte[width * height];
		java.util.Arrays.fill(pixels, (byte) index);
		for (int sprite = 0; sprite < count; sprite++)
			out.b(0).bytes(pixels);
		return tables(out.rgb(colour).s(width, height).b(1), count, width, height).get();
	}

	private static PlaceholderCache.Bytes tables(PlaceholderCache.Bytes out, int count, int width, int height) {
		for (int sprite = 0; sprite < 2 * count; sprite++)
			out.s(0);
		for (int sprite = 0; sprite < count; sprite++)
			out.s(width);
		for (int sprite = 0; sprite < count; sprite++)
			out.s(height);
		return out.s(count);
	}

	/**
	 * A font: 256 glyph boxes of one size in the ink colour (FontRenderer), the width being the
	 * advance; the space is a clear box, so words stand apart.
	 */
	private static byte[] font(int width, int height) {
		PlaceholderCache.Bytes out = new PlaceholderCache.Bytes();
		byte[] ink = new byte[width * height];
		java.util.Arrays.fill(ink, (byte) 1);
		for (int glyph = 0; glyph < 256; glyph++)
			out.b(0).bytes(glyph == ' ' ? new byte[width * height] : ink);
		return tables(out.rgb(INK).s(width, height).b(1), 256, width, height).get();
	}

	/**
	 * The title image, one colour: 383 x 503, since initDisplay draws it from x 0 and again
	 * mirrored from x 382 over the 765 x 503 title screen.
	 */
	private static byte[] titleImage() {
		BufferedImage image = new BufferedImage(383, 503, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new java.awt.Color(0x202020));
		graphics.fillRect(0, 0, 383, 503);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
