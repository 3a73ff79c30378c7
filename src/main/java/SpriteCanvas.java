/*
 * An abstract canvas that holds an off-screen pixel array and its x/y offsets, plus static
 * helpers. The helpers seed and blur a 128-column flame buffer, clear fixed-size hash and key
 * tables, refresh cached walk data, switch the selected scene, and compute a logarithmic scale.
 * Subclasses supply drawOnComponent and paintGraphics, while paintBuffer hands pixelData and the
 * offsets to Canvas2. Most methods bump their own static call counter and rethrow any
 * RuntimeException wrapped with a tag holding the method id and its arguments. Loops are written
 * as state machines in which client.loopFlag decides whether the body runs once before the first
 * bound check.
 */
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

abstract class SpriteCanvas {

	static int frameCount;
	static int drawCalls;
	static int blurPassCount;
	/**
	 * Off-screen image for this canvas; nothing shown here reads or writes it.
	 */
	Image backBuffer;
	/**
	 * Horizontal offset passed with pixelData to Canvas2.setPixelBuffer in paintBuffer.
	 */
	int offsetX;
	static int setStateCount;
	static int clearCount;
	static int resetCount;
	int offsetY;
	static int selectionCount;
	/**
	 * Pixel array handed to Canvas2.setPixelBuffer by paintBuffer.
	 */
	int[] pixelData;
	/**
	 * Built at class load with argument 64, then set to null by resetStatics, and by
	 * flushCachedEntries when its level is 7 or less.
	 */
	static WidgetCache spriteCache = new WidgetCache(64);
	static Sprite2 backvmidSprite;
	static int bufferSize;
	static boolean disabledFlag = false;
	static SpriteCanvas currentInstance;
	static int logCount;
	static ComponentContext currentPanel;
	static Sprite2 loadingSprite;
	static Sprite2 loadedSprite;
	static Sprite2 examineSprite;
	static boolean initialized;
	static Sprite2 fontsSprite;
	
	static {
		// Set once here; no method shown changes it.
		bufferSize = 128;
		backvmidSprite = Assets.fromText("backvmid2", true);
		loadedSprite = Assets.fromText("Loaded sprites", true);
		loadingSprite = Assets.fromText(")3)3)3", true);
		fontsSprite = Assets.fromText("Loading fonts )2 ", true);
		examineSprite = Assets.fromText("Examine @lre@", true);
	}

	static final void flushCachedEntries(int level) {
		boolean flag = client.loopFlag;
		try {
			clearCount++;
			int index = 0;
			int state;
			// When loopFlag is true the state starts at 0, so the loop body runs before the bound
			// is first tested, as in a do-while.
			if(flag)
				state = 0;
			else
				state = 1;
			for(;;) {
				if(state != 0) {
					// The loop stops once index reaches defaultIdx; the spriteCache is dropped
					// only for levels 7 and below.
					if(NpcDefinition.defaultIdx <= index) {
						if(level <= 7)
							spriteCache = null;
						break;
					}
					state = 0;
				} else {
					// The first NpcDefinition.defaultIdx ids from bufferData are looked up, and
					// ids with no entry are skipped.
					int id = TileRenderer.bufferData[index];
					NpcEntity panel = Sprite2.entryTable[id];
					if(panel != null)
						Sprite2.updateWalk(panel.definitionSource.cacheKey, panel, -110);
					index++;
					state = 1;
				}
			}
		} catch(RuntimeException ex) {
			// The tag records the level argument so that a failure can be traced to this call.
			throw ExceptionWrapper.wrapException(ex, new StringBuffer("ua.G(").append(level).append(')').toString());
		}
	}

	// Seeds the 128-wide buffer with random noise, smooths it over 20 passes
	// and then clears the cells covered by the sprite's opaque pixels.
	static final void renderFlame(IndexedSprite sprite, int i1) {
		boolean flag = client.loopFlag;
		try {
			blurPassCount++;
			// Buffer height in rows; each row is 128 cells wide, so the whole grid spans 128 * 256
			// = 32768 entries.
			int size = 256;
			int clearIndex = 0;
			int clearState;
			if(flag)
				clearState = 0;
			else
				clearState = 1;
			for(;;) {
				if(clearState != 0) {
					// The whole lookup table is zeroed first, so noise from an earlier call never
					// carries over.
					if(FlameBuffer.lookupTable.length <= clearIndex) {
						if(i1 < 62)
							fontsSprite = null;
						int sampleCount = 0;
						int sampleState;
						if(flag)
							sampleState = 0;
						else
							sampleState = 1;
						for(;;) {
							if(sampleState != 0) {
								// After 5000 random points are seeded, the blur passes begin.
								if(sampleCount >= 5000) {
									int pass = 0;
									int passState;
									if(flag)
										passState = 0;
									else
										passState = 1;
									l1: for(;;) {
										if(passState == 0) {
											int row = 1;
											int rowState;
											if(flag)
												rowState = 0;
											else
												rowState = 1;
											for(;;) {
												if(rowState != 0) {
													// Rows 1 through 254 are processed; the first and
													// last rows are never written, so their
													// four-neighbour reads stay inside the grid.
													if(size - 1 <= row) {
														// Swapping the two arrays makes the freshly blurred
														// grid the input for the next pass.
														int[] swap = FlameBuffer.lookupTable;
														FlameBuffer.lookupTable = BlurBuffer.slotIds;
														BlurBuffer.slotIds = swap;
														pass++;
														passState = 1;
														continue l1;
													}
													rowState = 0;
												} else {
													int col = 1;
													int colState;
													if(flag)
														colState = 0;
													else
														colState = 1;
													for(;;) {
														if(colState != 0) {
															// ~col <= -128 holds when col >= 127, so columns 1
															// through 126 are blurred and the edge columns are
															// skipped.
															if(~col <= -128) {
																row++;
																rowState = 1;
																break;
															}
															colState = 0;
														} else {
															// Java masks an int shift count to its low five
															// bits, so -552835289 shifts by 7, which is row *
															// 128.
															int idx = (row << -552835289) + col;
															// Each new cell is the mean of its up, down, left
															// and right neighbours. For example, neighbours 40,
															// 0, 80 and 0 give 120 / 4 = 30.
															BlurBuffer.slotIds[idx] = (FlameBuffer.lookupTable[idx + 128]
																	+ (FlameBuffer.lookupTable[idx - 128] + FlameBuffer.lookupTable[1 + idx] + FlameBuffer.lookupTable[-1 + idx])) / 4;
															col++;
															colState = 1;
														}
													}
												}
											}
										} else {
											// After 20 passes the sprite's silhouette is cut out
											// of the blurred grid, if a sprite was given.
											if(pass >= 20) {
												if(sprite != null) {
													int srcIndex = 0;
													int yRow = 0;
													int yState;
													if(flag)
														yState = 0;
													else
														yState = 1;
													l4: for(;;) {
														if(yState == 0) {
															int xCol = 0;
															int xState;
															if(flag)
																xState = 0;
															else
																xState = 1;
															for(;;) {
																if(xState != 0) {
																	// ~width >= ~xCol holds when xCol >= width, which
																	// ends the row.
																	if(~sprite.width >= ~xCol) {
																		yRow++;
																		yState = 1;
																		continue l4;
																	}
																	xState = 0;
																} else {
																	// Only non-zero sprite pixels clear a cell. srcIndex
																	// advances on every pixel, so it walks the pixel
																	// array row by row.
																	if(~sprite.pixels[srcIndex++] != -1) {
																		int x = sprite.offsetX + 16 + xCol;
																		// The shift count 1704005031 also masks to 7. A
																		// pixel at (2, 3) with offsets (5, 4) clears cell (4
																		// + 16 + 3) * 128 + 5 + 16 + 2 = 2967.
																		int dst = (sprite.offsetY + 16 + yRow << 1704005031) + x;
																		FlameBuffer.lookupTable[dst] = 0;
																	}
																	xCol++;
																	xState = 1;
																}
															}
														}
														if(yRow >= sprite.height)
															break;
														yState = 0;
													}
												}
												break;
											}
											passState = 0;
										}
									}
									break;
								}
								sampleState = 0;
							} else {
								// The index falls in [0, 128 * 256) and the value in [0, 256); the
								// same cell can be hit more than once.
								int randomIndex = (int) (Math.random() * 128.0 * size);
								FlameBuffer.lookupTable[randomIndex] = (int) (Math.random() * 256.0);
								sampleCount++;
								sampleState = 1;
							}
						}
						break;
					}
					clearState = 0;
				} else {
					FlameBuffer.lookupTable[clearIndex] = 0;
					clearIndex++;
					clearState = 1;
				}
			}
		} catch(RuntimeException ex) {
			throw ExceptionWrapper.wrapException(ex,
					new StringBuffer("ua.I(").append(sprite != null ? "{...}" : "null").append(',').append(i1).append(')').toString());
		}
	}

	final void paintBuffer(boolean z) {
		try {
			// The instance's pixel array and offsets are registered before the optional static
			// reset.
			Canvas2.setPixelBuffer(pixelData, offsetX, offsetY);
			if(z)
				resetStatics(41);
			drawCalls++;
		} catch(RuntimeException ex) {
			throw ExceptionWrapper.wrapException(ex, new StringBuffer("ua.A(").append(z).append(')').toString());
		}
	}

	static final void updateSelection(int i1) {
		try {
			selectionCount++;
			// Integer division makes this divisor zero for any i1 from 5 through 101 (53 gives 0 /
			// 49 = 0). The resulting ArithmeticException is wrapped by the catch below.
			int slack = -32 % ((53 - i1) / 49);
			// While hidden, and when the last opened id differs from the active id, the scene is
			// shifted to the local player's first path point and selectedIndex is left unchanged.
			if(BaseWidget.hidden && ~InterfaceScreen.lastOpenedId != ~ArrayPool.activeId) {
				Session.shiftScene(Frame.chunkY, SceneObject.bufferSize, ComponentContext.localPlayer.pathX[0], InterfaceScreen.lastOpenedId, ComponentContext.localPlayer.pathY[0], false);
				return;
			}
			// If the id is already selected, the tiles are not rendered again.
			if(~InterfaceScreen.lastOpenedId == ~PlayerSlot.selectedIndex)
				return;
			PlayerSlot.selectedIndex = InterfaceScreen.lastOpenedId;
			Huffman.renderTiles(103, InterfaceScreen.lastOpenedId);
		} catch(RuntimeException ex) {
			throw ExceptionWrapper.wrapException(ex, new StringBuffer("ua.B(").append(i1).append(')').toString());
		}
	}

	static final void clearBuffers(int i1) {
		boolean flag = client.loopFlag;
		try {
			// Any argument other than 1 also drops the current instance reference.
			if(i1 != 1)
				currentInstance = null;
			resetCount++;
			InterfaceController.tickTimer((byte) 124);
			int index = 0;
			int state;
			if(flag)
				state = 0;
			else
				state = 1;
			for(;;) {
				if(state != 0) {
					// ~index <= -33 holds when index >= 32, so exactly 32 hash slots are zeroed,
					// and then 32 key slots in the inner loop.
					if(~index <= -33) {
						int innerIndex = 0;
						int innerState;
						if(flag)
							innerState = 0;
						else
							innerState = 1;
						for(;;) {
							if(innerState != 0) {
								if(~innerIndex <= -33) {
									TileRenderer.rollingTotal = 0;
									return;
								}
								innerState = 0;
							} else {
								BzipTables.keys[innerIndex] = 0L;
								innerIndex++;
								innerState = 1;
							}
						}
					}
					state = 0;
				} else {
					SelectionState.hashes[index] = 0L;
					index++;
					state = 1;
				}
			}
		} catch(RuntimeException ex) {
			throw ExceptionWrapper.wrapException(ex, new StringBuffer("ua.J(").append(i1).append(')').toString());
		}
	}

	abstract void drawOnComponent(int flags, Component target, int x, int y);

	static final void setCurrentPanel(ComponentContext panel, int i1) {
		try {
			// The panel goes to Flags.slotArchive, not to the currentPanel field.
			if(i1 <= 43)
				examineSprite = null;
			Flags.slotArchive = panel;
			setStateCount++;
		} catch(RuntimeException ex) {
			throw ExceptionWrapper.wrapException(ex,
					new StringBuffer("ua.D(").append(panel != null ? "{...}" : "null").append(',').append(i1).append(')').toString());
		}
	}

	// Logarithmic scale of value relative to 256, rounded to the nearest integer.
	static final int logScale(int value, int check) {
		try {
			if(check != 1667)
				initialized = true;
			logCount++;
			// The multiplier equals 2000 / ln 10 and 0.00390625 is 1 / 256, so this is 2000 *
			// log10(value / 256). For example, 512 gives 602.06 + 0.5, which truncates to 602, and
			// 256 gives 0. A value of 0 yields negative infinity, which casts to
			// Integer.MIN_VALUE, and a negative value yields NaN, which casts to 0.
			return (int) (868.5889638065036 * Math.log(0.00390625 * value) + 0.5);
		} catch(RuntimeException ex) {
			throw ExceptionWrapper.wrapException(ex, new StringBuffer("ua.F(").append(value).append(',').append(check).append(')').toString());
		}
	}

	abstract void paintGraphics(Graphics g, boolean flag, int x, int y);

	protected SpriteCanvas() {
	}
	
	public static void resetStatics(int mode) {
        try {
            // Every static sprite, panel, instance and cache reference is cleared, so later code
            // that reads them must handle null.
            currentPanel = null;
            examineSprite = null;
            currentInstance = null;
            spriteCache = null;
            loadingSprite = null;
            backvmidSprite = null;
            if (mode >= -38) {
                loadingSprite = null;
            }
            fontsSprite = null;
            loadedSprite = null;
        } catch (RuntimeException ex) {
            throw ExceptionWrapper.wrapException(ex, "ua.H(" + mode + ")");
        }
    }
}
