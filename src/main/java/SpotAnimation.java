/**
 * Plays one animated effect at a position. The constructor resolves a definition by widgetId and,
 * unless its modelId is -1, the animation behind it. advance spends elapsed time frame by frame
 * using animation.faceIndices as durations, and sets complete after the last frame. getDelegate
 * then builds the model for the current frame, or frame -1 once complete. The class also holds
 * static helpers for condition checks, sprite assembly and a cached definition loader.
 */
final class SpotAnimation extends BaseWidget {
	
	/**
	 * Every condition must pass, and a null types array fails. Type 2 needs value < threshold,
	 * type 3 needs value > threshold, type 4 needs them to differ, and any other type needs them
	 * equal. For example, type 2 with threshold 5 and value 3 passes.
	 */
	static final boolean conditionsMet(byte i, InterfaceComponent conditions) {
		try {
			conditionCount++;
			if (conditions.types == null)
				return false;
			int guard = -95 / ((i - 14) / 35);
			for (int index = 0; ~index > ~conditions.types.length; index++) {
				int value = Entity.computeValue(conditions, index, (byte) -118);
				int threshold = conditions.thresholds[index];
				if (conditions.types[index] == 2) {
					if (~value <= ~threshold)
						return false;
				} else if (~conditions.types[index] == -4) {
					if (~threshold <= ~value)
						return false;
				} else if (conditions.types[index] == 4) {
					if (~threshold == ~value)
						return false;
				} else if (~threshold != ~value)
					return false;
			}
			return true;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception,
					"va.B(" + i + ',' + (conditions != null ? "{...}" : "null")
							+ ')');
		}
	}

	@Override
	final Model getDelegate(boolean flag) {
		try {
			rebuildCount++;
			if (!flag)
				pixelGrid = null;
			final SpotAnimationDefinition definition = NpcDefinition
					.loadSprite(64, widgetId);
			Model model;
			// An unfinished effect shows its current frame. A finished one, or any effect in debug
			// mode, is built with frame -1.
			if (!complete) {
				model = definition.buildModel(553, currentIndex);
				if (client.debugMode)
					model = definition.buildModel(553, -1);
			} else
				model = definition.buildModel(553, -1);
			if (model == null)
				return null;
			return model;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception,
					"va.C(" + flag + ')');
		}
	}

	/**
	 * Assembles an IndexedSprite from the first entries of several shared static arrays and the
	 * shared palette.
	 */
	static final IndexedSprite createRecord(int i) {
		try {
			createCount++;
			final IndexedSprite indexedsprite = new IndexedSprite();
			indexedsprite.fullWidth = LinkedCache.spriteWidth;
			indexedsprite.fullHeight = TextureProvider.soundCount;
			indexedsprite.offsetX = SpriteOffsets.cacheSizes[0];
			indexedsprite.offsetY = Font2.offsets[0];
			indexedsprite.width = SceneCollisionMap.heightCache[0];
			indexedsprite.height = HeightTable.heights[0];
			indexedsprite.palette = InterfaceController.bufferCache;
			indexedsprite.pixels = SpritePixels.dataBlocks[0];
			GameWindow.clearReferences(12121 ^ i);
			if (i != -12074)
				releaseStatics((byte) -6);
			return indexedsprite;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception,
					"va.E(" + i + ')');
		}
	}

	/**
	 * Advances only while frames remain. For durations [4, 6] with delta 7, elapsed 7 > 4 leaves 3
	 * on frame 1, and 3 does not exceed 6, so it stays there. An elapsed time equal to a frame's
	 * duration does not advance.
	 */
	final void advance(int delta, int flags) {
		try {
			advanceCount++;
			if (complete)
				return;
			elapsed += delta;
			if (flags != 0)
				getDelegate(true);
			while (~elapsed < ~animation.faceIndices[currentIndex]) {
				elapsed -= animation.faceIndices[currentIndex];
				currentIndex++;
				// currentIndex is left past the last frame, so callers must use complete rather
				// than index it.
				if (currentIndex >= animation.surfaceTextureIds.length) {
					complete = true;
					break;
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "va.A("
					+ delta + ',' + flags + ')');
		}
	}

	/**
	 * Returns the cached loader for id, and otherwise builds one from the primary stream's file
	 * and stores it under id. When the file is missing, an empty loader still runs restoreState
	 * and is cached.
	 */
	static final GameLoader loadDefinition(int id, int check) {
		try {
			checkCount++;
			final GameLoader gameloader = (GameLoader) Entity.cacheStore
					.findEntry(31335 ^ check, id);
			if (gameloader != null)
				return gameloader;
			if (check != -31336)
				addIgnoreLabel = null;
			final byte data[] = StateHolder.primaryStream.getFile(id, 4,
					127);
			final GameLoader loaded = new GameLoader();
			if (data != null)
				loaded.readPackets(0, new ByteBuffer(data), id);
			loaded.restoreState((byte) 113);
			Entity.cacheStore.releaseEntry(loaded, id, 0);
			return loaded;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception,
					"va.D(" + id + ',' + check + ')');
		}
	}

	/**
	 * Only -128 clears the references.
	 */
	public static void releaseStatics(byte i) {
		try {
			if (i == -128) {
				fontRenderer = null;
				worldLabel = null;
				widgetCache = null;
				mapSceneLabel = null;
				spriteCanvas = null;
				addIgnoreLabel = null;
				mapEdgeLabel = null;
				messagePrompt = null;
				moderatorLabel = null;
				pixelGrid = null;
				cyanLabel = null;
				audioBuffer = null;
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception,
					"va.F(" + i + ')');
		}
	}

	SpotAnimation(int widgetId, int baseX, int baseY, int offsetX,
			int offsetY, int offset, int size) {
		try {
			complete = false;
			elapsed = 0;
			currentIndex = 0;
			this.widgetId = widgetId;
			// endOffset is size + offset; for example, size 10 with offset 5 gives 15.
			endOffset = size - -offset;
			this.baseY = baseY;
			this.offsetX = offsetX;
			this.baseX = baseX;
			this.offsetY = offsetY;
			final int animationType = NpcDefinition
					.loadSprite(64, this.widgetId).modelId;
			// A modelId of -1 leaves nothing to play, so the widget starts complete and
			// animation stays null.
			if (animationType != -1) {
				complete = false;
				animation = ExceptionWrapper.getCachedDefinition(-1,
						animationType);
			} else
				complete = true;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception,
					"va.<init>(" + widgetId + ',' + baseX + ',' + baseY + ','
							+ offsetX + ',' + offsetY + ',' + offset + ',' + size + ')');
		}
	}

	boolean				complete;
	private int			currentIndex;
	/**
	 * Time carried into the current frame, always below or equal to its duration after advance.
	 */
	private int			elapsed;
	int					endOffset;
	int					baseX;
	int					baseY;
	int					offsetX;
	int					offsetY;
	private int			widgetId;
	private AnimationDefinition	animation;
	static int			checkCount;
	static int			conditionCount;
	static int			rebuildCount;
	static int			advanceCount;
	static int			createCount;
	static FontRenderer	fontRenderer	= null;
	static Sprite2		worldLabel		= Assets.fromText("@yel@World", true);
	static LinkedCache	widgetCache		= new LinkedCache(32);
	static Sprite2		mapSceneLabel	= Assets.fromText("mapscene", true);
	static SpriteCanvas	spriteCanvas	= null;
	static Sprite2		addIgnoreLabel	= Assets.fromText("Add ignore @whi@",
												true);
	static Sprite2		mapEdgeLabel	= Assets.fromText("mapedge", true);
	static Sprite2		messagePrompt	= Assets.fromText(
												"Enter message to send to ",
												true);
	static int			spareCount		= 0;
	static Sprite2		moderatorLabel	= Assets
												.fromText(
														"Moderator option: Mute player for 48 hours: <ON>",
														true);
	static int[][]			pixelGrid		= null;
	static Sprite2		cyanLabel		= Assets.fromText("cyan:", true);
	static AudioMixer	audioBuffer		= null;
	static volatile int	stateVersion	= 0;

	/**
	 * Urgent archive requests sent to the update server and waiting for their reply, keyed
	 * (archive << 16) + group; on a reconnect they move back to GameState.pool to be resent.
	 */
	static LinkedCache pendingNodes = new LinkedCache(4096);
}
