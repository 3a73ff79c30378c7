/**
 * Holds static text sprites, counters and scratch state, plus per-instance tile offset fields, and
 * uses them from a few static helpers. concatBuffers checks its input and hands the whole array to
 * joinBuffers, which puts nullBuffer in place of null entries and joins the byte contents into a
 * new Sprite2. flushCaches releases caches in stages, and smoothTile resets an 8x8 block of
 * NpcEntity.lightingGrid from its neighbours. Each static method counts its calls and rethrows any
 * RuntimeException through ExceptionWrapper, tagged with its arguments.
 */
final class TileShading extends Node {

	int tileOffsetQ;
	static int layerIndex;
	static Sprite2 addPlayerPrompt;
	static int sizeS;
	static IndexedSprite renderState;
	int tileOffsetK;
	private static Sprite2 nullBuffer;
	int bufferLength;
	static Sprite2 redstoneSprite;
	int tileOffsetG;
	static Sprite2 backhmidSprite;
	static int[] scratchBuffer;
	static int joinCount;
	static int smoothCount;
	int tileOffsetB;
	static Sprite2 glowSprite;
	int tileOffsetW;
	static Sprite2 separator;
	static int concatCount;
	static Sprite2 nameprompt;
	static boolean dirtyFlag;
	int tileOffsetO;
	static int phase;
	int tileOffsetA = 0;
	static int lastIndex;
	static int bufferCapacity;
	static int flushCount;
	int tileOffsetT = -1;
	static int flagF;
	int tileOffsetH;
	int tileOffsetAb;
	int tileOffsetI;

	static {
		redstoneSprite = Assets.fromText("redstone1", true);
		lastIndex = -1;
		sizeS = 0;
		// Fifty-int scratch array; reset and concatBuffers (with mode -20 or above) set it to
		// null.
		scratchBuffer = new int[50];
		nullBuffer = Assets.fromText("null", true);
		separator = Assets.fromText("Sep", true);
		phase = 0;
		bufferCapacity = 256;
		addPlayerPrompt = Assets.fromText("Enter name of player to add to list", true);
		nameprompt = Assets.fromText("Enter name:", true);
		layerIndex = 0;
		backhmidSprite = Assets.fromText("backhmid2", true);
		glowSprite = Assets.fromText("glow3:", true);
	}

	/**
	 * When clear is true, smoothTile runs while nullBuffer is still set, and nullBuffer, separator
	 * and scratchBuffer are cleared only after that call.
	 */
	public static void reset(boolean clear) {
		try {
			renderState = null;
			addPlayerPrompt = null;
			glowSprite = null;
			nameprompt = null;
			redstoneSprite = null;
			backhmidSprite = null;
			if (clear) {
				smoothTile(-71, true, -89, -90);
			}
			nullBuffer = null;
			separator = null;
			scratchBuffer = null;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception,
					new StringBuffer("jc.D(").append(clear).append(')').toString());
		}
	}

	static final Sprite2 concatBuffers(int mode, Sprite2[] sprites) {
		try {
			concatCount++;
			// Any mode of -20 or higher, for example 0, sets scratchBuffer to null before the
			// join.
			if (mode >= -20) {
				scratchBuffer = null;
			}
			// Fewer than two sprites throws IllegalArgumentException, which is then wrapped with
			// this method's arguments.
			if (sprites.length < 2) {
				throw new IllegalArgumentException();
			}
			// Mode 1 is passed, so joinBuffers leaves nameprompt in place.
			return joinBuffers(sprites, 1, 0, sprites.length);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception,
					new StringBuffer("jc.C(").append(mode).append(',').append(sprites != null ? "{...}" : "null").append(')')
							.toString());
		}
	}

	static final void flushCaches(int d) {
		try {
			// mainCache is released on every call, and the other caches only when d is 0.
			PacketBuffer.mainCache.releaseAll(-17);
			if (d != 0) {
				return;
			}
			Cache.table.releaseAll(-17);
			flushCount++;
			// When d is 0, d ^ 0xffffffef equals 0xffffffef, which is -17, the same argument the
			// other releaseAll calls get.
			Resources.cache.releaseAll(d ^ 0xffffffef);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, new StringBuffer("jc.E(").append(d).append(')').toString());
		}
	}

	/**
	 * x + 7 and z + 7 must lie within layer y of lightingGrid, and x and z must not be negative,
	 * or the indexing throws.
	 */
	static final void smoothTile(int z, boolean dummy, int y, int x) {
		try {
			smoothCount++;
			if (!dummy) {
				phase = 6;
			}
			// clear the 8x8 block
			for (int dx = 0; dx < 8; dx++) {
				for (int dz = 0; dz < 8; dz++) {
					NpcEntity.lightingGrid[y][x + dx][z + dz] = 0;
				}
			}
			// copy the neighbouring edges into the block's first row and column
			if (x > 0) {
				for (int dz = 1; dz < 8; dz++) {
					NpcEntity.lightingGrid[y][x][z + dz] = NpcEntity.lightingGrid[y][x - 1][z + dz];
				}
			}
			if (z > 0) {
				for (int dx = 1; dx < 8; dx++) {
					NpcEntity.lightingGrid[y][x + dx][z] = NpcEntity.lightingGrid[y][x + dx][z - 1];
				}
			}
			// The corner cell takes the first non-zero value, checked in this order: left (x - 1),
			// then above (z - 1), then diagonal. For x = 8 and z = 0, only the left cell [7][0]
			// can be used.
			if (x > 0 && NpcEntity.lightingGrid[y][x - 1][z] != 0) {
				NpcEntity.lightingGrid[y][x][z] = NpcEntity.lightingGrid[y][x - 1][z];
				return;
			}
			if (z > 0 && NpcEntity.lightingGrid[y][x][z - 1] != 0) {
				NpcEntity.lightingGrid[y][x][z] = NpcEntity.lightingGrid[y][x][z - 1];
				return;
			}
			if (x > 0 && z > 0 && NpcEntity.lightingGrid[y][x - 1][z - 1] != 0) {
				NpcEntity.lightingGrid[y][x][z] = NpcEntity.lightingGrid[y][x - 1][z - 1];
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception,
					new StringBuffer("jc.A(").append(z).append(',').append(dummy).append(',').append(y).append(',').append(x)
							.append(')').toString());
		}
	}

	/**
	 * Two passes: the first sums the lengths, so the output array is allocated once, and the
	 * second copies each sprite's bytes one after another. For lengths 3 and 5, an 8-byte array is
	 * built and the second sprite starts at position 3.
	 */
	private static final Sprite2 joinBuffers(Sprite2[] sprites, int mode, int start, int count) {
		boolean flowFlag = client.flowFlag;
		try {
			joinCount++;
			int length = 0;
			// when the flag is set, the first pass runs without the bound check
			for (int i = 0; (flowFlag && i == 0) || i < count; i++) {
				if (sprites[i + start] == null) {
					// The substitution writes into the caller's array, so later reads of that slot
					// return nullBuffer.
					sprites[start + i] = nullBuffer;
				}
				length += sprites[start + i].length;
			}
			byte[] joined = new byte[length];
			int pos = 0;
			for (int i = 0; (flowFlag && i == 0) || i < count; i++) {
				Sprite2 sprite = sprites[i + start];
				ArrayUtil.copy(sprite.bytes, 0, joined, pos, sprite.length);
				pos += sprite.length;
			}
			Sprite2 sprite = new Sprite2();
			// Any mode other than 1 also sets the static nameprompt to null.
			if (mode != 1) {
				nameprompt = null;
			}
			sprite.length = length;
			sprite.bytes = joined;
			return sprite;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception,
					new StringBuffer("jc.B(").append(sprites != null ? "{...}" : "null").append(',').append(mode).append(',')
							.append(start).append(',').append(count).append(')').toString());
		}
	}

	/** One of the frame images released by WidgetCache.clearStatics. */
	static IndexedSprite image;

	/** Master music volume, 0 to 256 (256 is unity gain). */
	static int volume = 256;
}
