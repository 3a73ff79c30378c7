/**
 * One texture of the TextureProvider: its definition and, once loaded, its texels.
 * The definition holds the average colour (HSL, used for untextured drawing and the minimap), an
 * opaque flag, 1 to 4 sprite ids, the blend op and colour transform of each sprite, and an
 * animation direction and speed. The loaded texels hold the texture four times, each a shade
 * darker (1, 7/8, 3/4, 5/8), because the rasterizer picks a copy by light level. The animation
 * direction and speed are read but not used by this client.
 */
final class TextureHolder extends Node {

	int			averageColor;
	boolean		opaque;
	int[]		spriteIds;
	int[]		blendOps;
	int[]		blendParams;
	int[]		colorTransforms;
	int			animationDirection;
	int			animationSpeed;
	int[]		pixels;

	/**
	 * Reads one definition: average colour (u16), opaque (u8 == 1), sprite count (u8, 1 to 4),
	 * the sprite ids (u16), count - 1 blend ops and count - 1 blend parameters (u8), count colour
	 * transforms (int), then the animation direction and speed (u8).
	 */
	TextureHolder(ByteBuffer buffer) {
		averageColor = buffer.readUnsignedShort(true);
		opaque = buffer.readUnsignedByte(10260) == 1;
		int count = buffer.readUnsignedByte(10260);
		// A count outside 1 to 4 throws. TextureProvider's constructor does not catch it, so it
		// ends the provider's construction.
		if (count < 1 || count > 4)
			throw new RuntimeException();
		spriteIds = new int[count];
		for (int index = 0; index < count; index++)
			spriteIds[index] = buffer.readUnsignedShort(true);
		if (count > 1) {
			// With one sprite, blendOps and blendParams stay null. load reads blendOps only for
			// sprites after the first.
			blendOps = new int[count - 1];
			for (int index = 0; index < count - 1; index++)
				blendOps[index] = buffer.readUnsignedByte(10260);
			blendParams = new int[count - 1];
			for (int index = 0; index < count - 1; index++)
				blendParams[index] = buffer.readUnsignedByte(10260);
		}
		colorTransforms = new int[count];
		for (int index = 0; index < count; index++)
			colorTransforms[index] = buffer.readInt(true);
		animationDirection = buffer.readUnsignedByte(10260);
		animationSpeed = buffer.readUnsignedByte(10260);
		pixels = null;
	}

	/**
	 * Builds the texels at size x size from the sprites, with each palette colour raised to the
	 * brightness. False, with nothing built, while a sprite is still being fetched. A sprite that
	 * is not size wide is scaled by 2 either way. Sprites are drawn in order with blend op 0
	 * (replace); a sprite with any other op is skipped.
	 */
	final boolean load(double brightness, int size, ComponentContext sprites) {
		IndexedSprite[] loaded = new IndexedSprite[spriteIds.length];
		for (int index = 0; index < spriteIds.length; index++) {
			loaded[index] = NpcDefinition.loadRc(2, sprites, 0, spriteIds[index]);
			// Every sprite must be ready before any texel is written. A later call loads them all
			// again.
			if (loaded[index] == null)
				return false;
		}
		int area = size * size;
		// Four shade copies of size x size: 4 x 128 x 128 = 65536 ints at full size.
		int[] texels = new int[area * 4];
		for (int index = 0; index < loaded.length; index++) {
			IndexedSprite sprite = loaded[index];
			sprite.resize();
			byte[] indices = sprite.pixels;
			// The decoder's palette is shared, so it is recoloured in a copy.
			int[] palette = new int[sprite.palette.length];
			System.arraycopy(sprite.palette, 0, palette, 0, palette.length);
			int transform = colorTransforms[index];
			if ((transform & 0xff000000) == 0x3000000) {
				// Tints the grey entries (equal channels) with the transform's colour.
				int redBlue = transform & 0xff00ff;
				int green = transform >> 8 & 0xff;
				for (int entry = 0; entry < palette.length; entry++) {
					int colour = palette[entry];
					// Grey means all channels are equal: 0x404040 gives 0x4040 both ways. A grey
					// of 128 with transform 0x03FF80FF becomes 0x7F407F, each channel times the
					// grey over 256.
					if (colour >> 8 == (colour & 0xffff)) {
						colour &= 0xff;
						palette[entry] = redBlue * colour >> 8 & 0xff00ff | green * colour & 0xff00;
					}
				}
			}
			for (int entry = 0; entry < palette.length; entry++)
				palette[entry] = Rasterizer.applyGamma(palette[entry], brightness);
			int op = index == 0 ? 0 : blendOps[index - 1];
			if (op != 0)
				continue;
			if (sprite.width == size) {
				for (int texel = 0; texel < area; texel++)
					texels[texel] = palette[indices[texel] & 0xff];
			} else if (sprite.width == 64 && size == 128) {
				int texel = 0;
				for (int y = 0; y < size; y++) {
					for (int x = 0; x < size; x++)
						texels[texel++] = palette[indices[(x >> 1) + (y >> 1 << 6)] & 0xff];
				}
			} else if (sprite.width == 128 && size == 64) {
				int texel = 0;
				for (int y = 0; y < size; y++) {
					for (int x = 0; x < size; x++)
						texels[texel++] = palette[indices[(x << 1) + (y << 1 << 7)] & 0xff];
				}
			} else
				throw new RuntimeException();
		}
		// The mask keeps each channel's low 3 bits clear, so the rasterizer's shift by up to 3
		// (texel >>> shift) does not carry one channel into the next.
		for (int texel = 0; texel < area; texel++) {
			int colour = texels[texel] & 0xf8f8ff;
			texels[texel] = colour;
			// 0x808080 gives the copies 0x808080, 0x707070, 0x606060 and 0x505050.
			texels[texel + area] = colour - (colour >>> 3) & 0xf8f8ff;
			texels[texel + area + area] = colour - (colour >>> 2) & 0xf8f8ff;
			texels[texel + area + area + area] = colour - (colour >>> 2) - (colour >>> 3) & 0xf8f8ff;
		}
		// pixels is set only after all four copies are written, so a build that throws leaves it
		// null.
		pixels = texels;
		return true;
	}

	/**
	 * Drops the texels; they are rebuilt on the next use.
	 */
	final void reset() {
		pixels = null;
	}
}
