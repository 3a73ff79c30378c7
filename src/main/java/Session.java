/*
 * Wraps a socket for a message protocol and also holds static scene, terrain and menu helpers.
 * Reads go straight to the socket's input stream on the caller's thread. Writes are copied under
 * the object lock into a 5000-byte ring buffer, and the first write starts a worker that runs
 * run() to drain the buffer to the output stream. The two sides share readPos, writePos, closed
 * and ioError, and use wait/notifyAll on the instance to signal each other. close() marks the
 * session closed, wakes the worker and waits for it, so unsent bytes are flushed before the
 * streams are closed.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

final class Session implements Runnable {
	/**
	 * Sets the static sprite, font, sprite-array and music references to null; any check other
	 * than -1 first calls itself with -39, which clears the same fields.
	 */
	public static void reset(int check) {
		try {
			if (check != -1) {
				reset(-39);
			}
			pendingSession = null;
			textKey = null;
			textImport = null;
			textCrown = null;
			textDaysAgo = null;
			textRemove = null;
			textScroll = null;
			codec = null;
			slots = null;
			textWrap = null;
			table = null;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, (new StringBuffer()).append("sa.E(").append(check).append(')').toString());
		}
	}

	/**
	 * Rebases the loaded scene when the map region changes: entity paths, fine coordinates, the
	 * 104x104x4 tile grid, tile shadings and the walk target are all moved by the tile difference
	 * between the old and new region bases.
	 */
	static final void shiftScene(int chunkY, int chunkX, int offsetX, int plane, int offsetY, boolean flag) {
		boolean flowFlag = client.flowFlag;
		try {
			moveCount++;
			// Unless BaseWidget.hidden is set, the plane argument is ignored and plane 0 is used.
			if (!BaseWidget.hidden) {
				plane = 0;
			}
			// ~a == ~b is the same test as a == b, so nothing is done when region and plane are
			// unchanged.
			if (~chunkX == ~SceneObject.bufferSize && ~Frame.chunkY == ~chunkY && ~plane == ~ArrayPool.plane) {
				return;
			}
			ArrayPool.plane = plane;
			Frame.chunkY = chunkY;
			SceneObject.bufferSize = chunkX;
			AssetQueue.changeState(25, 23626);
			FileCache.drawTitle(true, null, flag, LandscapeLoader.loadingWait);
			int oldOffset = LocDefinition.mapOffset;
			int oldLight = DataBlock.sumLight;
			// Region bases are in tiles, 8 per chunk, offset by 6 chunks: chunkY 50 gives 352, and
			// moving to chunkY 51 gives 360, so deltaY is 8.
			DataBlock.sumLight = (chunkY - 6) * 8;
			int deltaY = DataBlock.sumLight + -oldLight;
			LocDefinition.mapOffset = 8 * (chunkX - 6);
			int newLight = DataBlock.sumLight;
			int deltaX = LocDefinition.mapOffset + -oldOffset;
			int newOffset = LocDefinition.mapOffset;
			// Each of the 16384 entity slots holds 10 path steps in tile units; fine coordinates
			// use 128 units per tile, so a shift of 8 tiles subtracts 1024.
			for (int index = 0; index < 16384; index++) {
				Entity entity = Sprite2.entryTable[index];
				if (entity != null) {
					for (int step = 0; step < 10; step++) {
						entity.pathX[step] -= deltaX;
						entity.pathY[step] -= deltaY;
					}
					entity.fineX -= deltaX * 128;
					entity.fineY -= deltaY * 128;
				}
			}
			for (int index = 0; index < 2048; index++) {
				Entity entity_1 = EntityList.entities[index];
				if (entity_1 != null) {
					// ~step > -11 means step < 10, the same bound as the loop above.
					for (int step = 0; ~step > -11; step++) {
						entity_1.pathX[step] -= deltaX;
						entity_1.pathY[step] -= deltaY;
					}
					entity_1.fineX -= deltaX * 128;
					entity_1.fineY -= deltaY * 128;
				}
			}
			InterfaceScreen.lastOpenedId = plane;
			ComponentContext.localPlayer.setPosition((byte) 67, false, offsetX, offsetY);
			// Walk the tiles in the direction of the shift so no source tile is overwritten before it is copied
			int startX = 0;
			int endX = 104;
			int stepX = 1;
			// ~deltaX > -1 holds only when deltaX is negative; then the copy runs from 103 down,
			// because the source srcX = x + deltaX lies below x.
			if (~deltaX > -1) {
				startX = 103;
				stepX = -1;
				endX = -1;
			}
			int startY = 0;
			int endY = 104;
			int stepY = 1;
			if (deltaY < 0) {
				startY = 103;
				stepY = -1;
				endY = -1;
			}
			for (int x = startX; x != endX; x += stepX) {
				for (int y = startY; y != endY; y += stepY) {
					int srcY = deltaY + y;
					int srcX = deltaX + x;
					for (int level = 0; level < 4; level++) {
						// The test means 0 <= srcX < 104 and 0 <= srcY < 104; with deltaX 8, x 100
						// reads srcX 108, so that column is emptied.
						if (~srcX <= -1 && srcY >= 0 && ~srcX > -105 && srcY < 104) {
							GroundObjects.tiles[level][x][y] = GroundObjects.tiles[level][srcX][srcY];
						} else {
							GroundObjects.tiles[level][x][y] = null;
							if (flowFlag) {
								GroundObjects.tiles[level][x][y] = GroundObjects.tiles[level][srcX][srcY];
							}
						}
					}
				}
			}
			// Walks the shading list from its last entry backwards, moving each entry by the shift
			// and unlinking any whose coordinates leave 0..103.
			TileShading tileshading = (TileShading) Cache.shadings.getLast(92);
			if (flowFlag || tileshading != null) {
				do {
					tileshading.bufferLength -= deltaY;
					tileshading.tileOffsetG -= deltaX;
					if (tileshading.tileOffsetG < 0 || tileshading.bufferLength < 0 || tileshading.tileOffsetG >= 104 || tileshading.bufferLength >= 104) {
						tileshading.unlink(!flag);
					}
					tileshading = (TileShading) Cache.shadings.previousCursor((byte) -19);
				} while (tileshading != null);
			}
			LandscapeLoader.ready = false;
			// ~targetX != -1 means targetX is not 0, so a zero target is left as it is and any
			// other target is moved with the scene.
			if (~FriendServerMessages.targetX != -1) {
				FriendServerMessages.targetX -= deltaX;
				DiskRequest.targetY -= deltaY;
			}
			MouseRecorder.activeIndex = -1;
			// The pending loader queues are cleared here, as their contents follow the old
			// region's coordinates.
			SceneLists.loader.clear((byte) 8);
			UnderlayDefinition.queue.clear((byte) 8);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, (new StringBuffer()).append("sa.C(").append(chunkY).append(',').append(chunkX).append(',').append(offsetX).append(',')
				.append(plane).append(',').append(offsetY).append(',').append(flag).append(')').toString());
		}
	}

	/**
	 * When the object is collected the session is closed; -32130 is the value close accepts
	 * without clearing pendingSession.
	 */
	@Override
	protected final void finalize() {
		try {
			close(-32130);
			finalizeCount++;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, (new StringBuffer()).append("sa.finalize(").append(')').toString());
		}
	}

	/**
	 * Returns the cached VisibilityMap for id, or builds one from file data and caches it.
	 */
	static final VisibilityMap loadDefinition(int check, int id) {
		try {
			VisibilityMap visibilitymap = (VisibilityMap) SceneObject.textureCache.findEntry(-1, id);
			lookupCount++;
			if (visibilitymap != null) {
				return visibilitymap;
			}
			byte data[] = AssetQueue.iconCache.getFile(id, 3, check - 15632);
			visibilitymap = new VisibilityMap();
			// A missing file still yields an empty map, and it is cached too, so later lookups for
			// that id return it without reading the file again.
			if (data != null) {
				visibilitymap.readUpdate(false, new ByteBuffer(data));
			}
			SceneObject.textureCache.releaseEntry(visibilitymap, id, 0);
			if (check != 15759) {
				interpolate(-5, (byte) 14, -117, -34);
			}
			return visibilitymap;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, (new StringBuffer()).append("sa.D(").append(check).append(',').append(id).append(')').toString());
		}
	}

	/**
	 * Samples noise at the four tile corners around (x, y) and blends them bilinearly, first along
	 * x for the top and bottom pairs, then along y.
	 */
	static final int interpolate(int x, byte check, int y, int scale) {
		try {
			int tileX = x / scale;
			interpolateCount++;
			// Java binds + before &, so this is x & (scale - 1), the offset inside the tile when
			// scale is a power of two: x 37 with scale 8 gives tileX 4, fracX 5.
			int fracX = x & -1 + scale;
			if (check != -60) {
				return 21;
			}
			int tileY = y / scale;
			int height00 = DataBlock.smoothNoise(tileX, (byte) -79, tileY);
			int fracY = y & -1 + scale;
			int height10 = DataBlock.smoothNoise(1 + tileX, (byte) -115, tileY);
			int height01 = DataBlock.smoothNoise(tileX, (byte) -67, 1 + tileY);
			int height11 = DataBlock.smoothNoise(1 + tileX, (byte) -75, 1 + tileY);
			int top = LockHolder.interpolate(fracX, height00, height10, scale, (byte) 73);
			int bottom = LockHolder.interpolate(fracX, height01, height11, scale, (byte) 73);
			return LockHolder.interpolate(fracY, top, bottom, scale, (byte) 73);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, (new StringBuffer()).append("sa.I(").append(x).append(',').append(check).append(',').append(y).append(',')
				.append(scale).append(')').toString());
		}
	}

	/**
	 * Reports how many bytes can be read without blocking, or 0 once the session is closed.
	 */
	final int available(byte check) throws IOException {
		try {
			availableCalls++;
			if (closed) {
				return 0;
			}
			int remainder;
			remainder = 102 % ((check - 31) / 33);
			return input.available();
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, (new StringBuffer()).append("sa.G(").append(check).append(')').toString());
		}
	}

	/**
	 * Closes the session; a second call returns at the closed check, so the wait below happens at
	 * most once.
	 */
	final void close(int check) {
		boolean flowFlag = client.flowFlag;
		try {
			if (check != -32130) {
				pendingSession = null;
			}
			closeCount++;
			if (closed) {
				return;
			}
			// notifyAll wakes run() from its wait so it can see closed, finish sending what is
			// buffered and leave its loop.
			synchronized (this) {
				closed = true;
				notifyAll();
			}
			if (workerThread != null) {
				if (flowFlag) {
					DataBlock.sleep((byte) -118, 1L);
				}
				// Wait until the writer thread has reported its state
				while (~workerThread.status == -1) {
					DataBlock.sleep((byte) -118, 1L);
				}
				// Only status 1 is treated as holding a Thread in value; joining it waits until
				// run() has flushed and closed the streams.
				if (workerThread.status == 1) {
					try {
						((Thread) workerThread.value).join();
					} catch (InterruptedException ex) {
					}
				}
			}
			workerThread = null;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, (new StringBuffer()).append("sa.J(").append(check).append(')').toString());
		}
	}

	@Override
	public final void run() {
		boolean flowFlag = client.flowFlag;
		try {
			try {
				// Drains the ring buffer to the socket until the session is closed
				while (true) {
					int start;
					int length;
					synchronized (this) {
						// Equal positions mean the buffer is empty; the loop exits only when it is
						// empty and closed, so queued bytes are always sent first.
						if (~writePos == ~readPos) {
							if (closed) {
								break;
							}
							try {
								wait();
							} catch (InterruptedException ex) {
							}
						}
						start = readPos;
						// A wrapped buffer is sent in two passes: readPos 4800 and writePos 100
						// sends 200 bytes to the array end, readPos wraps to 0, and the next pass
						// sends 100.
						if (readPos <= writePos) {
							length = writePos + -readPos;
							if (flowFlag) {
								length = 5000 + -readPos;
							}
						} else {
							length = 5000 + -readPos;
						}
					}
					// ~length < -1 means length > 0; a wake-up with nothing queued writes nothing.
					if (~length < -1) {
						try {
							output.write(buffer, start, length);
						} catch (IOException ex) {
							// The failure is not thrown here; the next write() sees ioError and
							// throws an IOException to its caller.
							ioError = true;
						}
						readPos = (length + readPos) % 5000;
						try {
							// Flushing only when the buffer has drained sends several queued
							// chunks in one flush.
							if (~readPos == ~writePos) {
								output.flush();
							}
						} catch (IOException ex) {
							ioError = true;
						}
					}
				}
				// Streams and socket are closed by the worker after its last write, not by
				// close(), so no write runs against a closed stream.
				try {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
					if (socket != null) {
						socket.close();
					}
				} catch (IOException ex) {
				}
				buffer = null;
			} catch (Exception exception) {
				SceneTile.reportError(16, null, exception);
			}
			runCount++;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, (new StringBuffer()).append("sa.run(").append(')').toString());
		}
	}

	/**
	 * Appends length bytes from data at offset to the ring buffer and wakes the worker; on a
	 * closed session the bytes are dropped.
	 */
	final void write(int length, int check, int offset, byte data[]) throws IOException {
		boolean flowFlag = client.flowFlag;
		try {
			writeCount++;
			if (closed) {
				return;
			}
			// A failure reported by the worker is thrown once and then cleared.
			if (ioError) {
				ioError = false;
				throw new IOException();
			}
			if (buffer == null) {
				buffer = new byte[5000];
			}
			synchronized (this) {
				for (int index = 0; (flowFlag && index == 0) || ~index > ~length; index++) {
					buffer[writePos] = data[index + offset];
					writePos = (1 + writePos) % 5000;
					// Queued bytes must stay below 4900: with readPos 0 the copy throws when
					// writePos reaches 4900, which keeps writePos from catching up with readPos,
					// where the buffer would read as empty.
					if ((4900 + readPos) % 5000 == writePos) {
						throw new IOException();
					}
				}
				if (check != 27132) {
					finalize();
				}
				// The worker is started on the first write and kept until close().
				if (workerThread == null) {
					workerThread = connector.startThread(this, 0, 3);
				}
				notifyAll();
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, (new StringBuffer()).append("sa.F(").append(length).append(',').append(check).append(',').append(offset).append(',')
				.append(data != null ? "{...}" : "null").append(')').toString());
		}
	}

	/**
	 * Sizes the option menu and places it inside whichever of three screen areas contains the
	 * point (Assets.counterB, BaseWidget.selectionState), clamping it to that area.
	 */
	static final void positionMenu(boolean flag) {
		boolean flowFlag = client.flowFlag;
		try {
			if (!flag) {
				slots = null;
			}
			renderCount++;
			int width = codec.measureWidth(TimingController.chooseOptionLabel);
			for (int index = 0; (flowFlag && index == 0) || ~UiAssets.optionCount < ~index; index++) {
				int optionWidth = codec.measureTaggedWidth(MusicDevice.menuTexts[index]);
				// ~a < ~b means a > b, so width becomes the widest of the label and every option
				// text, plus 8 below.
				if (~optionWidth < ~width) {
					width = optionWidth;
				}
			}
			width += 8;
			int height = 15 * UiAssets.optionCount + 21;
			// Area 0 covers x 5..515 and y 5..337; the menu is centred on x and clamped to 0..512
			// - width, and y - 4 is clamped to 0..334 - height.
			if (~Assets.counterB < -5 && ~BaseWidget.selectionState < -5 && Assets.counterB < 516 && ~BaseWidget.selectionState > -339) {
				IsaacRandom.active = true;
				int menuX = Assets.counterB - 4 - width / 2;
				if (~(menuX + width) < -513) {
					menuX = 512 + -width;
				}
				TileRenderer.viewHeight = 22 + 15 * UiAssets.optionCount;
				WallObject.flagCounter = width;
				if (menuX < 0) {
					menuX = 0;
				}
				SessionHandler.delayTicks = menuX;
				PacketBuffer.menuArea = 0;
				int menuY = BaseWidget.selectionState - 4;
				if (menuY + height > 334) {
					// Example: 3 options give height 66; y 320 gives menuY 316, and 316 + 66 >
					// 334, so menuY becomes 268.
					menuY = 334 - height;
				}
				if (menuY < 0) {
					menuY = 0;
				}
				Indices.menuTop = menuY;
			}
			// Area 1 covers x 554..742 and y 206..466; coordinates become relative to 553, 205 and
			// are clamped to widths 190 and heights 261.
			if (~Assets.counterB < -554 && ~BaseWidget.selectionState < -206 && Assets.counterB < 743 && ~BaseWidget.selectionState > -467) {
				PacketBuffer.menuArea = 1;
				IsaacRandom.active = true;
				WallObject.flagCounter = width;
				int menuX = -553 + Assets.counterB + -(width / 2);
				if (~menuX <= -1) {
					if (width + menuX > 190) {
						menuX = -width + 190;
						if (flowFlag) {
							menuX = 0;
						}
					}
				} else {
					menuX = 0;
				}
				SessionHandler.delayTicks = menuX;
				int menuY = -205 + BaseWidget.selectionState;
				clampY: {
					if (menuY < 0) {
						menuY = 0;
						if (!flowFlag) {
							break clampY;
						}
					}
					if (~(menuY + height) < -262) {
						menuY = 261 - height;
					}
				}
				TileRenderer.viewHeight = 22 + 15 * UiAssets.optionCount;
				Indices.menuTop = menuY;
			}
			// Area 2 covers x 18..495 and y 358..452; coordinates become relative to 17, 357 and
			// are clamped to widths 479 and heights 96.
			if (~Assets.counterB < -18 && ~BaseWidget.selectionState < -358 && Assets.counterB < 496 && BaseWidget.selectionState < 453) {
				IsaacRandom.active = true;
				WallObject.flagCounter = width;
				TileRenderer.viewHeight = 22 + UiAssets.optionCount * 15;
				PacketBuffer.menuArea = 2;
				int menuX = -(width / 2) + Assets.counterB - 17;
				clampX: {
					if (menuX < 0) {
						menuX = 0;
						if (!flowFlag) {
							break clampX;
						}
					}
					if (width + menuX > 479) {
						menuX = 479 + -width;
					}
				}
				SessionHandler.delayTicks = menuX;
				int menuY = -357 + BaseWidget.selectionState;
				if (~menuY <= -1) {
					if (menuY + height > 96) {
						menuY = -height + 96;
						if (flowFlag) {
							menuY = 0;
						}
					}
				} else {
					menuY = 0;
				}
				Indices.menuTop = menuY;
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, (new StringBuffer()).append("sa.B(").append(flag).append(')').toString());
		}
	}

	/**
	 * Fills exactly length bytes, looping because one stream read may return fewer; a read
	 * returning 0 or -1 ends with EOFException.
	 */
	final void readFully(int length, byte data[], int offset, int check) throws IOException {
		try {
			readCalls++;
			if (closed) {
				return;
			}
			while (~length < -1) {
				int count = input.read(data, offset, length);
				if (count <= 0) {
					throw new EOFException();
				}
				length -= count;
				offset += count;
			}
			int quotient = -56 / ((-34 - check) / 41);
		} catch (RuntimeException ex) {
			throw ExceptionWrapper.wrapException(ex, new StringBuffer("sa.A(").append(length).append(',').append(data != null ? "{...}" : "null").append(',').append(offset).append(',').append(check).append(')').toString());
		}
	}

	/**
	 * The 30 second read timeout makes a blocking read fail with a SocketTimeoutException instead
	 * of hanging, and TCP_NODELAY sends small writes without delay.
	 */
	Session(Socket socket, HostLink factory) throws IOException {
		ioError = false;
		closed = false;
		try {
			connector = factory;
			this.socket = socket;
			this.socket.setSoTimeout(30000);
			this.socket.setTcpNoDelay(true);
			input = this.socket.getInputStream();
			output = this.socket.getOutputStream();
		} catch (RuntimeException ex) {
			throw ExceptionWrapper.wrapException(ex, new StringBuffer("sa.<init>(").append(socket != null ? "{...}" : "null").append(',').append(factory != null ? "{...}" : "null").append(')').toString());
		}
	}

	/**
	 * Returns the next byte from the stream, -1 at its end, or 0 once the session is closed.
	 */
	final int read(int check) throws IOException {
		try {
			if (check != -30418) {
				textScroll = null;
			}
			readCount++;
			if (closed) {
				return 0;
			}
			return input.read();
		} catch (RuntimeException ex) {
			throw ExceptionWrapper.wrapException(ex, new StringBuffer("sa.H(").append(check).append(')').toString());
		}
	}

	private HostLink connector;
	private Socket socket;
	private InputStream input;
	private OutputStream output;
	/**
	 * Ring indices into buffer; run() advances readPos and write() advances writePos, both
	 * wrapping at 5000.
	 */
	private int readPos = 0;
	private int writePos = 0;
	/**
	 * Allocated by the first write and set to null by run() when it exits.
	 */
	private byte buffer[];
	/**
	 * Set by the worker on a failed write or flush; cleared when write() throws.
	 */
	private boolean ioError;
	/**
	 * Once true, reads, available and write return at once and the worker exits after sending what
	 * is queued.
	 */
	private boolean closed;
	/**
	 * Started by connector on the first write; close() waits on its status and then sets it to
	 * null.
	 */
	private HostRequest workerThread;
	/**
	 * The whole screen must be drawn anew (set by a state change, the window's paint, a new
	 * brightness); the next title or game frame draws it and clears the flag.
	 */
	static volatile boolean running = true;
	/**
	 * Call counters: each is incremented once per call of the method it counts.
	 */
	static int runCount = 0;
	static int finalizeCount;
	static int moveCount = 0;
	static int readCount = 0;
	static int lookupCount = 0;
	static int readCalls = 0;
	static Sprite2 textCrown;
	static int availableCalls = 0;
	static int interpolateCount = 0;
	static int renderCount = 0;
	static int writeCount = 0;
	static int closeCount;
	static int counterH = 0;
	static int counterM = 0;
	static int counterI;
	static int counterG = 0;
	static Sprite2 textScroll;
	static FontRenderer codec;
	static int pendingCount = 0;
	static Sprite slots[] = new Sprite[1000];
	static MusicDevice table;
	// Set when the whole canvas must be cleared before the loading bar is drawn again.
	static boolean clearScreenPending;
	static int sizeCounter = 0;
	static Sprite2 textKey;
	static Sprite2 textDaysAgo;
	static Sprite2 textWrap;
	static Sprite2 textRemove;
	static Sprite2 textImport;
	/**
	 * Set to null by reset() and by close() with any check other than -32130.
	 */
	static SpriteCanvas pendingSession;

	static {
		// Each text sprite is built once when the class loads; reset() sets them to null again.
		textWrap = Assets.fromText("(U5", true);
		textCrown = Assets.fromText("@cr1@", true);
		textImport = Assets.fromText("Import ready", true);
		textKey = Assets.fromText("K @whi@(X", true);
		textScroll = Assets.fromText("scroll:", true);
		textDaysAgo = Assets.fromText(" days ago", true);
		textRemove = Assets.fromText("Remove @whi@", true);
	}

	/** One of the frame images released by WidgetCache.clearStatics. */
	static IndexedSprite image;

	/** Icon of each map function on the minimap, parallel to Font2.mapFunctionX. */
	static Sprite[] mapFunctionSprites = new Sprite[1000];

	/** Width of each row of the round minimap, paired with Globals.minimapRowStarts. */
	static int[] minimapRowWidths;

	/** Scanline offsets used while item icons are drawn (SceneRenderer.buildItemSprite). */
	static int[] offsetsBuffer;

	/** Light edge colour of the scrollbar thumb. */
	static int scrollbarHighlight = 0x766654;

	/** Id of each queued sound effect (50 entries, AudioQueue.count in use). */
	static int[] soundIds = new int[50];
}
