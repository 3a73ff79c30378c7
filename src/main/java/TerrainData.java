final class TerrainData {

	/**
	 * Packs a colour into the 16-bit HSL form of the rasterizer: hue / 4 in bits 10..15,
	 * saturation / 32 in bits 7..9 and lightness / 2 in bits 0..6, all from 0..255. The lighter
	 * the colour, the more its saturation is halved (above 179, 192, 217 and 243). The check is
	 * not used.
	 */
	static final int packHsl(int hue, int saturation, int check, int lightness) {
		if (lightness > 179) {
			saturation /= 2;
		}
		if (lightness > 192) {
			saturation /= 2;
		}
		if (lightness > 217) {
			saturation /= 2;
		}
		if (lightness > 243) {
			saturation /= 2;
		}
		// Hue 128, saturation 128 and lightness 200 halve the saturation twice to 32, giving (32
		// << 10) + (1 << 7) + 100 = 32996.
		return (hue / 4 << 10) + (saturation / 32 << 7) + lightness / 2;
	}
}
