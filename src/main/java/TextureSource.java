/**
 * The textures the rasterizer draws with (Rasterizer.textureSource): whether texels are built
 * at the low-detail size, whether a texture is opaque, its texels and its average colour. The
 * check arguments do nothing.
 */
interface TextureSource {

	boolean isLowDetail(byte check, int id);

	boolean isOpaque(byte check, int id);

	int[] getTexels(int id, int check);

	int getAverageColor(byte check, int id);

}
