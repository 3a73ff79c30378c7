/**
 * Builds the vertices and triangles of one shaped ground tile from a shape number, a rotation and
 * per-corner heights and colours. faceTable[shape] lists the vertex ids, either corners and edge
 * midpoints of a 128-unit square or inner points. Each id is rotated, turned into x, height and z,
 * and given two colour values. faceTemplates[shape] then forms triangles from those vertices,
 * choosing for each triangle the first or second colour set and whether the texture applies. The
 * shared static tables must still be present, meaning reset has not been called, before any tile
 * is built.
 */
final class ShapedTile {
	int rotation;
	int shape;
	int tint;
	int heightLevel;
	/**
	 * Set to false in the constructor unless all four corner heights are equal.
	 */
	boolean flat = true;
	/**
	 * Indexed by vertex: vertexX holds the x position, vertexZ the interpolated height and vertexY
	 * the z position in the tile plane.
	 */
	int[] vertexZ;
	int[] vertexX;
	int[] vertexY;
	/**
	 * Indexed by face: textureIndex, textureB and faceIndexA hold the three vertex indices, and
	 * colorB, colorIndexB and colorDs hold the colour taken for each of those vertices.
	 */
	int[] textureB;
	int[] faceIndexA;
	int[] colorB;
	int[] colorIndexB;
	int[] colorDs;
	static int[] scratchC = new int[6];
	/**
	 * Null when the texture argument is -1; otherwise -1 for faces of colour source 0 and the
	 * texture id for faces of source 1.
	 */
	int[] textureFlags;
	static int[] scratchB = new int[6];
	static int[] scratchD = new int[6];
	static int[] scratchA = new int[6];
	static int[] scratchE = new int[6];
	int[] textureIndex;
	// Per shape: groups of four (colour source, vertex index, vertex index, vertex index).
	private static int[][] faceTemplates = new int[][] {
			{0, 1, 2, 3, 0, 0, 1, 3},
			{1, 1, 2, 3, 1, 0, 1, 3},
			{0, 1, 2, 3, 1, 0, 1, 3},
			{0, 0, 1, 2, 0, 0, 2, 4, 1, 0, 4, 3},
			{0, 0, 1, 4, 0, 0, 4, 3, 1, 1, 2, 4},
			{0, 0, 4, 3, 1, 0, 1, 2, 1, 0, 2, 4},
			{0, 1, 2, 4, 1, 0, 1, 4, 1, 0, 4, 3},
			{0, 4, 1, 2, 0, 4, 2, 5, 1, 0, 4, 5, 1, 0, 5, 3},
			{0, 4, 1, 2, 0, 4, 2, 3, 0, 4, 3, 5, 1, 0, 4, 5},
			{0, 0, 4, 5, 1, 4, 1, 2, 1, 4, 2, 3, 1, 4, 3, 5},
			{0, 0, 1, 5, 0, 1, 4, 5, 0, 1, 2, 4, 1, 0, 5, 3, 1, 5, 4, 3, 1, 4, 2, 3},
			{1, 0, 1, 5, 1, 1, 4, 5, 1, 1, 2, 4, 0, 0, 5, 3, 0, 5, 4, 3, 0, 4, 2, 3},
			{1, 0, 5, 4, 1, 0, 1, 5, 0, 0, 4, 3, 0, 4, 5, 3, 0, 5, 2, 3, 0, 1, 2, 5}};
	/**
	 * Vertex ids per shape; every row starts with the corners 1, 3, 5, 7, so vertex indices 0 to 3
	 * are always those corners, followed by up to two extra points.
	 */
	private static int[][] faceTable = new int[][] {
			{1, 3, 5, 7}, {1, 3, 5, 7}, {1, 3, 5, 7}, {1, 3, 5, 7, 6}, {1, 3, 5, 7, 6}, {1, 3, 5, 7, 6}, {1, 3, 5, 7, 6},
			{1, 3, 5, 7, 2, 6}, {1, 3, 5, 7, 2, 8}, {1, 3, 5, 7, 2, 8}, {1, 3, 5, 7, 11, 12}, {1, 3, 5, 7, 11, 12},
			{1, 3, 5, 7, 13, 14}};

	/**
	 * Afterwards no ShapedTile can be built, because the constructor reads faceTable and
	 * faceTemplates.
	 */
	public static void reset() {
		scratchC = null;
		scratchA = null;
		scratchB = null;
		scratchE = null;
		scratchD = null;
		faceTable = null;
		faceTemplates = null;
	}

	/**
	 * The parameters h1 to h4 are the heights at corner ids 1, 3, 5 and 7. ac, bd, f and g are the
	 * first colour set and u, v, w and x the second, both in the same corner order, and y and z
	 * are stored as tint and heightLevel. shape must index both tables (0 to 12).
	 */
	ShapedTile(int shape, int rotation, int texture, int xCoord, int yCoord, int h1, int h2, int h3, int h4, int ac,
			int bd, int f, int g, int u, int v, int w, int x, int y, int z) {
		if (h1 != h2 || h1 != h3 || h1 != h4) {
			this.flat = false;
		}

		this.shape = shape;
		this.rotation = rotation;
		this.tint = y;
		this.heightLevel = z;
		// One tile spans 128 units, so tile coordinate 3 starts at 384.
		int faceSize = 128;
		int halfSize = faceSize / 2;
		int quarterSize = faceSize / 4;
		int threeQuarterSize = faceSize * 3 / 4;
		int[] pairs = faceTable[shape];
		int vcount = pairs.length;
		this.vertexX = new int[vcount];
		this.vertexZ = new int[vcount];
		this.vertexY = new int[vcount];
		int[] vertexAc = new int[vcount];
		int[] vertexU = new int[vcount];
		int vx = xCoord * faceSize;
		int vz = yCoord * faceSize;

		int p;
		for (p = 0; p < vcount; ++p) {
			int vi = pairs[p];
			// Even ids up to 8 are edge midpoints and move two steps per quarter turn: id 2 with
			// rotation 1 gives ((2 - 1 - 1 - 1) & 7) + 1 = 8. Odd ids are corners and are never
			// remapped.
			if ((vi & 1) == 0 && vi <= 8) {
				vi = (vi - rotation - rotation - 1 & 7) + 1;
			}

			int i;
			int x2;
			int y2;
			int z2;
			int color2;
			if (vi > 8 && vi <= 12) {
				// Inner midpoints 9 to 12 rotate within their group of four: id 11 with rotation 1
				// gives ((11 - 9 - 1) & 3) + 9 = 10. Ids 13 to 16 do the same below.
				vi = (vi - 9 - rotation & 3) + 9;
			}

			if (vi > 12 && vi <= 16) {
				vi = (vi - 13 - rotation & 3) + 13;
			}

			// Ids 1 to 8 run around the square edge from (0,0) through (128,0) and (128,128) to
			// (0,128). Ids 9 to 12 lie halfway toward the centre, and 13 to 16 sit at the quarter
			// points near each corner.
			if (vi == 1) {
				x2 = vx;
				z2 = vz;
				i = h1;
				y2 = ac;
				color2 = u;
			} else if (vi == 2) {
				x2 = vx + halfSize;
				z2 = vz;
				// Midpoint values average their two corners, rounding down by the shift: heights
				// 100 and 131 give 115.
				i = h1 + h2 >> 1;
				y2 = ac + bd >> 1;
				color2 = u + v >> 1;
			} else if (vi == 3) {
				x2 = vx + faceSize;
				z2 = vz;
				i = h2;
				y2 = bd;
				color2 = v;
			} else if (vi == 4) {
				x2 = vx + faceSize;
				z2 = vz + halfSize;
				i = h2 + h3 >> 1;
				y2 = bd + f >> 1;
				color2 = v + w >> 1;
			} else if (vi == 5) {
				x2 = vx + faceSize;
				z2 = vz + faceSize;
				i = h3;
				y2 = f;
				color2 = w;
			} else if (vi == 6) {
				x2 = vx + halfSize;
				z2 = vz + faceSize;
				i = h3 + h4 >> 1;
				y2 = f + g >> 1;
				color2 = w + x >> 1;
			} else if (vi == 7) {
				x2 = vx;
				z2 = vz + faceSize;
				i = h4;
				y2 = g;
				color2 = x;
			} else if (vi == 8) {
				x2 = vx;
				z2 = vz + halfSize;
				i = h4 + h1 >> 1;
				y2 = g + ac >> 1;
				color2 = x + u >> 1;
			} else if (vi == 9) {
				x2 = vx + halfSize;
				z2 = vz + quarterSize;
				i = h1 + h2 >> 1;
				y2 = ac + bd >> 1;
				color2 = u + v >> 1;
			} else if (vi == 10) {
				x2 = vx + threeQuarterSize;
				z2 = vz + halfSize;
				i = h2 + h3 >> 1;
				y2 = bd + f >> 1;
				color2 = v + w >> 1;
			} else if (vi == 11) {
				x2 = vx + halfSize;
				z2 = vz + threeQuarterSize;
				i = h3 + h4 >> 1;
				y2 = f + g >> 1;
				color2 = w + x >> 1;
			} else if (vi == 12) {
				x2 = vx + quarterSize;
				z2 = vz + halfSize;
				i = h4 + h1 >> 1;
				y2 = g + ac >> 1;
				color2 = x + u >> 1;
			} else if (vi == 13) {
				x2 = vx + quarterSize;
				z2 = vz + quarterSize;
				i = h1;
				y2 = ac;
				color2 = u;
			} else if (vi == 14) {
				x2 = vx + threeQuarterSize;
				z2 = vz + quarterSize;
				i = h2;
				y2 = bd;
				color2 = v;
			} else if (vi == 15) {
				x2 = vx + threeQuarterSize;
				z2 = vz + threeQuarterSize;
				i = h3;
				y2 = f;
				color2 = w;
			} else {
				x2 = vx + quarterSize;
				z2 = vz + threeQuarterSize;
				i = h4;
				y2 = g;
				color2 = x;
			}

			this.vertexX[p] = x2;
			this.vertexZ[p] = i;
			this.vertexY[p] = z2;
			vertexAc[p] = y2;
			vertexU[p] = color2;
		}

		// Each four-entry group in faceTemplates becomes one triangle.
		pairs = faceTemplates[shape];
		vcount = pairs.length / 4;
		this.textureIndex = new int[vcount];
		this.textureB = new int[vcount];
		this.faceIndexA = new int[vcount];
		this.colorB = new int[vcount];
		this.colorIndexB = new int[vcount];
		this.colorDs = new int[vcount];
		if (texture != -1) {
			this.textureFlags = new int[vcount];
		}

		p = 0;

		for (int face = 0; face < vcount; ++face) {
			int type = pairs[p];
			int indexA = pairs[p + 1];
			int indexB = pairs[p + 2];
			int indexC = pairs[p + 3];
			p += 4;
			// Indices 0 to 3 are the corners and turn with the tile: index 0 with rotation 1
			// becomes (0 - 1) & 3 = 3. Higher indices point at extra vertices already rotated
			// above.
			if (indexA < 4) {
				indexA = indexA - rotation & 3;
			}

			if (indexB < 4) {
				indexB = indexB - rotation & 3;
			}

			if (indexC < 4) {
				indexC = indexC - rotation & 3;
			}

			this.textureIndex[face] = indexA;
			this.textureB[face] = indexB;
			this.faceIndexA[face] = indexC;
			// Colour source 0 takes the first colour set and is left untextured; source 1 takes
			// the second set and carries the texture.
			if (type == 0) {
				this.colorB[face] = vertexAc[indexA];
				this.colorIndexB[face] = vertexAc[indexB];
				this.colorDs[face] = vertexAc[indexC];
				if (this.textureFlags != null) {
					this.textureFlags[face] = -1;
				}
			} else {
				this.colorB[face] = vertexU[indexA];
				this.colorIndexB[face] = vertexU[indexB];
				this.colorDs[face] = vertexU[indexC];
				if (this.textureFlags != null) {
					this.textureFlags[face] = texture;
				}
			}
		}

		int min = h1;
		if (h2 < h1) {
			min = h2;
		}

		if (h3 < min) {
			min = h3;
		}

		if (h4 < min) {
			min = h4;
		}

		int max = h1;
		if (h2 > max) {
			max = h2;
		}

		if (h3 > max) {
			max = h3;
		}

		if (h4 > max) {
			max = h4;
		}

		int minIdx = min / 14;
		int maxIdx = max / 14;
	}
}
