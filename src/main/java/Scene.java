/**
 * The scene graph: for every plane and tile of the 104 x 104 map area the ground paint, walls,
 * wall decorations, ground decorations, objects and ground items, plus the per-frame entities,
 * and the drawing of the visible tiles from a camera.
 *
 * The per-tile record is SceneTile. Its fields are used as follows: startX is the plane the tile
 * is drawn on (one lower under a bridge) and spawnX the plane it was made for, type and level are
 * the tile x and y, mapLevel the physical level (setTileLevel), frameBuffer the plain ground paint
 * (PlainTile), pathFinder the shaped paint (ShapedTile), camera the wall (WallObject), sceneNode
 * the wall decoration (WallDecoration), chat the ground decoration (InterfaceScreen), settings the
 * ground items (LandscapeLoader), models/focusIndex the objects and their count, slotOrder the
 * spread flags of each object on the tile, selectedIndex their union, parentScreen the tile drawn
 * under a bridge, state the cycle the tile was last drawn in.
 *
 * Element records and their fields:
 * <ul>
 * <li>PlainTile (plain paint): originX, offsetY, id, height are the sw, se, ne, nw colours, width the
 * texture (-1 none), offsetX the minimap colour, visible the flat flag.</li>
 * <li>WallObject (wall): menuIndex height, cycleCount/selectedSlot world x/y, scrollOffset and
 * pendingOps the side masks of the two parts, currentPanel/nextPanel their renderables, loadState
 * the uid and pendingCount the config.</li>
 * <li>InterfaceScreen (ground decoration): offsetY height, slotIndex/flagBits world x/y, mouseState
 * the renderable, scrollSpeed the uid and ownerId the config.</li>
 * <li>LandscapeLoader (ground items): yIndex height, baseX/tIndex world x/y, pointA/pointB/pointC
 * the top three stacks, vIndex the uid and qIndex the height of the highest object under them.</li>
 * <li>SceneObject (object or entity): frameIndex plane, colorTone height, posX/posY world x/y,
 * textureRef the renderable, animSpeed the yaw, sizeX..texWidth the tile x range, sizeY..texHeight
 * the tile y range, ticks the cycle it was last drawn in, pixelCount the uid and flags the
 * config.</li>
 * </ul>
 * Uids pack x (bits 0-6), y (7-13), id (14-28) and the kind (29-30: 2 object, 3 ground item); a
 * negative uid marks a loc without actions. Configs pack the loc kind (bits 0-5) and rotation
 * (6-7).
 */
final class Scene {

	/** The plane the player is on; in low memory mode only this plane is built. */
	static int plane;

	/** Redraw request flag of the side panels (set by PlainTile.setRedrawFlags). */
	static boolean pending;

	/** Seconds shown by the countdown status text of the welcome screen. */
	static int waitSeconds;

	/** Welcome screen texts. */
	static Sprite2 expiredOnText = Assets.fromText("Expired on: ", true);
	static Sprite2 shortSuffix = Assets.fromText(" days left", true);
	static Sprite2 longPrefix = Assets.fromText("You have ", true);

	/** Number of tiles drawn on each side of the camera tile. */
	private static final int DRAW_DISTANCE = 25;

	/** Colour value of a paint corner that is not drawn. */
	private static final int HIDDEN_COLOUR = 12345678;

	/** Occluder boxes per top plane; each is {type, minX, maxX, minZ, maxZ, minY, maxY}. */
	private static int[][][] occluders = new int[4][500][];
	private static int[] occluderCounts = new int[4];

	/**
	 * Occluders facing the current camera; each is {direction, minX, maxX, minZ, maxZ, minY,
	 * maxY, slope1, slope2, slope3, slope4}.
	 */
	private static int[][] activeOccluders = new int[500][];
	private static int activeOccluderCount;

	/** Draw state of the current frame. */
	private static int drawCycle;
	private static int cameraX;
	private static int cameraY;
	private static int cameraZ;
	private static int cameraTileX;
	private static int cameraTileY;
	private static int sinPitch;
	private static int cosPitch;
	private static int sinYaw;
	private static int cosYaw;
	private static int drawTopPlane;

	/** Offsets of the outer and inner faces of a diagonal wall, per rotation. */
	private static final int[] DIAGONAL_OUTER_X = {53, -53, -53, 53};
	private static final int[] DIAGONAL_OUTER_Z = {-53, -53, 53, 53};
	private static final int[] DIAGONAL_INNER_X = {-45, 45, 45, -45};
	private static final int[] DIAGONAL_INNER_Z = {45, 45, -45, -45};

	/** Scratch arrays of the shaped tile vertices. */
	private static int[] screenX = new int[6];
	private static int[] screenY = new int[6];
	private static int[] viewX = new int[6];
	private static int[] viewY = new int[6];
	private static int[] viewZ = new int[6];

	final int planeCount;
	final int width;
	final int length;
	final int[][][] heights;
	final SceneTile[][][] tiles;

	/** Lowest plane that is drawn; set once the region is built. */
	int minPlane;

	/** Entities added for the current frame; removed by clearEntities. */
	/** The point of the view whose ground tile the next draw finds (clickTile); -1 for none. */
	private static int clickX = -1;
	private static int clickY;
	/** The ground tile found under that point, -1 until one is found. */
	static int clickedTileX = -1;
	static int clickedTileY = -1;

	private final SceneObject[] entities = new SceneObject[5000];
	private int entityCount;

	/**
	 * @param planeCount number of planes (4)
	 * @param width      tiles along x (104)
	 * @param length     tiles along y (104)
	 * @param heights    corner heights [plane][x][y], at least (width + 1) by (length + 1)
	 */
	Scene(int planeCount, int width, int length, int[][][] heights) {
		this.planeCount = planeCount;
		this.width = width;
		this.length = length;
		this.heights = heights;
		this.tiles = new SceneTile[planeCount][width][length];
	}

	/**
	 * Empties every tile, the occluders and the frame entities, before a new region is built.
	 */
	final void clear() {
		for (int z = 0; z < planeCount; z++) {
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < length; y++) {
					tiles[z][x][y] = null;
				}
			}
		}
		// The occluder tables are static and shared by every Scene, so clearing one scene empties
		// them for all scenes.
		for (int z = 0; z < 4; z++) {
			for (int i = 0; i < occluderCounts[z]; i++) {
				occluders[z][i] = null;
			}
			occluderCounts[z] = 0;
		}
		for (int i = 0; i < entityCount; i++) {
			entities[i] = null;
		}
		entityCount = 0;
		activeOccluderCount = 0;
	}

	/**
	 * Sets the lowest drawn plane and gives every tile of it a record, so the whole ground of that
	 * plane is walked when drawing.
	 */
	final void setPlane(int lowest) {
		minPlane = lowest;
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < length; y++) {
				if (tiles[lowest][x][y] == null) {
					tiles[lowest][x][y] = new SceneTile(lowest, x, y);
				}
			}
		}
	}

	/**
	 * Returns the tile record, creating it and the records of every plane below it.
	 */
	private SceneTile tileAt(int z, int x, int y) {
		// Every plane below also gets a record, so a filled tile always has records on all lower
		// planes.
		for (int level = z; level >= 0; level--) {
			if (tiles[level][x][y] == null) {
				tiles[level][x][y] = new SceneTile(level, x, y);
			}
		}
		return tiles[z][x][y];
	}

	/**
	 * Makes the tile under a bridge: every plane of the column moves down by one, the old ground
	 * tile is kept as the tile drawn under the bridge, and plane 3 is emptied.
	 */
	final void setFlag(int x, int y) {
		SceneTile below = tiles[0][x][y];
		for (int z = 0; z < 3; z++) {
			SceneTile tile = tiles[z][x][y] = tiles[z + 1][x][y];
			if (tile != null) {
				// The drawn plane drops by one, but spawnX is kept, so the tile's heights stay
				// those of the plane it was built for.
				tile.startX--;
				for (int i = 0; i < tile.focusIndex; i++) {
					SceneObject object = tile.models[i];
					// An object spanning several tiles moves once, at its first tile.
					if ((object.pixelCount >> 29 & 3) == 2 && object.sizeX == x && object.sizeY == y) {
						object.frameIndex--;
					}
				}
			}
		}
		// Plane 0 may have no record after the shift when plane 1 had none; one is made to hold
		// the old ground tile.
		if (tiles[0][x][y] == null) {
			tiles[0][x][y] = new SceneTile(0, x, y);
		}
		tiles[0][x][y].parentScreen = below;
		// Plane 3 has just been copied to plane 2; clearing it stops one record from sitting on
		// two planes.
		tiles[3][x][y] = null;
	}

	/**
	 * Sets the physical level of a tile: tiles above the drawn plane are hidden.
	 */
	final void setTileLevel(int z, int x, int y, int level) {
		SceneTile tile = tiles[z][x][y];
		if (tile != null) {
			tile.mapLevel = level;
		}
	}

	/**
	 * Adds the ground paint of a tile. Shape 0 is underlay only, 1 a full overlay and 2 to 12 the
	 * overlay shapes (see ShapedTile), drawn with both colour sets. Colours are palette (HSL and
	 * light) values; 12345678 leaves a corner undrawn.
	 */
	final void addTile(int z, int x, int y, int shape, int rotation, int texture, int heightSw, int heightSe, int heightNe,
			int heightNw, int underSw, int underSe, int underNe, int underNw, int overSw, int overSe, int overNe, int overNw,
			int underlayRgb, int overlayRgb) {
		if (shape == 0) {
			PlainTile paint = new PlainTile(underSw, underSe, underNe, underNw, -1, underlayRgb, false);
			tileAt(z, x, y).frameBuffer = paint;
		} else if (shape == 1) {
			// drawPlainTile uses this flag to choose the texture mapping: a flat tile maps both
			// triangles from the same three corners.
			boolean flat = heightSw == heightSe && heightSw == heightNe && heightSw == heightNw;
			PlainTile paint = new PlainTile(overSw, overSe, overNe, overNw, texture, overlayRgb, flat);
			tileAt(z, x, y).frameBuffer = paint;
		} else {
			ShapedTile paint = new ShapedTile(shape, rotation, texture, x, y, heightSw, heightSe, heightNe, heightNw, underSw,
					underSe, underNe, underNw, overSw, overSe, overNe, overNw, underlayRgb, overlayRgb);
			tileAt(z, x, y).pathFinder = paint;
		}
	}

	/**
	 * Adds a ground decoration (loc kind 22) at the tile centre.
	 */
	final void addGroundDecoration(int z, int x, int y, int height, BaseWidget renderable, int uid, int config) {
		if (renderable == null) {
			return;
		}
		InterfaceScreen decoration = new InterfaceScreen();
		decoration.mouseState = renderable;
		decoration.slotIndex = x * 128 + 64;
		decoration.flagBits = y * 128 + 64;
		decoration.offsetY = height;
		decoration.scrollSpeed = uid;
		decoration.ownerId = config;
		tileAt(z, x, y).chat = decoration;
	}

	/**
	 * Puts up to three item stacks on a tile; they are raised onto the highest object already on
	 * the tile (a table, for example).
	 */
	final void addObjects(int z, int x, int y, int height, GroundItem top, int uid, GroundItem second, GroundItem third) {
		LandscapeLoader pile = new LandscapeLoader();
		pile.pointA = top;
		pile.baseX = x * 128 + 64;
		pile.tIndex = y * 128 + 64;
		pile.yIndex = height;
		pile.vIndex = uid;
		pile.pointB = second;
		pile.pointC = third;
		// Only Model renderables count. The raise is the tallest lastHeight, or 0 on an empty tile
		// or one without models.
		int raise = 0;
		SceneTile tile = tiles[z][x][y];
		if (tile != null) {
			for (int i = 0; i < tile.focusIndex; i++) {
				BaseWidget renderable = tile.models[i].textureRef;
				if (renderable instanceof Model) {
					int objectHeight = renderable.lastHeight;
					if (objectHeight > raise) {
						raise = objectHeight;
					}
				}
			}
		}
		pile.qIndex = raise;
		tileAt(z, x, y).settings = pile;
	}

	/**
	 * Removes the item stacks of a tile.
	 */
	final void removeObjects(int z, int x, int y) {
		SceneTile tile = tiles[z][x][y];
		if (tile != null) {
			tile.settings = null;
		}
	}

	/**
	 * Adds a wall of one or two parts. Each part has a side mask (1, 2, 4, 8 for the sides, 16 to
	 * 128 for the corners).
	 */
	final void addWall(int z, int x, int y, int height, BaseWidget partA, BaseWidget partB, int maskA, int maskB, int uid,
			int config) {
		if (partA == null && partB == null) {
			return;
		}
		WallObject wall = new WallObject();
		wall.loadState = uid;
		wall.pendingCount = config;
		wall.cycleCount = x * 128 + 64;
		wall.selectedSlot = y * 128 + 64;
		wall.menuIndex = height;
		wall.currentPanel = partA;
		wall.nextPanel = partB;
		wall.scrollOffset = maskA;
		wall.pendingOps = maskB;
		tileAt(z, x, y).camera = wall;
	}

	/**
	 * Adds a wall decoration, offset from the tile centre by (offsetX, offsetY).
	 */
	final void addWallDecoration(int z, int x, int y, int height, BaseWidget renderable, int mask, int rotation,
			int offsetX, int offsetY, int uid, int config) {
		if (renderable == null) {
			return;
		}
		WallDecoration decoration = new WallDecoration();
		decoration.uid = uid;
		decoration.config = config;
		decoration.x = x * 128 + 64;
		decoration.y = y * 128 + 64;
		decoration.z = height;
		decoration.renderable = renderable;
		decoration.type = mask;
		decoration.rotation = rotation;
		decoration.offsetX = offsetX;
		decoration.offsetY = offsetY;
		tileAt(z, x, y).sceneNode = decoration;
	}

	/**
	 * Scales the offset of the tile's wall decoration by the wall's displacement (16 = unchanged).
	 */
	final void setWallDecorationOffset(int z, int x, int y, int displacement) {
		SceneTile tile = tiles[z][x][y];
		if (tile == null) {
			return;
		}
		WallDecoration decoration = tile.sceneNode;
		if (decoration != null) {
			// A displacement of 16 keeps the offset unchanged; an offset of 64 with displacement 8
			// becomes 32. Integer division truncates toward zero.
			decoration.offsetX = decoration.offsetX * displacement / 16;
			decoration.offsetY = decoration.offsetY * displacement / 16;
		}
	}

	/**
	 * Adds an object of sizeX by sizeY tiles whose south-west tile is (x, y).
	 *
	 * @return false when a tile of the footprint is outside the map or already holds 5 objects
	 */
	final boolean addObject(int z, int x, int y, int height, int sizeX, int sizeY, BaseWidget renderable, int yaw, int uid,
			int config) {
		// A missing renderable adds nothing but still reports success.
		if (renderable == null) {
			return true;
		}
		// The world position is the centre of the footprint: a 2 by 2 object at tile 10 sits at
		// 1280 + 128 = 1408, on the line between tiles 10 and 11.
		int worldX = x * 128 + 64 * sizeX;
		int worldY = y * 128 + 64 * sizeY;
		return addLocated(z, x, y, sizeX, sizeY, worldX, worldY, height, renderable, yaw, false, uid, config);
	}

	/**
	 * Adds an entity (player, npc, projectile) for the current frame at world position (x, y). Its
	 * footprint is size units around it; with extend set it is widened by a tile in the direction
	 * the entity faces, so a moving entity is drawn after the tile it walks onto.
	 */
	final boolean addEntity(int z, int x, int y, int height, int size, BaseWidget renderable, int yaw, int uid, boolean extend) {
		if (renderable == null) {
			return true;
		}
		int minX = x - size;
		int minY = y - size;
		int maxX = x + size;
		int maxY = y + size;
		if (extend) {
			// Yaw runs 0 to 2047 for a full turn: 0 widens to the south, 512 west, 1024 north,
			// 1536 east. Each range is 768 wide and centred on one of these, so a diagonal yaw
			// such as 768 widens both maxY and minX.
			if (yaw > 640 && yaw < 1408) {
				maxY += 128;
			}
			if (yaw > 1152 && yaw < 1920) {
				maxX += 128;
			}
			if (yaw > 1664 || yaw < 384) {
				minY -= 128;
			}
			if (yaw > 128 && yaw < 896) {
				minX -= 128;
			}
		}
		// For example, x = 6464 with size 64 spans 6400 to 6528, which is tiles 50 to 51, a
		// footprint 2 tiles wide.
		minX /= 128;
		minY /= 128;
		maxX /= 128;
		maxY /= 128;
		return addLocated(z, minX, minY, maxX - minX + 1, maxY - minY + 1, x, y, height, renderable, yaw, true, uid, 0);
	}

	/**
	 * Adds an entity for the current frame with an explicit tile footprint (a player shown as a
	 * loc uses the loc's footprint).
	 */
	final boolean addEntity(int z, int x, int y, int height, int size, BaseWidget renderable, int yaw, int uid, int minTileX,
			int minTileY, int maxTileX, int maxTileY) {
		if (renderable == null) {
			return true;
		}
		return addLocated(z, minTileX, minTileY, maxTileX - minTileX + 1, maxTileY - minTileY + 1, x, y, height, renderable,
				yaw, true, uid, 0);
	}

	private boolean addLocated(int z, int minX, int minY, int sizeX, int sizeY, int worldX, int worldY, int height,
			BaseWidget renderable, int yaw, boolean temporary, int uid, int config) {
		// Every footprint tile is checked before any is written, so a refused object leaves no
		// entries behind. A tile holds at most 5 objects and entities together.
		for (int x = minX; x < minX + sizeX; x++) {
			for (int y = minY; y < minY + sizeY; y++) {
				if (x < 0 || y < 0 || x >= width || y >= length) {
					return false;
				}
				SceneTile tile = tiles[z][x][y];
				if (tile != null && tile.focusIndex >= 5) {
					return false;
				}
			}
		}
		// The entity list holds 5000; beyond that an entity is refused, since clearEntities could
		// not reach it to remove it.
		if (temporary && entityCount >= entities.length) {
			return false;
		}
		SceneObject object = new SceneObject();
		object.pixelCount = uid;
		object.flags = config;
		object.frameIndex = z;
		object.posX = worldX;
		object.posY = worldY;
		object.colorTone = height;
		object.textureRef = renderable;
		object.animSpeed = yaw;
		// These are inclusive tile bounds; removeLocated, setLight and the draw walk all read
		// them.
		object.sizeX = minX;
		object.sizeY = minY;
		object.texWidth = minX + sizeX - 1;
		object.texHeight = minY + sizeY - 1;
		for (int x = minX; x < minX + sizeX; x++) {
			for (int y = minY; y < minY + sizeY; y++) {
				// The flags tell which neighbours the object spreads to: 1 west, 2 north, 4
				// east, 8 south.
				int spread = 0;
				// For example, a 2 by 1 object at (10, 5) gives tile 10 flag 4 and tile 11 flag 1.
				if (x > minX) {
					spread |= 1;
				}
				if (x < minX + sizeX - 1) {
					spread |= 4;
				}
				if (y > minY) {
					spread |= 8;
				}
				if (y < minY + sizeY - 1) {
					spread |= 2;
				}
				SceneTile tile = tileAt(z, x, y);
				tile.models[tile.focusIndex] = object;
				tile.slotOrder[tile.focusIndex] = spread;
				// selectedIndex is a union and cannot be undone bit by bit, so removeLocated
				// rebuilds it from the flags that remain.
				tile.selectedIndex |= spread;
				tile.focusIndex++;
			}
		}
		if (temporary) {
			entities[entityCount++] = object;
		}
		return true;
	}

	/**
	 * Removes the entities added for the last frame.
	 */
	final void clearEntities() {
		for (int i = 0; i < entityCount; i++) {
			removeLocated(entities[i]);
			entities[i] = null;
		}
		entityCount = 0;
	}

	private void removeLocated(SceneObject object) {
		for (int x = object.sizeX; x <= object.texWidth; x++) {
			for (int y = object.sizeY; y <= object.texHeight; y++) {
				// This reads the object's own plane; setFlag lowers frameIndex for loc objects so
				// that the tiles they moved to are the ones searched.
				SceneTile tile = tiles[object.frameIndex][x][y];
				if (tile == null) {
					continue;
				}
				for (int i = 0; i < tile.focusIndex; i++) {
					if (tile.models[i] == object) {
						// Later entries shift down one place, keeping their order, and the freed
						// last slot is cleared.
						tile.focusIndex--;
						for (int j = i; j < tile.focusIndex; j++) {
							tile.models[j] = tile.models[j + 1];
							tile.slotOrder[j] = tile.slotOrder[j + 1];
						}
						tile.models[tile.focusIndex] = null;
						break;
					}
				}
				tile.selectedIndex = 0;
				for (int i = 0; i < tile.focusIndex; i++) {
					tile.selectedIndex |= tile.slotOrder[i];
				}
			}
		}
	}

	final void removeWallObject(int z, int x, int y) {
		SceneTile tile = tiles[z][x][y];
		if (tile != null) {
			tile.camera = null;
		}
	}

	final void removeWallDecoration(int z, int x, int y) {
		SceneTile tile = tiles[z][x][y];
		if (tile != null) {
			tile.sceneNode = null;
		}
	}

	final void removeGroundDecoration(int z, int x, int y) {
		SceneTile tile = tiles[z][x][y];
		if (tile != null) {
			tile.chat = null;
		}
	}

	/**
	 * Removes the loc object whose south-west tile is (x, y), from every tile it covers.
	 */
	final void removeSceneObject(int z, int x, int y) {
		SceneTile tile = tiles[z][x][y];
		if (tile == null) {
			return;
		}
		for (int i = 0; i < tile.focusIndex; i++) {
			SceneObject object = tile.models[i];
			// The shift and mask read bits 29-30 even for a negative uid, since the sign bit is
			// masked off. Kind 2 limits the match to loc objects.
			if ((object.pixelCount >> 29 & 3) == 2 && object.sizeX == x && object.sizeY == y) {
				removeLocated(object);
				return;
			}
		}
	}

	/**
	 * @return the uid of the tile's wall, or 0 when it has none
	 */
	final int getWallObjectId(int z, int x, int y) {
		SceneTile tile = tiles[z][x][y];
		return tile == null || tile.camera == null ? 0 : tile.camera.loadState;
	}

	/**
	 * @return the uid of the tile's wall decoration, or 0 when it has none
	 */
	final int getWallDecorationId(int z, int x, int y) {
		SceneTile tile = tiles[z][x][y];
		return tile == null || tile.sceneNode == null ? 0 : tile.sceneNode.uid;
	}

	/**
	 * @return the uid of the loc object whose south-west tile is (x, y), or 0 when there is none
	 */
	final int getSceneObjectId(int z, int x, int y) {
		SceneTile tile = tiles[z][x][y];
		if (tile == null) {
			return 0;
		}
		for (int i = 0; i < tile.focusIndex; i++) {
			SceneObject object = tile.models[i];
			if ((object.pixelCount >> 29 & 3) == 2 && object.sizeX == x && object.sizeY == y) {
				return object.pixelCount;
			}
		}
		return 0;
	}

	/**
	 * @return the uid of the tile's ground decoration, or 0 when it has none
	 */
	final int getGroundDecorationId(int z, int x, int y) {
		SceneTile tile = tiles[z][x][y];
		return tile == null || tile.chat == null ? 0 : tile.chat.scrollSpeed;
	}

	/**
	 * Returns what is drawn for the loc object with this uid on the tile, or null.
	 */
	final BaseWidget getSceneObject(int z, int x, int y, int uid) {
		SceneTile tile = tiles[z][x][y];
		if (tile == null) {
			return null;
		}
		for (int i = 0; i < tile.focusIndex; i++) {
			if (tile.models[i].pixelCount == uid) {
				return tile.models[i].textureRef;
			}
		}
		return null;
	}

	/**
	 * Draws the tile's wall (its first part), wall decoration, ground decoration or loc object
	 * with this uid through renderable from now on.
	 */
	final void setRenderable(int z, int x, int y, int uid, BaseWidget renderable) {
		SceneTile tile = tiles[z][x][y];
		// Of the wall, the wall decoration and the ground decoration, only the first one matching
		// the uid is changed; every loc object with the uid is changed as well. The tile record is
		// read without a null test.
		if (tile.camera != null && tile.camera.loadState == uid) {
			tile.camera.currentPanel = renderable;
		} else if (tile.sceneNode != null && tile.sceneNode.uid == uid) {
			tile.sceneNode.renderable = renderable;
		} else if (tile.chat != null && tile.chat.scrollSpeed == uid) {
			tile.chat.mouseState = renderable;
		}
		for (int i = 0; i < tile.focusIndex; i++) {
			if (tile.models[i].pixelCount == uid) {
				tile.models[i].textureRef = renderable;
			}
		}
	}

	/**
	 * @return the config (kind and rotation) of the wall, wall decoration, object or ground
	 *         decoration of the tile with this uid, or -1 when the tile has no such element
	 */
	final int getObjectConfig(int z, int x, int y, int uid) {
		SceneTile tile = tiles[z][x][y];
		if (tile == null) {
			return -1;
		}
		// The checks run in this order, so when two elements share a uid the wall's config is
		// returned.
		if (tile.camera != null && tile.camera.loadState == uid) {
			return tile.camera.pendingCount;
		}
		if (tile.sceneNode != null && tile.sceneNode.uid == uid) {
			return tile.sceneNode.config;
		}
		if (tile.chat != null && tile.chat.scrollSpeed == uid) {
			return tile.chat.ownerId;
		}
		for (int i = 0; i < tile.focusIndex; i++) {
			if (tile.models[i].pixelCount == uid) {
				return tile.models[i].flags;
			}
		}
		return -1;
	}

	/**
	 * Which of the 16 minimap pixels (4 by 4, row by row from the north-west) of each overlay shape
	 * take the overlay colour.
	 */
	private static final int[][] MINIMAP_SHAPES = {
			new int[16],
			{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
			{1, 0, 0, 0, 1, 1, 0, 0, 1, 1, 1, 0, 1, 1, 1, 1},
			{1, 1, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0},
			{0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 1},
			{0, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
			{1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1},
			{1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0},
			{1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 0, 0, 1, 1},
			{1, 1, 1, 1, 1, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 1}};

	/** The order the 16 shape pixels are read in for each quarter turn. */
	private static final int[][] MINIMAP_ROTATIONS = {
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
			{12, 8, 4, 0, 13, 9, 5, 1, 14, 10, 6, 2, 15, 11, 7, 3},
			{15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0},
			{3, 7, 11, 15, 2, 6, 10, 14, 1, 5, 9, 13, 0, 4, 8, 12}};

	/**
	 * Draws the minimap colours of a tile as a 4 by 4 block at offset of pixels, whose rows are
	 * scanWidth apart. A plain tile fills the block with its colour (0 draws nothing); a shaped
	 * tile draws its overlay shape over the underlay colour, or only the overlay pixels when it
	 * has no underlay.
	 */
	final void drawMinimapTile(int[] pixels, int offset, int scanWidth, int z, int x, int y) {
		SceneTile tile = tiles[z][x][y];
		if (tile == null) {
			return;
		}
		PlainTile plain = tile.frameBuffer;
		if (plain != null) {
			int rgb = plain.offsetX;
			// Colour 0 means no minimap colour, and the block is left as it was.
			if (rgb == 0) {
				return;
			}
			for (int row = 0; row < 4; row++) {
				pixels[offset] = rgb;
				pixels[offset + 1] = rgb;
				pixels[offset + 2] = rgb;
				pixels[offset + 3] = rgb;
				offset += scanWidth;
			}
			return;
		}
		ShapedTile shaped = tile.pathFinder;
		if (shaped == null) {
			return;
		}
		int[] shape = MINIMAP_SHAPES[shaped.shape];
		int[] order = MINIMAP_ROTATIONS[shaped.rotation];
		int underlay = shaped.tint;
		int overlay = shaped.heightLevel;
		int index = 0;
		for (int row = 0; row < 4; row++) {
			for (int column = 0; column < 4; column++) {
				// Output pixel index reads shape pixel order[index]. For rotation 1 the first row
				// reads 12, 8, 4, 0, the west column from bottom to top, which gives a quarter
				// turn.
				if (shape[order[index++]] != 0) {
					pixels[offset + column] = overlay;
				} else if (underlay != 0) {
					pixels[offset + column] = underlay;
				}
			}
			offset += scanWidth;
		}
	}

	/**
	 * Adds an occluder box of a top plane: type 1 is a wall along y at x = minX, type 2 a wall
	 * along x at z = minZ, type 4 a floor. minY is the top (lower value) and maxY the bottom.
	 */
	static final void addDecal(int topPlane, int type, int minX, int maxX, int minZ, int maxZ, int minY, int maxY) {
		// Each top plane keeps at most 500 occluders; any beyond that are dropped.
		if (occluderCounts[topPlane] >= occluders[topPlane].length) {
			return;
		}
		occluders[topPlane][occluderCounts[topPlane]++] = new int[] {type, minX, maxX, minZ, maxZ, minY, maxY};
	}

	/**
	 * Lights the scene models whose lighting was left to the scene: the normals of touching models
	 * (walls, objects, ground decorations) are merged so they shade without seams, then each is
	 * lit from the light direction.
	 */
	final void setLight(int lightX, int lightY, int lightZ) {
		// The scene lights every deferred model alike; shadeFaces scales the contrast by the
		// length of the light vector.
		int ambient = 64;
		int contrast = 768;
		for (int z = 0; z < planeCount; z++) {
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < length; y++) {
					SceneTile tile = tiles[z][x][y];
					if (tile == null) {
						continue;
					}
					WallObject wall = tile.camera;
					if (wall != null && wall.currentPanel instanceof Model) {
						Model partA = (Model) wall.currentPanel;
						mergeWithNeighbours(z, x, y, 1, 1, partA);
						if (wall.nextPanel instanceof Model) {
							Model partB = (Model) wall.nextPanel;
							mergeWithNeighbours(z, x, y, 1, 1, partB);
							// The two wall parts are merged with each other. Part B is shaded here
							// and part A after it, once both merges are done.
							partA.mergeNormals(partB, 0, 0, 0, false);
							partB.shadeFaces(ambient, contrast, lightX, lightY, lightZ);
						}
						partA.shadeFaces(ambient, contrast, lightX, lightY, lightZ);
					}
					for (int i = 0; i < tile.focusIndex; i++) {
						SceneObject object = tile.models[i];
						// Multi-tile objects are lit once, from their first tile.
						if (object.textureRef instanceof Model && object.sizeX == x && object.sizeY == y) {
							Model model = (Model) object.textureRef;
							mergeWithNeighbours(z, x, y, object.texWidth - object.sizeX + 1, object.texHeight - object.sizeY + 1, model);
							model.shadeFaces(ambient, contrast, lightX, lightY, lightZ);
						}
					}
					InterfaceScreen decoration = tile.chat;
					if (decoration != null && decoration.mouseState instanceof Model) {
						Model model = (Model) decoration.mouseState;
						mergeGroundDecoration(z, x, y, model);
						model.shadeFaces(ambient, contrast, lightX, lightY, lightZ);
					}
				}
			}
		}
	}

	/**
	 * Merges the normals of a ground decoration with those of the ground decorations east, north,
	 * north-east and south-east of it.
	 */
	private void mergeGroundDecoration(int z, int x, int y, Model model) {
		// Only east, north, north-east and south-east are taken. The other four directions are
		// merged from the neighbouring tile, so each pair is merged once.
		int[][] neighbours = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
		for (int i = 0; i < neighbours.length; i++) {
			int tileX = x + neighbours[i][0];
			int tileY = y + neighbours[i][1];
			if (tileX < 0 || tileY < 0 || tileX >= width || tileY >= length) {
				continue;
			}
			SceneTile tile = tiles[z][tileX][tileY];
			if (tile != null && tile.chat != null && tile.chat.mouseState instanceof Model) {
				int dy = averageHeight(z, tileX, tileY) - averageHeight(z, x, y);
				// The offset is the neighbour's centre relative to this one: 128 per tile across,
				// and the difference of the two tiles' average heights.
				model.mergeNormals((Model) tile.chat.mouseState, 128 * neighbours[i][0], dy, 128 * neighbours[i][1], true);
			}
		}
	}

	/**
	 * Merges the normals of a model covering sizeX by sizeY tiles from (x, y) with the walls and
	 * objects on the tiles around it, on its plane and the plane above. Shared faces on the
	 * model's own plane are hidden.
	 */
	private void mergeWithNeighbours(int z, int x, int y, int sizeX, int sizeY, Model model) {
		boolean hide = true;
		int startX = x;
		int endX = x + sizeX;
		int startY = y - 1;
		int endY = y + sizeY;
		for (int level = z; level <= z + 1; level++) {
			// The top plane has no plane above it.
			if (level == planeCount) {
				continue;
			}
			for (int tileX = startX; tileX <= endX; tileX++) {
				if (tileX < 0 || tileX >= width) {
					continue;
				}
				for (int tileY = startY; tileY <= endY; tileY++) {
					if (tileY < 0 || tileY >= length) {
						continue;
					}
					// On the own plane only the tiles east, north and the south row are taken,
					// so each pair is merged once.
					if (hide && tileX < endX && tileY < endY && (tileY >= y || tileX == x)) {
						continue;
					}
					SceneTile tile = tiles[level][tileX][tileY];
					if (tile == null) {
						continue;
					}
					int dy = averageHeight(level, tileX, tileY) - averageHeight(z, x, y);
					WallObject wall = tile.camera;
					if (wall != null) {
						// Offsets are the neighbour's centre minus the model's centre. For a
						// 2-wide model at tile 10 (centre 1408) and a wall at tile 12 (centre
						// 1600), dx is 2 * 128 - 64 = 192.
						int dx = (tileX - x) * 128 + (1 - sizeX) * 64;
						int dz = (tileY - y) * 128 + (1 - sizeY) * 64;
						if (wall.currentPanel instanceof Model && wall.currentPanel != model) {
							model.mergeNormals((Model) wall.currentPanel, dx, dy, dz, hide);
						}
						if (wall.nextPanel instanceof Model && wall.nextPanel != model) {
							model.mergeNormals((Model) wall.nextPanel, dx, dy, dz, hide);
						}
					}
					for (int i = 0; i < tile.focusIndex; i++) {
						SceneObject object = tile.models[i];
						if (object.textureRef instanceof Model && object.textureRef != model) {
							int objectSizeX = object.texWidth - object.sizeX + 1;
							int objectSizeY = object.texHeight - object.sizeY + 1;
							model.mergeNormals((Model) object.textureRef, (object.sizeX - x) * 128 + (objectSizeX - sizeX) * 64, dy,
									(object.sizeY - y) * 128 + (objectSizeY - sizeY) * 64, hide);
						}
					}
				}
			}
			// On the plane above, the range reaches one tile further west and shared faces stay
			// visible.
			startX--;
			hide = false;
		}
	}

	private int averageHeight(int z, int x, int y) {
		// This reads corners x + 1 and y + 1, so heights must be one larger than the tile grid
		// along each axis.
		return (heights[z][x][y] + heights[z][x + 1][y] + heights[z][x][y + 1] + heights[z][x + 1][y + 1]) / 4;
	}

	/**
	 * Draws the scene as seen from the camera into the current Rasterizer target, around its
	 * origin. Tiles are drawn from the edge of the draw distance towards the camera, each column
	 * from the lowest plane up: the ground, then the ground decoration, items, wall, objects and
	 * wall decoration. Tiles whose physical level is above topPlane (roofs when indoors) and tiles
	 * hidden behind occluders are skipped.
	 *
	 * @param cameraX  camera world x
	 * @param cameraY  camera height (negative is up)
	 * @param cameraZ  camera world y
	 * @param pitch    camera pitch, 0 to 2047
	 * @param yaw      camera yaw, 0 to 2047
	 * @param topPlane highest physical level drawn
	 */
	/** Asks the next draw for the ground tile under a point of the view (clickedTileX, clickedTileY). */
	static final void clickTile(int x, int y) {
		clickX = x;
		clickY = y;
		clickedTileX = -1;
	}

	final void draw(int cameraX, int cameraY, int cameraZ, int pitch, int yaw, int topPlane) {
		// The camera is clamped into the map so the camera tile is a real tile: with width 104, x
		// 13312 becomes 13311, which is tile 103.
		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX >= width * 128) {
			cameraX = width * 128 - 1;
		}
		if (cameraZ < 0) {
			cameraZ = 0;
		} else if (cameraZ >= length * 128) {
			cameraZ = length * 128 - 1;
		}
		// A new cycle makes every object's ticks stale, so each object can be drawn once again in
		// this frame.
		drawCycle++;
		Scene.cameraX = cameraX;
		Scene.cameraY = cameraY;
		Scene.cameraZ = cameraZ;
		// The tables hold 2048 steps per turn, hence the mask. Their values carry 16 fraction
		// bits, which the >> 16 in each projection removes.
		sinPitch = Rasterizer.sinTable[pitch & 0x7ff];
		cosPitch = Rasterizer.cosTable[pitch & 0x7ff];
		sinYaw = Rasterizer.sinTable[yaw & 0x7ff];
		cosYaw = Rasterizer.cosTable[yaw & 0x7ff];
		cameraTileX = cameraX / 128;
		cameraTileY = cameraZ / 128;
		drawTopPlane = topPlane;
		updateOccluders(topPlane);
		Rasterizer.alpha = 0;
		// Rings run from the draw distance inwards, so farther tiles are drawn first and nearer
		// ones over them. Ring 0 is the camera tile alone, drawn last.
		for (int ring = DRAW_DISTANCE; ring >= 0; ring--) {
			if (ring == 0) {
				drawColumn(cameraTileX, cameraTileY);
				continue;
			}
			for (int x = cameraTileX - ring; x <= cameraTileX + ring; x++) {
				drawColumn(x, cameraTileY - ring);
				drawColumn(x, cameraTileY + ring);
			}
			// The row loop above already took the ring's corners, so the column loop skips them
			// and every tile is visited once.
			for (int y = cameraTileY - ring + 1; y < cameraTileY + ring; y++) {
				drawColumn(cameraTileX - ring, y);
				drawColumn(cameraTileX + ring, y);
			}
		}
		// A click request lasts for one draw only.
		clickX = -1;
	}

	private void drawColumn(int x, int y) {
		if (x < 0 || y < 0 || x >= width || y >= length) {
			return;
		}
		// Planes go from the lowest drawn one upwards, so upper planes are drawn over lower ones.
		for (int z = minPlane; z < planeCount; z++) {
			SceneTile tile = tiles[z][x][y];
			if (tile == null || tile.mapLevel > drawTopPlane) {
				continue;
			}
			// Heights are those of the plane the tile was built on: a bridge moved down keeps its
			// deck heights.
			if (!isTileOnScreen(tile.spawnX, x, y)) {
				continue;
			}
			tile.state = drawCycle;
			SceneTile bridged = tile.parentScreen;
			// The tile kept under a bridge is drawn before the bridge tile, so the bridge covers
			// it.
			if (bridged != null) {
				drawGround(bridged, x, y);
				drawContents(bridged, x, y);
			}
			drawGround(tile, x, y);
			drawContents(tile, x, y);
		}
	}

	private void drawGround(SceneTile tile, int x, int y) {
		int z = tile.spawnX;
		if (isTileOccluded(z, x, y, 0)) {
			return;
		}
		if (tile.frameBuffer != null) {
			drawPlainTile(tile.frameBuffer, z, x, y);
		} else if (tile.pathFinder != null) {
			drawShapedTile(tile.pathFinder, x, y);
		}
	}

	private void drawContents(SceneTile tile, int x, int y) {
		int z = tile.spawnX;
		// Contents are skipped only when the space up to 240 above the ground is hidden too.
		if (isTileOccluded(z, x, y, 0) && isTileOccluded(z, x, y, -240)) {
			return;
		}
		InterfaceScreen decoration = tile.chat;
		if (decoration != null) {
			drawRenderable(decoration.mouseState, 0, decoration.slotIndex, decoration.offsetY, decoration.flagBits,
					decoration.scrollSpeed);
		}
		LandscapeLoader pile = tile.settings;
		if (pile != null) {
			// Heights grow downwards, so subtracting the raise lifts the stacks onto the object
			// beneath them.
			int pileHeight = pile.yIndex - pile.qIndex;
			// The stacks are drawn third, second, then top, so the top stack is drawn last, over
			// the others.
			drawRenderable(pile.pointC, 0, pile.baseX, pileHeight, pile.tIndex, pile.vIndex);
			drawRenderable(pile.pointB, 0, pile.baseX, pileHeight, pile.tIndex, pile.vIndex);
			drawRenderable(pile.pointA, 0, pile.baseX, pileHeight, pile.tIndex, pile.vIndex);
		}
		WallObject wall = tile.camera;
		if (wall != null) {
			drawRenderable(wall.currentPanel, 0, wall.cycleCount, wall.menuIndex, wall.selectedSlot, wall.loadState);
			drawRenderable(wall.nextPanel, 0, wall.cycleCount, wall.menuIndex, wall.selectedSlot, wall.loadState);
		}
		for (int i = 0; i < tile.focusIndex; i++) {
			SceneObject object = tile.models[i];
			// An object on several tiles is met on each of them; ticks limits it to one draw per
			// cycle.
			if (object.ticks == drawCycle) {
				continue;
			}
			// An object is drawn at the tile of its footprint nearest to the camera, which is
			// the last of its tiles that the far-to-near walk reaches.
			int nearX = cameraTileX < object.sizeX ? object.sizeX : cameraTileX > object.texWidth ? object.texWidth : cameraTileX;
			int nearY = cameraTileY < object.sizeY ? object.sizeY : cameraTileY > object.texHeight ? object.texHeight : cameraTileY;
			// For example, an object over x 10 to 12 with the camera on tile 20 is drawn at x 12.
			if (nearX != x || nearY != y) {
				continue;
			}
			object.ticks = drawCycle;
			drawRenderable(object.textureRef, object.animSpeed, object.posX, object.colorTone, object.posY, object.pixelCount);
		}
		WallDecoration wallDecoration = tile.sceneNode;
		if (wallDecoration == null) {
			return;
		}
		if ((wallDecoration.type & 0x300) != 0) {
			// Diagonal decorations (kinds 6 to 8) sit on the outer (256) and/or inner (512) face
			// of a diagonal wall; each face is drawn only when the camera is on its side.
			int rotation = wallDecoration.rotation & 3;
			int dx = wallDecoration.x - cameraX;
			int dz = wallDecoration.y - cameraZ;
			// Mirroring by rotation brings every diagonal into one frame, so one comparison of
			// sideZ with sideX tells which face the camera sees.
			int sideX = rotation == 1 || rotation == 2 ? -dx : dx;
			int sideZ = rotation == 2 || rotation == 3 ? -dz : dz;
			if ((wallDecoration.type & 0x100) != 0 && sideZ < sideX) {
				// The outer face's yaw is rotation * 512 + 256. The inner face adds 1280, which is
				// half a turn beyond the outer face, masked to 0-2047: rotation 3 gives 2816 &
				// 2047 = 768.
				drawRenderable(wallDecoration.renderable, rotation * 512 + 256, wallDecoration.x + DIAGONAL_OUTER_X[rotation],
						wallDecoration.z, wallDecoration.y + DIAGONAL_OUTER_Z[rotation], wallDecoration.uid);
			}
			if ((wallDecoration.type & 0x200) != 0 && sideZ > sideX) {
				drawRenderable(wallDecoration.renderable, rotation * 512 + 1280 & 0x7ff, wallDecoration.x
						+ DIAGONAL_INNER_X[rotation], wallDecoration.z, wallDecoration.y + DIAGONAL_INNER_Z[rotation],
						wallDecoration.uid);
			}
			return;
		}
		drawRenderable(wallDecoration.renderable, wallDecoration.rotation, wallDecoration.x + wallDecoration.offsetX,
				wallDecoration.z, wallDecoration.y + wallDecoration.offsetY, wallDecoration.uid);
	}

	/**
	 * Draws a renderable at a world position relative to the camera.
	 */
	private static void drawRenderable(BaseWidget renderable, int rotation, int worldX, int height, int worldY, int uid) {
		if (renderable == null) {
			return;
		}
		int relX = worldX - cameraX;
		int relY = height - cameraY;
		int relZ = worldY - cameraZ;
		renderable.forwardLayout(rotation, sinPitch, cosPitch, sinYaw, cosYaw, relX, relY, relZ, uid);
	}

	/**
	 * A tile is drawn when any of its corners, at the ground or 500 above it (so tall objects on a
	 * tile just below the view are kept), projects in front of the camera and near the view.
	 */
	private boolean isTileOnScreen(int z, int x, int y) {
		int margin = 128;
		for (int corner = 0; corner < 8; corner++) {
			// Corners 0 to 3 are sw, se, ne and nw at ground level; corners 4 to 7 are the same
			// corners 500 higher, since heights grow downwards.
			int cornerX = x + ((corner & 3) == 1 || (corner & 3) == 2 ? 1 : 0);
			int cornerY = y + ((corner & 3) >= 2 ? 1 : 0);
			int relX = cornerX * 128 - cameraX;
			int relY = heights[z][cornerX][cornerY] - (corner >= 4 ? 500 : 0) - cameraY;
			int relZ = cornerY * 128 - cameraZ;
			int rotX = relZ * sinYaw + relX * cosYaw >> 16;
			int depth = relZ * cosYaw - relX * sinYaw >> 16;
			int rotY = relY * cosPitch - depth * sinPitch >> 16;
			depth = relY * sinPitch + depth * cosPitch >> 16;
			// A corner less than 50 deep is not projected and cannot make the tile visible.
			if (depth < 50) {
				continue;
			}
			// The shift by 9 is the projection scale: at a depth of 512, a point lands at originX
			// + rotX.
			int sx = Rasterizer.originX + (rotX << 9) / depth;
			int sy = Rasterizer.originY + (rotY << 9) / depth;
			// Tiles up to 128 pixels outside the view still count as on screen; the bottom edge is
			// taken from Canvas2.height.
			if (sx >= -margin && sx <= Rasterizer.clipWidth + margin && sy >= -margin && sy <= Canvas2.height + margin) {
				return true;
			}
		}
		return false;
	}

	private void drawPlainTile(PlainTile paint, int z, int x, int y) {
		int xA = x * 128 - cameraX;
		int zA = y * 128 - cameraZ;
		int xB = xA + 128;
		int zB = zA + 128;
		// Corners: 0 south-west, 1 south-east, 2 north-east, 3 north-west.
		int[] cornerX = {xA, xB, xB, xA};
		int[] cornerZ = {zA, zA, zB, zB};
		int[] cornerHeight = {heights[z][x][y], heights[z][x + 1][y], heights[z][x + 1][y + 1], heights[z][x][y + 1]};
		for (int i = 0; i < 4; i++) {
			int relX = cornerX[i];
			int relZ = cornerZ[i];
			int relY = cornerHeight[i] - cameraY;
			int rotX = relZ * sinYaw + relX * cosYaw >> 16;
			relZ = relZ * cosYaw - relX * sinYaw >> 16;
			int rotY = relY * cosPitch - relZ * sinPitch >> 16;
			relZ = relY * sinPitch + relZ * cosPitch >> 16;
			// One corner nearer than 50 skips the whole tile; it is not clipped.
			if (relZ < 50) {
				return;
			}
			viewX[i] = rotX;
			viewY[i] = rotY;
			viewZ[i] = relZ;
			screenX[i] = Rasterizer.originX + (rotX << 9) / relZ;
			screenY[i] = Rasterizer.originY + (rotY << 9) / relZ;
		}
		// The click test runs before the facing tests below, so a tile can be picked even where
		// its triangles are not drawn.
		if (clickX != -1 && (inTriangle(2, 3, 1) || inTriangle(0, 1, 3))) {
			clickedTileX = x;
			clickedTileY = y;
		}
		int colourSw = paint.originX;
		int colourSe = paint.offsetY;
		int colourNe = paint.id;
		int colourNw = paint.height;
		// A triangle is drawn only when the cross product of its screen edges is positive, that
		// is, when it faces the camera.
		int texture = paint.width;
		// North-east triangle: ne, nw, se.
		if ((screenX[2] - screenX[3]) * (screenY[1] - screenY[3]) - (screenY[2] - screenY[3]) * (screenX[1] - screenX[3]) > 0) {
			Rasterizer.clipping = isClipped(2, 3, 1);
			if (texture == -1) {
				// HIDDEN_COLOUR hides only untextured triangles; textured ones are drawn
				// regardless.
				if (colourNe != HIDDEN_COLOUR) {
					Rasterizer.drawShadedTriangle(screenY[2], screenY[3], screenY[1], screenX[2], screenX[3], screenX[1], colourNe,
							colourNw, colourSe);
				}
			} else if (paint.visible) {
				// Flat tiles map the texture from the tile's own corners sw, se, nw.
				Rasterizer.drawTexturedTriangle(screenY[2], screenY[3], screenY[1], screenX[2], screenX[3], screenX[1], colourNe,
						colourNw, colourSe, viewX[0], viewX[1], viewX[3], viewY[0], viewY[1], viewY[3], viewZ[0], viewZ[1],
						viewZ[3], texture);
			} else {
				Rasterizer.drawTexturedTriangle(screenY[2], screenY[3], screenY[1], screenX[2], screenX[3], screenX[1], colourNe,
						colourNw, colourSe, viewX[2], viewX[3], viewX[1], viewY[2], viewY[3], viewY[1], viewZ[2], viewZ[3],
						viewZ[1], texture);
			}
		}
		// South-west triangle: sw, se, nw.
		if ((screenX[0] - screenX[1]) * (screenY[3] - screenY[1]) - (screenY[0] - screenY[1]) * (screenX[3] - screenX[1]) > 0) {
			Rasterizer.clipping = isClipped(0, 1, 3);
			if (texture == -1) {
				if (colourSw != HIDDEN_COLOUR) {
					Rasterizer.drawShadedTriangle(screenY[0], screenY[1], screenY[3], screenX[0], screenX[1], screenX[3], colourSw,
							colourSe, colourNw);
				}
			} else {
				Rasterizer.drawTexturedTriangle(screenY[0], screenY[1], screenY[3], screenX[0], screenX[1], screenX[3], colourSw,
						colourSe, colourNw, viewX[0], viewX[1], viewX[3], viewY[0], viewY[1], viewY[3], viewZ[0], viewZ[1],
						viewZ[3], texture);
			}
		}
	}

	private void drawShapedTile(ShapedTile paint, int x, int y) {
		int count = paint.vertexX.length;
		// The scratch arrays are static and grow to the largest vertex count seen; they are never
		// shrunk.
		if (screenX.length < count) {
			screenX = new int[count];
			screenY = new int[count];
			viewX = new int[count];
			viewY = new int[count];
			viewZ = new int[count];
		}
		for (int i = 0; i < count; i++) {
			// vertexY holds the second ground coordinate and vertexZ the height.
			int relX = paint.vertexX[i] - cameraX;
			int relY = paint.vertexZ[i] - cameraY;
			int relZ = paint.vertexY[i] - cameraZ;
			int rotX = relZ * sinYaw + relX * cosYaw >> 16;
			relZ = relZ * cosYaw - relX * sinYaw >> 16;
			int rotY = relY * cosPitch - relZ * sinPitch >> 16;
			relZ = relY * sinPitch + relZ * cosPitch >> 16;
			if (relZ < 50) {
				return;
			}
			viewX[i] = rotX;
			viewY[i] = rotY;
			viewZ[i] = relZ;
			screenX[i] = Rasterizer.originX + (rotX << 9) / relZ;
			screenY[i] = Rasterizer.originY + (rotY << 9) / relZ;
		}
		Rasterizer.alpha = 0;
		for (int face = 0; face < paint.textureIndex.length; face++) {
			int a = paint.textureIndex[face];
			int b = paint.textureB[face];
			int c = paint.faceIndexA[face];
			// Here faces turned away are dropped before the click test, so only visible faces can
			// be picked.
			if ((screenX[a] - screenX[b]) * (screenY[c] - screenY[b]) - (screenY[a] - screenY[b]) * (screenX[c] - screenX[b]) <= 0) {
				continue;
			}
			if (clickX != -1 && inTriangle(a, b, c)) {
				clickedTileX = x;
				clickedTileY = y;
			}
			Rasterizer.clipping = isClipped(a, b, c);
			// A null texture table means every face is untextured.
			int texture = paint.textureFlags == null ? -1 : paint.textureFlags[face];
			if (texture == -1) {
				if (paint.colorB[face] != HIDDEN_COLOUR) {
					Rasterizer.drawShadedTriangle(screenY[a], screenY[b], screenY[c], screenX[a], screenX[b], screenX[c],
							paint.colorB[face], paint.colorIndexB[face], paint.colorDs[face]);
				}
			} else if (paint.flat) {
				// Vertices 0, 1 and 3 are the corners sw, se and nw of the tile.
				Rasterizer.drawTexturedTriangle(screenY[a], screenY[b], screenY[c], screenX[a], screenX[b], screenX[c],
						paint.colorB[face], paint.colorIndexB[face], paint.colorDs[face], viewX[0], viewX[1], viewX[3], viewY[0],
						viewY[1], viewY[3], viewZ[0], viewZ[1], viewZ[3], texture);
			} else {
				Rasterizer.drawTexturedTriangle(screenY[a], screenY[b], screenY[c], screenX[a], screenX[b], screenX[c],
						paint.colorB[face], paint.colorIndexB[face], paint.colorDs[face], viewX[a], viewX[b], viewX[c], viewY[a],
						viewY[b], viewY[c], viewZ[a], viewZ[b], viewZ[c], texture);
			}
		}
	}

	/** Whether the point asked for by clickTile lies in the projected triangle a, b, c. */
	private static boolean inTriangle(int a, int b, int c) {
		int ab = (screenX[b] - screenX[a]) * (clickY - screenY[a]) - (screenY[b] - screenY[a]) * (clickX - screenX[a]);
		int bc = (screenX[c] - screenX[b]) * (clickY - screenY[b]) - (screenY[c] - screenY[b]) * (clickX - screenX[b]);
		int ca = (screenX[a] - screenX[c]) * (clickY - screenY[c]) - (screenY[a] - screenY[c]) * (clickX - screenX[c]);
		// All three edge products share a sign whichever way the triangle winds. A point on an
		// edge counts as inside.
		return ab >= 0 && bc >= 0 && ca >= 0 || ab <= 0 && bc <= 0 && ca <= 0;
	}

	/**
	 * Triangles reaching outside the clip area must be drawn with edge clipping.
	 */
	private static boolean isClipped(int a, int b, int c) {
		// Only the x extent decides clipping.
		int right = Rasterizer.clipWidth;
		return screenX[a] < 0 || screenX[b] < 0 || screenX[c] < 0 || screenX[a] > right || screenX[b] > right
				|| screenX[c] > right;
	}

	/**
	 * Picks the occluders of the top plane that face the camera and works out how their edges
	 * spread behind them as seen from the camera.
	 */
	private static void updateOccluders(int topPlane) {
		activeOccluderCount = 0;
		// A top plane outside 0 to 3 leaves no occluder active, so nothing is hidden.
		if (topPlane < 0 || topPlane >= occluderCounts.length) {
			return;
		}
		for (int i = 0; i < occluderCounts[topPlane]; i++) {
			int[] occluder = occluders[topPlane][i];
			int type = occluder[0];
			int minX = occluder[1];
			int maxX = occluder[2];
			int minZ = occluder[3];
			int maxZ = occluder[4];
			int minY = occluder[5];
			int maxY = occluder[6];
			// Only occluders within the drawn area matter.
			if (maxX / 128 < cameraTileX - DRAW_DISTANCE || minX / 128 > cameraTileX + DRAW_DISTANCE
					|| maxZ / 128 < cameraTileY - DRAW_DISTANCE || minZ / 128 > cameraTileY + DRAW_DISTANCE) {
				continue;
			}
			int direction;
			int distance;
			// The camera must be more than 32 units off the wall's plane. Nearer than that the
			// wall is left out, which also keeps the divisor below at 33 or more.
			if (type == 1) {
				distance = cameraX - minX;
				if (distance > 32) {
					direction = 1;
				} else if (distance < -32) {
					direction = 2;
					distance = -distance;
				} else {
					continue;
				}
				// Slopes 7 to 10 are the box edges' offsets from the camera, shifted up 8 bits and
				// divided by the camera's distance from the occluder's plane.
				activeOccluders[activeOccluderCount++] = new int[] {direction, minX, maxX, minZ, maxZ, minY, maxY,
						(minZ - cameraZ << 8) / distance, (maxZ - cameraZ << 8) / distance, (minY - cameraY << 8) / distance,
						(maxY - cameraY << 8) / distance};
			} else if (type == 2) {
				distance = cameraZ - minZ;
				if (distance > 32) {
					direction = 3;
				} else if (distance < -32) {
					direction = 4;
					distance = -distance;
				} else {
					continue;
				}
				activeOccluders[activeOccluderCount++] = new int[] {direction, minX, maxX, minZ, maxZ, minY, maxY,
						(minX - cameraX << 8) / distance, (maxX - cameraX << 8) / distance, (minY - cameraY << 8) / distance,
						(maxY - cameraY << 8) / distance};
			} else if (type == 4) {
				// A floor hides what is below it only when the camera is well above it.
				distance = minY - cameraY;
				// Heights grow downwards, so a distance above 128 means the camera is more than
				// 128 above the floor.
				if (distance <= 128) {
					continue;
				}
				activeOccluders[activeOccluderCount++] = new int[] {5, minX, maxX, minZ, maxZ, minY, maxY,
						(minX - cameraX << 8) / distance, (maxX - cameraX << 8) / distance, (minZ - cameraZ << 8) / distance,
						(maxZ - cameraZ << 8) / distance};
			}
		}
	}

	/**
	 * A tile is hidden when its four corners, raised by rise, are all behind occluders.
	 */
	private boolean isTileOccluded(int z, int x, int y, int rise) {
		// With no active occluders nothing is hidden, and the heights are not read.
		if (activeOccluderCount == 0) {
			return false;
		}
		int worldX = x * 128;
		int worldZ = y * 128;
		// The test points are inset by one unit, so they lie inside the tile rather than on its
		// shared edges.
		return isOccluded(worldX + 1, heights[z][x][y] + rise, worldZ + 1)
				&& isOccluded(worldX + 127, heights[z][x + 1][y] + rise, worldZ + 1)
				&& isOccluded(worldX + 127, heights[z][x + 1][y + 1] + rise, worldZ + 127)
				&& isOccluded(worldX + 1, heights[z][x][y + 1] + rise, worldZ + 127);
	}

	/**
	 * Whether a world point is behind one of the active occluders, seen from the camera.
	 */
	private static boolean isOccluded(int x, int y, int z) {
		// Each active occluder's box widens behind it by its slopes, kept in 8-bit fixed point.
		// Take a camera 512 east of a type 1 wall whose minZ lies 256 north of the camera. Slope 7
		// is (256 << 8) / 512 = 128, so a point 512 further west is tested against minZ + (128 *
		// 512 >> 8) = minZ + 256.
		for (int i = 0; i < activeOccluderCount; i++) {
			int[] occluder = activeOccluders[i];
			int direction = occluder[0];
			if (direction == 1 || direction == 2) {
				// Direction 1 has the camera on the larger-x side, so only points with smaller x
				// are behind the wall; direction 2 is the reverse. Points on the occluder's plane
				// or in front of it never count.
				int behind = direction == 1 ? occluder[1] - x : x - occluder[1];
				if (behind <= 0) {
					continue;
				}
				int minZ = occluder[3] + (occluder[7] * behind >> 8);
				int maxZ = occluder[4] + (occluder[8] * behind >> 8);
				int minY = occluder[5] + (occluder[9] * behind >> 8);
				int maxY = occluder[6] + (occluder[10] * behind >> 8);
				if (z >= minZ && z <= maxZ && y >= minY && y <= maxY) {
					return true;
				}
			} else if (direction == 3 || direction == 4) {
				int behind = direction == 3 ? occluder[3] - z : z - occluder[3];
				if (behind <= 0) {
					continue;
				}
				int minX = occluder[1] + (occluder[7] * behind >> 8);
				int maxX = occluder[2] + (occluder[8] * behind >> 8);
				int minY = occluder[5] + (occluder[9] * behind >> 8);
				int maxY = occluder[6] + (occluder[10] * behind >> 8);
				if (x >= minX && x <= maxX && y >= minY && y <= maxY) {
					return true;
				}
			} else if (direction == 5) {
				// A floor (direction 5) hides only points below it; heights grow downwards, so a
				// larger y is lower.
				int behind = y - occluder[5];
				if (behind <= 0) {
					continue;
				}
				int minX = occluder[1] + (occluder[7] * behind >> 8);
				int maxX = occluder[2] + (occluder[8] * behind >> 8);
				int minZ = occluder[3] + (occluder[9] * behind >> 8);
				int maxZ = occluder[4] + (occluder[10] * behind >> 8);
				if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
					return true;
				}
			}
		}
		return false;
	}
}
