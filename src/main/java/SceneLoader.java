/**
 * Holds per-loader scratch buffers and tables sized in the constructor, plus static scene-loading
 * routines. encodeBase37 turns a positive long into text one base-37 digit at a time.
 * addLocObjects decodes a stream of location objects and places those inside an 8-by-8 tile window
 * at a rotated spot. applyTileShadows clears one flag bit over a 64-by-64 area of the collision
 * maps, then decodes four planes of tile data. restoreState copies pending input state into live
 * fields under a lock, and releaseStatics drops the statics.
 */
final class SceneLoader {
	int[] lightValues = new int[6];
	boolean[] activeFlags;
	int[][] rowTable;
	byte[] inputBuffer;
	byte opcode;
	byte[] dataBuffer;
	int[] objectIds;
	int[] shadowBuffer;
	int offsetY;
	int sampleCount;
	int offsetX;
	int posZ;
	int cursor;
	byte[] auxBuffer;
	int[][] regionIds;
	int levelIndex;
	int groupIndex;
	byte[] outputBuffer;
	int[][] weightTable;
	byte[][] bufferRows = new byte[6][258];
	int bitPos;
	boolean[] visited;
	int planeCount;
	int histogram[] = new int[257];
	byte[] rawBuffer;
	int heightBase;
	int tileCount;
	int fillIndex;
	int posX;
	int posY;
	byte[] colorData;
	static Sprite2 tagLabel = Assets.fromText("@gr1@", true);
	static SpriteCanvas textureLoader;
	static boolean debugMode = false;
	int tileFlags;

	static final Sprite2 encodeBase37(byte b, long l) {
		try {
			encodeCount++;
			// Zero, negatives and values at or past the upper bound give null. So does any value
			// whose last digit is 0.
			if (l <= 0L || l >= 6582952005840035281L)
				return null;
			if (l % 37L == 0L)
				return null;
			int length = 0;
			long remaining = l;
			// A b of -48 or more also sets lastCode to -87.
			if (b >= -48)
				lastCode = -87;
			// count the base-37 digits
			do {
				remaining /= 37L;
				length++;
			} while (remaining != 0L);
			byte[] chars = new byte[length];
			// Fills from the right, taking the lowest digit on each pass. For example, 38 has two
			// digits, both 1, so the text is alphabet[1] twice.
			do {
				int digit = (int) (l % 37L);
				l /= 37L;
				chars[--length] = EntityList.alphabet[digit];
			} while (l != 0L);
			Sprite2 text = new Sprite2();
			text.bytes = chars;
			text.length = chars.length;
			return text;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "gd.D(" + b + ',' + l + ')');
		}
	}

	static final void addLocObjects(int originX, int minTileA, Scene sink, int planeIdx, int plane, int originY, SceneCollisionMap[] collisionMaps, int seed, int rotSeed, byte[] data, int minTileB) {
		boolean bool = client.debugFlag;
		try {
			renderCount++;
			// A seed of 97 or less first runs restoreState.
			if (seed <= 97)
				restoreState(-27);
			// Object ids arrive as smart-coded deltas starting from -1, so a first delta of 1
			// gives id 0. A delta of 0 ends the stream.
			int offsetA = -1;
			ByteBuffer buf = new ByteBuffer(data);
			for (; ; ) {
				int delta = buf.readUnsignedSmart((byte) 53);
				if (delta == 0)
					break;
				offsetA += delta;
				int offsetB = 0;
				for (; ; ) {
					int ob = buf.readUnsignedSmart((byte) 39);
					if (ob == 0)
						break;
					// Positions are deltas too, stored plus one so that 0 can end an object's
					// list. For example, offsetB 4677 gives lx 5, ly 9 and plane 1.
					offsetB += ob - 1;
					// bits 0-5 hold the tile x, bits 6-11 the tile y and the bits above the plane
					int lx = offsetB & 63;
					int depth = offsetB >> 808406348;
					int ly = offsetB >> -1437014554 & 63;
					// The attribute byte is read for every entry, even one outside the window, so
					// the stream stays aligned. Its low two bits become data3 and the bits above
					// them become rot.
					int attr = buf.readUnsignedByte(10260);
					int data3 = attr & 3;
					int rot = attr >> 610429410;
					// Only the requested plane and the 8-by-8 window at (minTileA, minTileB) are
					// placed. The offsets within the chunk are rotated by rotSeed together with
					// the loc's renderMode and priority.
					if (depth == plane && ly >= minTileB && ly < minTileB + 8 && minTileA <= lx && lx < minTileA + 8) {
						LocDefinition loc = EntityRegistry.getDefinition(offsetA, 0);
						int offsetXValue = AnimationDefinition.rotateOrientation((byte) 122, rotSeed, loc.renderMode, lx & 7, ly & 7, loc.priority, data3);
						int offsetYValue = LocOffsets.computeOffset(ly & 7, loc.priority, loc.renderMode, rotSeed, 127, lx & 7, data3);
						int placeLocX = offsetXValue + originX;
						int placeLocY = offsetYValue + originY;
						// Placements on the outer border or outside the grid are dropped.
						if (placeLocX > 0 && placeLocY > 0 && placeLocX < 103 && placeLocY < 103) {
							int mapIndex = planeIdx;
							// Flag 2 on plane 1 lowers the collision plane by one. A result below
							// 0 passes a null map.
							if ((Map.tileFlags[1][placeLocX][placeLocY] & 2) == 2)
								mapIndex -= 1;
							SceneCollisionMap lmc = null;
							if (mapIndex >= 0)
								lmc = collisionMaps[mapIndex];
							WallDecoration.placeLocation(placeLocX, placeLocY, (byte) 39, sink, (data3 + rotSeed) & 3, rot, offsetA, planeIdx, lmc);
							if (bool)
								break;
						}
					}
				}
				if (bool)
					break;
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "gd.E(" + originX + ',' + minTileA + ',' + (sink != null ? "{...}" : "null") + ',' + planeIdx + ',' + plane + ',' + originY + ',' + (collisionMaps != null ? "{...}" : "null") + ',' + seed + ',' + rotSeed + ',' + (data != null ? "{...}" : "null") + ',' + minTileB + ')');
		}
	}

	static final void applyTileShadows(int offsetX, int planeSel, int sampleSel, SceneCollisionMap[] collisionMaps, int baseX, int baseIdx, byte[] data) {
		boolean bool = client.debugFlag;
		try {
			int i = baseIdx;
			// the debug flag makes the first pass run even when baseIdx is 4 or more
			if (bool || i < 4)
				do {
					int x = 0;
					do {
						int y = 0;
						do {
							// Clears bit 24 (-16777217 is ~0x1000000) on each plane from baseIdx
							// to 3, skipping the border and tiles past 102.
							if (x + baseX > 0 && baseX + x < 103 && y + offsetX > 0 && offsetX + y < 103)
								collisionMaps[i].flags[x + baseX][offsetX + y] = InterfaceComponent.bitwiseAnd(collisionMaps[i].flags[x + baseX][offsetX + y], -16777217);
							y++;
						} while (y < 64);
						x++;
					} while (x < 64);
					i++;
				} while (i < 4);
			loadCount++;
			ByteBuffer buf = new ByteBuffer(data);
			// Decodes all four planes whatever baseIdx is, in plane, x, y order with y fastest,
			// because the buffer is read in sequence.
			int idxA = 0;
			do {
				int xStep = 0;
				do {
					int yStep = 0;
					do {
						CachedFile.decodeTile(0, planeSel, sampleSel, (byte) -127, buf, baseX + xStep, offsetX + yStep, idxA);
						yStep++;
					} while (yStep < 64);
					xStep++;
				} while (xStep < 64);
				idxA++;
			} while (idxA < 4);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "gd.A(" + offsetX + ',' + planeSel + ',' + sampleSel + ',' + (collisionMaps != null ? "{...}" : "null") + ',' + baseX + ',' + baseIdx + ',' + (data != null ? "{...}" : "null") + ')');
		}
	}

	SceneLoader() {
		activeFlags = new boolean[256];
		weightTable = new int[6][258];
		rowTable = new int[6][258];
		regionIds = new int[6][258];
		outputBuffer = new byte[4096];
		rawBuffer = new byte[18002];
		inputBuffer = new byte[18002];
		offsetY = 0;
		bitPos = 0;
		auxBuffer = new byte[256];
		objectIds = new int[256];
		visited = new boolean[16];
		shadowBuffer = new int[16];
	}

	public static void releaseStatics(byte b) {
		try {
			// throws ArithmeticException when (b - 15) / 54 is zero
			int guard = -40 % ((b - 15) / 54);
			// A b from -38 to 68 makes the quotient zero, so the exception is wrapped and thrown
			// before any field is cleared. Any other b clears all five fields.
			tagLabel = null;
			textureLoader = null;
			worldSource = null;
			timeLabel = null;
			intCache = null;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "gd.C(" + b + ')');
		}
	}

	static final void restoreState(int i) {
		try {
			// The copies are made under the WidgetCache.tickState lock. volatileFlag is read into
			// pressState before it is reset to 0, so that order must stay.
			synchronized (WidgetCache.tickState) {
				Mouse.buttonDown = SessionHandler.generation;
				UnderlayDefinition.stateCode = WidgetCache.frameFlag;
				Frame.mouseY = WidgetCache.pendingFlag;
				MouseHandler.pressState = UiAssets.volatileFlag;
				Assets.counterB = PacketBuffer.pressX;
				BaseWidget.selectionState = LoadingScreen.state;
				ItemAction.lastTimestamp = Display.lastPressTime;
				UiAssets.volatileFlag = 0;
			}
			// Any i but 37 repeats the copy once through restoreState(37), so clearCount rises by
			// two.
			if (i != 37)
				restoreState(37);
			clearCount++;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "gd.B(" + i + ')');
		}
	}

	static int clearCount = 0;
	static int updateCount = 0;
	static int renderCount = 0;
	static int loadCount = 0;
	static int encodeCount = 0;
	static int lastCode = 0;
	static Sprite2 timeLabel = Assets.fromText("Earlier today", true);
	static LinkedCache intCache = new LinkedCache(4096);
	static ResourceRequest worldSource;
	static int loadedRegions = 0;
	static byte flagByte = 0;


	/** One of the frame images released by WidgetCache.clearStatics. */
	static IndexedSprite image;

	/** Camera height (z), eased toward the ground height under the camera focus. */
	static int mapSeed;
}
