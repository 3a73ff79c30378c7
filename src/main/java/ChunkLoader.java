final class ChunkLoader {

	/**
	 * Loads the terrain of one 8 x 8 chunk of a dynamic region (LockHolder.drawScene): the chunk
	 * that starts at (sourceX, sourceY) within its map square, on sourcePlane, is copied from the
	 * map square's terrain file data to the tiles (x, y) .. (x + 7, y + 7) of plane, turned by
	 * rotation quarter turns. The other tiles of the file are read past. The collision maps lose
	 * their "block floor decoration" flag (0x1000000) in the chunk first, as SceneLoader
	 * .applyTileShadows does for a whole map square. The check is not used.
	 */
	static final void loadTerrainChunk(int x, int sourceY, int rotation, byte[] data, int sourceX, int check,
			SceneCollisionMap[] collisionMaps, int plane, int y, int sourcePlane) {
		for (int dx = 0; dx < 8; dx++) {
			for (int dy = 0; dy < 8; dy++) {
				// Border tiles 0 and 103 keep the flag; only tiles 1..102 are changed.
				if (x + dx > 0 && x + dx < 103 && y + dy > 0 && y + dy < 103) {
					// -16777217 is ~0x1000000, so only that one flag is cleared.
					collisionMaps[plane].flags[x + dx][y + dy] = InterfaceComponent.bitwiseAnd(collisionMaps[plane].flags[x + dx][y + dy], -16777217);
				}
			}
		}
		ByteBuffer buffer = new ByteBuffer(data);
		// The file holds the tiles in plane, x, y order, so every tile has to be read to reach the
		// chunk's; tiles outside 0..103 are only skipped by decodeTile.
		for (int level = 0; level < 4; level++) {
			for (int tileX = 0; tileX < 64; tileX++) {
				for (int tileY = 0; tileY < 64; tileY++) {
					// tileX & 7 and tileY & 7 give the offset within the chunk only when sourceX
					// and sourceY are multiples of 8.
					if (level == sourcePlane && tileX >= sourceX && tileX < sourceX + 8 && tileY >= sourceY
							&& tileY < sourceY + 8) {
						CachedFile.decodeTile(rotation, 0, 0, (byte) -127, buffer,
								x + rotateX(tileX & 7, tileY & 7, rotation),
								y + rotateY(tileX & 7, tileY & 7, rotation), plane);
					} else {
						CachedFile.decodeTile(0, 0, 0, (byte) -127, buffer, -1, -1, 0);
					}
				}
			}
		}
	}

	/** X of the tile (x, y) of an 8 x 8 chunk after rotation quarter turns clockwise. */
	private static int rotateX(int x, int y, int rotation) {
		// The mask makes 4 act like 0 and -1 like 3. Example for rotation 1: (0, 3) maps to (3,
		// 7).
		rotation &= 3;
		if (rotation == 0) {
			return x;
		}
		if (rotation == 1) {
			return y;
		}
		if (rotation == 2) {
			return 7 - x;
		}
		return 7 - y;
	}

	/** Y of the tile (x, y) of an 8 x 8 chunk after rotation quarter turns clockwise. */
	private static int rotateY(int x, int y, int rotation) {
		rotation &= 3;
		if (rotation == 0) {
			return y;
		}
		if (rotation == 1) {
			return 7 - x;
		}
		if (rotation == 2) {
			return 7 - y;
		}
		return x;
	}
}
