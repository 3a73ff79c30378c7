/**
 * A wall decoration of the scene: a loc of kind 4 to 8 hanging on a wall of its tile
 * (SceneTile.sceneNode). The original class also holds shared statics, among them the map
 * loader's placeLocation, which puts one loc of the map's object file into the scene and the
 * collision map.
 */
final class WallDecoration {

	/** Height (world y) of the decoration's base. */
	int z;

	/** World x of the tile centre, in 1/128 tile units. */
	int x;

	/** World y of the tile centre, in 1/128 tile units. */
	int y;

	/**
	 * Wall-side mask the decoration sits on (1, 2, 4, 8 for the four sides, 16 to 128 for the
	 * corners), or 256, 512, 768 for the diagonal kinds 6, 7 and 8.
	 */
	int type;

	/** Model yaw of the decoration (0 to 2047), or the raw rotation for kinds 6, 7 and 8. */
	int rotation;

	/** Offset from the tile centre along x, scaled by the wall's decoration displacement. */
	int offsetX;

	/** Offset from the tile centre along y, scaled by the wall's decoration displacement. */
	int offsetY;

	/** What is drawn: a Model or an animated loc. */
	BaseWidget renderable;

	/** Packed x, y, loc id and kind bits, see TileRenderer.addTileObjects. */
	int uid;

	/** Packed kind (bits 0-5) and rotation (bits 6-7), plus 256 for locs with a minimap icon. */
	int config;

	/** Epoch time of the last timer tick (InterfaceController.tickTimer). */
	static long lastTickTime;

	/** Percentage shown by the loading progress bar (0 to 100, 3 pixels per unit). */
	static int maxDepth;

	/** Base-37 name hashes of the friends list, parallel to its other arrays. */
	static long[] nameHashes = new long[200];

	/** Label of the login button in the title screen login box. */
	static Sprite2 loginText = Assets.fromText("Login", true);

	/** Text of a raised chatbox prompt ("click here to continue" style); null when none. */
	static Sprite2 promptText;

	/** Title screen image, released with the other title screen images. */
	static IndexedSprite image;

	/** Collision map that takes the flags of locs placed without one. */
	private static SceneCollisionMap unusedCollision;

	WallDecoration() {
	}

	/**
	 * Decodes the sprite group file (groupId, fileId) of the archive and builds one Sprite per
	 * frame of it. Returns null when the file is not available.
	 */
	static final Sprite[] loadComponents(byte guard, ComponentContext context, int fileId, int groupId) {
		if (!VisibilityMap.loadArchive((byte) 114, fileId, context, groupId)) {
			return null;
		}
		// decodeTables has filled the shared tables: count, the x and y offsets, widths, heights,
		// the full frame size, the palette and the palette index bytes of every frame.
		int count = SpriteIndex.viewCount;
		Sprite[] sprites = new Sprite[count];
		for (int index = 0; index < count; index++) {
			Sprite sprite = new Sprite();
			sprite.originalWidth = LinkedCache.spriteWidth;
			sprite.originalHeight = TextureProvider.soundCount;
			sprite.offsetX = SpriteOffsets.cacheSizes[index];
			sprite.offsetY = Font2.offsets[index];
			sprite.width = SceneCollisionMap.heightCache[index];
			sprite.height = HeightTable.heights[index];
			byte[] indices = SpritePixels.dataBlocks[index];
			// Pixels cover only the trimmed width * height. The offsets place that inside
			// originalWidth x originalHeight.
			int size = sprite.width * sprite.height;
			sprite.pixels = new int[size];
			for (int pos = 0; pos < size; pos++) {
				// Index 0 is transparent and maps to palette entry 0, which is 0.
				sprite.pixels[pos] = InterfaceController.bufferCache[indices[pos] & 0xff];
			}
			sprites[index] = sprite;
		}
		// Runs only once every frame has been copied out of the shared tables.
		GameWindow.clearReferences(-119);
		return sprites;
	}

	/**
	 * Places one loc read from a map object file: tiles hidden in low memory mode are skipped,
	 * the loc's model goes into the scene and its footprint into the collision map (through
	 * TileRenderer.addTileObjects), and walls and large objects also mark the shadow map
	 * (WidgetCache.mapData) and the occluder flags (LandscapeLoader.tileHeights) that
	 * DataBlock.buildScene turns into shading and occluder boxes.
	 *
	 * @param x         tile x (1 to 102)
	 * @param y         tile y (1 to 102)
	 * @param guard     check value; both loaders pass 39
	 * @param scene     the scene to add to
	 * @param rotation  quarter turns 0 to 3
	 * @param type      loc kind 0 to 22
	 * @param id        loc id
	 * @param plane     map level of the loc
	 * @param collision collision map of the loc's level, or null when the loc is below level 0
	 */
	static final void placeLocation(int x, int y, byte guard, Scene scene, int rotation, int type, int id, int plane, SceneCollisionMap collision) {
		// In low memory mode (BaseWidget.hidden) only the tiles of the current plane are built,
		// unless the tile is under a bridge.
		if (BaseWidget.hidden && (Map.tileFlags[0][x][y] & 2) == 0) {
			// A tile with bit 0x10 on the loc's own level is skipped outright.
			if ((Map.tileFlags[plane][x][y] & 0x10) != 0) {
				return;
			}
			if (GameText.adjustLevel(y, plane, x, (byte) 114) != Scene.plane) {
				return;
			}
		}
		// defaultLevel keeps the lowest level that received a loc.
		if (plane < PlayerEntity.defaultLevel) {
			PlayerEntity.defaultLevel = plane;
		}
		// Loaded before the kind-22 test, which needs frameCount.
		LocDefinition loc = EntityRegistry.getDefinition(id, 0);
		// Low memory skips ground decorations that cannot be interacted with.
		if (type == 22 && BaseWidget.hidden && loc.frameCount != 1) {
			return;
		}
		// A loc whose collision level is below 0 blocks nothing: its flags go to a scratch map
		// that nothing reads.
		if (collision == null) {
			if (unusedCollision == null) {
				unusedCollision = new SceneCollisionMap(104, 104);
			}
			collision = unusedCollision;
		}
		// collision is never null here.
		TileRenderer.addTileObjects(type, collision, scene, -23867, rotation, x, y, plane, id, plane);

		byte[][][] shadows = WidgetCache.mapData;
		int[][][] occluderFlags = LandscapeLoader.tileHeights;
		if (type == 10 || type == 11) {
			if (!loc.isVisible || shadows == null || shadows[plane] == null) {
				return;
			}
			// x takes bits 0-6, y bits 7-13 and the id bits from 14 up. For example, x 5, y 3 and
			// id 1 give 0x40004185. getSceneObject finds the object by this uid, so the packing
			// must match the one it was stored with.
			int uid = x + (y << 7) + (id << 14) + 0x40000000;
			if (loc.frameCount == 0) {
				uid += Integer.MIN_VALUE;
			}
			BaseWidget renderable = scene.getSceneObject(plane, x, y, uid);
			if (renderable == null) {
				return;
			}
			Model model = renderable instanceof Model ? (Model) renderable : renderable.getDelegate(true);
			if (model == null) {
				return;
			}
			// Odd quarter turns swap the footprint's axes.
			int sizeX = loc.renderMode;
			int sizeY = loc.priority;
			if (rotation == 1 || rotation == 3) {
				sizeX = loc.priority;
				sizeY = loc.renderMode;
			}
			// Large objects darken the ground under them by a quarter of their bounding radius,
			// at most 30.
			int shade = model.radius / 4;
			if (shade > 30) {
				shade = 30;
			}
			// The bounds are inclusive, so a 1x1 object shades 2x2 tiles. Shade is only ever
			// raised here, never lowered.
			for (int dx = 0; dx <= sizeX; dx++) {
				for (int dy = 0; dy <= sizeY; dy++) {
					int tileX = x + dx;
					int tileY = y + dy;
					if (tileX < shadows[plane].length && tileY < shadows[plane][tileX].length
							&& shade > shadows[plane][tileX][tileY]) {
						shadows[plane][tileX][tileY] = (byte) shade;
					}
				}
			}
			return;
		}
		// Roof kinds 12, 14 to 17 above the ground level occlude like floors.
		if (type >= 12 && type <= 17 && type != 13 && plane > 0) {
			if (occluderFlags != null) {
				occluderFlags[plane][x][y] |= 2340;
			}
			return;
		}
		if (type == 0) {
			// A straight wall shades the two tiles along its side. 585 flags an x-aligned wall
			// and 1170 a y-aligned one, on every level above.
			if (rotation == 0) {
				markShadow(shadows, loc, plane, x, y, 50);
				markShadow(shadows, loc, plane, x, y + 1, 50);
				markOccluder(occluderFlags, loc, plane, x, y, 585);
			} else if (rotation == 1) {
				markShadow(shadows, loc, plane, x, y + 1, 50);
				markShadow(shadows, loc, plane, x + 1, y + 1, 50);
				markOccluder(occluderFlags, loc, plane, x, y + 1, 1170);
			} else if (rotation == 2) {
				markShadow(shadows, loc, plane, x + 1, y, 50);
				markShadow(shadows, loc, plane, x + 1, y + 1, 50);
				markOccluder(occluderFlags, loc, plane, x + 1, y, 585);
			} else if (rotation == 3) {
				markShadow(shadows, loc, plane, x, y, 50);
				markShadow(shadows, loc, plane, x + 1, y, 50);
				markOccluder(occluderFlags, loc, plane, x, y, 1170);
			}
			if (loc.ambient != 16) {
				scene.setWallDecorationOffset(plane, x, y, loc.ambient);
			}
			return;
		}
		if (type == 1 || type == 3) {
			// Corner pieces shade only the corner tile they stand on.
			if (rotation == 0) {
				markShadow(shadows, loc, plane, x, y + 1, 50);
			} else if (rotation == 1) {
				markShadow(shadows, loc, plane, x + 1, y + 1, 50);
			} else if (rotation == 2) {
				markShadow(shadows, loc, plane, x + 1, y, 50);
			} else if (rotation == 3) {
				markShadow(shadows, loc, plane, x, y, 50);
			}
			return;
		}
		// Kinds 4 to 9, 13 and 18 to 22, and roof kinds on level 0, end after the scene add.
		if (type == 2) {
			// An L-shaped wall occludes along both of its sides.
			if (rotation == 0) {
				markOccluder(occluderFlags, loc, plane, x, y, 585);
				markOccluder(occluderFlags, loc, plane, x, y + 1, 1170);
			} else if (rotation == 1) {
				markOccluder(occluderFlags, loc, plane, x, y + 1, 1170);
				markOccluder(occluderFlags, loc, plane, x + 1, y, 585);
			} else if (rotation == 2) {
				markOccluder(occluderFlags, loc, plane, x + 1, y, 585);
				markOccluder(occluderFlags, loc, plane, x, y, 1170);
			} else if (rotation == 3) {
				markOccluder(occluderFlags, loc, plane, x, y, 1170);
				markOccluder(occluderFlags, loc, plane, x, y, 585);
			}
			if (loc.ambient != 16) {
				scene.setWallDecorationOffset(plane, x, y, loc.ambient);
			}
		}
	}

	/**
	 * Sets the shadow of a tile for a wall loc that casts shadows.
	 */
	private static void markShadow(byte[][][] shadows, LocDefinition loc, int plane, int x, int y, int shade) {
		// Unlike the large-object loop, this overwrites the tile's shade even when it was higher.
		if (loc.isVisible && shadows != null && shadows[plane] != null && x < shadows[plane].length
				&& y < shadows[plane][x].length) {
			shadows[plane][x][y] = (byte) shade;
		}
	}

	/**
	 * Adds occluder flags to a tile for a wall loc that occludes.
	 */
	private static void markOccluder(int[][][] flags, LocDefinition loc, int plane, int x, int y, int mask) {
		// Occluders depend on hasRenderable, while shadows depend on isVisible.
		if (loc.hasRenderable && flags != null) {
			flags[plane][x][y] |= mask;
		}
	}
}
