/*
 * Static helpers for a client's map and chat. One reads per-entity flag masks from a shared packet
 * buffer. One marks a rectangle on level 0 and copies outside heights onto its edges. One blends
 * underlay colours and lights each tile to feed a Scene, then merges flagged tiles into occluder
 * decals. One adds right-click menu entries for the chat line under the mouse. Smaller routines
 * give smoothed hash noise, a download percentage and a split sleep, and reset nulls the shared
 * text and buffers; buildScene nulls each level's map arrays as it finishes, so flattenArea and
 * later builds need them refilled.
 */
import java.awt.Graphics;

final class DataBlock extends Assets {

	static boolean ready;
	static Sprite[] cacheEntries;
	static Sprite2 offlineText;
	static int[] buffer2;
	static Sprite2 loginNotice;
	static Sprite2 slideLabel;
	static Sprite2 loadingText;
	/**
	 * Holds the exact array given to the constructor, not a copy, so the caller's later writes to
	 * it show through.
	 */
	byte[] data;
	/**
	 * Bumped once per sleep call; computeCount, checkCount, tileUpdateCount, overlayCount,
	 * shakeCount and passCount likewise count work done by smoothNoise, getProgress, flattenArea,
	 * buildChatMenu, buildScene and completed readEntityUpdates passes.
	 */
	static int updateCount;
	static int computeCount;
	static int checkCount;
	static int tileUpdateCount;
	static int sumLight;
	/**
	 * Per-row saturation sums for buildScene's underlay blend; it must hold at least 104 entries
	 * before that runs, and reset leaves it null.
	 */
	static int[] levelSums;
	static int overlayCount;
	static int frameCount;
	static int shakeCount;
	static int pendingCount2;
	static int unusedR;
	static int passCount;

	static {
		// The text sprites are built once at class load; reset drops them along with buffer2, a
		// 1000-int scratch array.
		loginNotice = Assets.fromText("You last logged in @red@", true);
		slideLabel = Assets.fromText("slide:", true);
		offlineText = Assets.fromText("Login server offline)3", true);
		loadingText = Assets.fromText("RuneScape is loading )2 please wait)3)3)3", true);
		buffer2 = new int[1000];
		ready = false;
	}
	
	static Graphics graphics;
	
	/**
	 * Handles one entry per pending entity, in the order of Entity.pendingUpdates up to
	 * InterfaceComponent.updateCount.
	 */
	static final void readEntityUpdates(int token) {
		try {
			if (token != -1337267544)
				readEntityUpdates(105);
			for (int index = 0; index < InterfaceComponent.updateCount; index++) {
				int entityId = Entity.pendingUpdates[index];
				PlayerEntity player = EntityList.entries[entityId];
				// Each entry starts with a one-byte mask, and bit 0x4 says a second byte follows
				// carrying bits 8 to 15: bytes 0x44 then 0x01 give 0x44 + 0x100 = 0x144.
				int flags = Node.buffer.readUnsignedByte(10260);
				if ((flags & 0x4) != 0)
					flags += Node.buffer.readUnsignedByte(10260) << 8;
				MouseRecorder.applyEntityUpdate(token ^ 0x4fb51554, flags, entityId, player);
			}
			passCount++;
		} catch (RuntimeException runtimeexception) {
			// Any runtime failure is rethrown through ExceptionWrapper with a method tag and the
			// call's arguments, as every method here does.
			throw ExceptionWrapper.wrapException(runtimeexception, ("gb.G(" + token + ')'));
		}
	}

	/**
	 * Bounds are inclusive, so startX 10 with width 2 covers columns 10, 11 and 12; tiles outside
	 * 0..103 are skipped.
	 */
	static final void flattenArea(byte token, int width, int startY, int startX, int height) {
		try {
			tileUpdateCount++;
			for (int y = startY; y <= height + startY; y++) {
				for (int x = startX; x <= startX + width; x++) {
					if (x >= 0 && x < 104 && (y >= 0 && y < 104)) {
						// buildScene later reads this byte as the tile's shadow value.
						WidgetCache.mapData[0][x][y] = (byte) 127;
						// Edge tiles take the height of the neighbour just outside the rectangle
						// when that neighbour lies inside 0..103, while interior heights stay
						// unchanged. The y-edge copies run last, so a corner ends with its
						// y-neighbour's height.
						if (startX == x && x > 0)
							NpcEntity.lightingGrid[0][x][y] = NpcEntity.lightingGrid[0][x - 1][y];
						if (startX + width == x && x < 103)
							NpcEntity.lightingGrid[0][x][y] = NpcEntity.lightingGrid[0][x + 1][y];
						if (startY == y && y > 0)
							NpcEntity.lightingGrid[0][x][y] = NpcEntity.lightingGrid[0][x][y - 1];
						if (startY + height == y && y < 103)
							NpcEntity.lightingGrid[0][x][y] = NpcEntity.lightingGrid[0][x][y + 1];
					}
				}
			}
			int divisorCheck = 95 % ((-34 - token) / 54);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, ("gb.C(" + token + ',' + width + ',' + startY + ',' + startX + ',' + height + ')'));
		}
	}

	/**
	 * After this, levelSums and the text sprites are null, and code that reads them needs them
	 * rebuilt first.
	 */
	public static void reset(byte token) {
		try {
			buffer2 = null;
			offlineText = null;
			loginNotice = null;
			if (token >= -32)
				reset((byte) -48);
			slideLabel = null;
			cacheEntries = null;
			loadingText = null;
			levelSums = null;
			graphics = null;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, ("gb.D(" + token + ')'));
		}
	}

	/**
	 * Returns a 3x3 weighted average of mixHash around (x, y): centre 1/4, each side 1/8, each
	 * corner 1/16, summing to 1. If every hash were 64, the result is 256/16 + 256/8 + 64/4 = 16 +
	 * 32 + 16 = 64. Division is applied to the three sums, so truncation happens three times, not
	 * nine.
	 */
	static final int smoothNoise(int x, byte token, int y) {
		try {
			if (token > -65)
				return -29;
			computeCount++;
			int corners = FriendServerMessages.mixHash(y - 1, (byte) -113, x - 1) + FriendServerMessages.mixHash(y - 1, (byte) -99, x + 1)
					+ FriendServerMessages.mixHash(y + 1, (byte) -126, x - 1) + FriendServerMessages.mixHash(y + 1, (byte) 49, x + 1);
			int sides = FriendServerMessages.mixHash(y, (byte) 97, x - 1) + FriendServerMessages.mixHash(y, (byte) -127, x + 1)
					+ FriendServerMessages.mixHash(y - 1, (byte) -105, x) + FriendServerMessages.mixHash(y + 1, (byte) -98, x);
			int center = FriendServerMessages.mixHash(y, (byte) 91, x);
			return sides / 8 + corners / 16 + center / 4;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, ("gb.E(" + x + ',' + token + ',' + y + ')'));
		}
	}

	/**
	 * Returns 0 unless font data is loaded and its startTime equals (parent << 16) + child. Java
	 * keeps only the low five bits of the shift count 447119792, which are 16.
	 */
	static final int getProgress(int parent, byte token, int child) {
		try {
			if (token != -84)
				return 85;
			checkCount++;
			// Multiplying before dividing keeps precision: length 1010, flagByte 10 and position
			// 500 give 1 + 49500 / 1000 = 50, and position equal to length minus flagByte gives
			// 100.
			return Font2.fontData == null ? 0 : (child + (parent << 447119792)) != Font2.fontData.startTime ? 0 : 1 + 99 * TileRenderer.widgetCache.position / (-Font2.fontData.flagByte + TileRenderer.widgetCache.data.length);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, ("gb.A(" + parent + ',' + token + ',' + child + ')'));
		}
	}

	static final void buildChatMenu(int mouseY, int mouseX, int token) {
		try {
			overlayCount++;
			int lineCount = 0;
			if (token != 1)
				reset((byte) 45);
			for (int index = 0; index < 100; index++) {
				if (Flags.messages[index] != null) {
					int type = Huffman.levelFlags[index];
					// Each counted line moves 14 further up from 74 + sceneCount. With sceneCount
					// 0, the first line is hit for mouseY 61..74, and the seventh counted line
					// would sit at -24 and end the walk, so at most seven lines are tested.
					int lineY = 70 + SceneState.sceneCount - 14 * lineCount + 4;
					if (lineY < -20)
						break;
					// Type 0 lines take space but offer no menu.
					if (type == 0)
						lineCount++;
					Sprite2 label = InterfaceScreen.optionTexts[index];
					if (label != null && label.startsWith(75, Session.textCrown))
						label = label.suffix(true, 5);
					if (label != null && label.startsWith(71, PacketBuffer.hoverText))
						label = label.suffix(true, 5);
					// Type 1 always shows; type 2 shows when publicChatMode is 0, or when it is 1
					// and GameText.matchesAny accepts the label.
					if ((type == 1 || type == 2) && (type == 1 || Font2.publicChatMode == 0 || Font2.publicChatMode == 1 && GameText.matchesAny((byte) 4, label))) {
						// A hit whose label matches localPlayer.spriteRef adds nothing.
						if (mouseY > lineY - 14 && lineY >= mouseY && !label.matches(ComponentContext.localPlayer.spriteRef, false)) {
							// The Entity.examineLabel entry (action 7) is offered only at
							// playerRights 1 or higher; the action 4 and 47 entries follow on
							// every hit.
							if (ConnectionState.playerRights >= 1) {
								MenuCounters.loginCount++;
								MusicDevice.addMenuEntry(0, 4, 0, 7, 0, TileShading.concatBuffers(token - 108, new Sprite2[] { Entity.examineLabel, label }));
							}
							MusicDevice.addMenuEntry(0, 4, 0, 4, 0, TileShading.concatBuffers(-25, new Sprite2[] { SpotAnimation.addIgnoreLabel, label }));
							ListCache.sourceIndex++;
							MusicDevice.addMenuEntry(0, 4, 0, 47, 0, TileShading.concatBuffers(-90, new Sprite2[] { Node.addFriendMessage, label }));
							GameState.loadFlags++;
						}
						lineCount++;
					}
					// Types 3 and 7 need loadedRegions 0, and type 3 follows selectedRow as type 2
					// follows publicChatMode. The line is counted before the hit test, but lineY
					// was fixed earlier, so the band matches types 1 and 2.
					if ((type == 3 || type == 7) && SceneLoader.loadedRegions == 0 && (type == 7 || TileRenderer.selectedRow == 0 || TileRenderer.selectedRow == 1 && GameText.matchesAny((byte) 4, label))) {
						lineCount++;
						if (mouseY > lineY - 14 && lineY >= mouseY) {
							if (ConnectionState.playerRights >= 1) {
								MusicDevice.addMenuEntry(0, token + 3, 0, 7, 0, TileShading.concatBuffers(-38, new Sprite2[] { Entity.examineLabel, label }));
								MenuCounters.loginCount++;
							}
							GameState.loadFlags++;
							MusicDevice.addMenuEntry(0, 4, 0, 4, 0, TileShading.concatBuffers(-50, new Sprite2[] { SpotAnimation.addIgnoreLabel, label }));
							ListCache.sourceIndex++;
							MusicDevice.addMenuEntry(0, 4, 0, 47, 0, TileShading.concatBuffers(token ^ 0xffffffd3, new Sprite2[] { Node.addFriendMessage, label }));
						}
					}
					// Types 4 and 8 follow tradeMode and add one entry each when hit: action 3
					// with acceptTradeText and action 51 with challengeLabel.
					if (type == 4 && (TradeSettings.tradeMode == 0 || TradeSettings.tradeMode == 1 && GameText.matchesAny((byte) 4, label))) {
						lineCount++;
						if (lineY - 14 < mouseY && mouseY <= lineY) {
							LoginScreen.colCount++;
							MusicDevice.addMenuEntry(0, 4, 0, 3, 0, TileShading.concatBuffers(-33, new Sprite2[] { InterfaceScreen.acceptTradeText, label }));
						}
					}
					// Types 5 and 6 only take space.
					if ((type == 5 || type == 6) && SceneLoader.loadedRegions == 0 && TileRenderer.selectedRow < 2)
						lineCount++;
					if (type == 8 && (TradeSettings.tradeMode == 0 || TradeSettings.tradeMode == 1 && GameText.matchesAny((byte) 4, label))) {
						lineCount++;
						if (mouseY > lineY - 14 && mouseY <= lineY) {
							MusicDevice.addMenuEntry(0, 4, 0, 51, 0, TileShading.concatBuffers(token ^ 0xffffffb9, new Sprite2[] { LockHolder.challengeLabel, label }));
							EntityList.tally++;
						}
					}
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, ("gb.B(" + mouseY + ',' + mouseX + ',' + token + ')'));
		}
	}

	/**
	 * Sleeps only for positive millis. A multiple of 10 is split into millis - 1 and then 1, so 20
	 * becomes calls of 19 and 1, while 25 is one call.
	 */
	static final void sleep(byte token, long millis) {
		try {
			int divisorCheck = -8 / ((token + 69) / 34);
			updateCount++;
			if (millis > 0L)
				if ((millis % 10L) == 0L) {
					DiskWorker.sleepFor(millis - 1L, (byte) 13);
					DiskWorker.sleepFor(1L, (byte) 13);
				} else
					DiskWorker.sleepFor(millis, (byte) 13);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, ("gb.H(" + token + ',' + millis + ')'));
		}
	}

	DataBlock(byte[] buffer) {
		try {
			data = buffer;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, ("gb.<init>(" + (buffer != null ? "{...}" : "null") + ')'));
		}
	}

	/**
	 * Builds tile geometry for all four levels into sink, then turns occlusion flags in
	 * LandscapeLoader.tileHeights into Scene decals; cmaps needs four non-null entries.
	 */
	static final void buildScene(SceneCollisionMap[] cmaps, byte token, Scene sink) {
		try {
			for (int level = 0; level < 4; level++) {
				for (int x = 0; x < 104; x++) {
					for (int y = 0; y < 104; y++) {
						// Bit 0x1 marks collision on the tile's own level, or one level lower when
						// level 1 has bit 0x2 at that x, y; on level 0 that gives -1 and the tile
						// is skipped.
						if ((Map.tileFlags[level][x][y] & 0x1) == 1) {
							int targetLevel = level;
							if ((Map.tileFlags[1][x][y] & 0x2) == 2)
								targetLevel--;
							if (targetLevel >= 0)
								cmaps[targetLevel].addFlag(x, y, (byte) -47);
						}
					}
				}
			}
			shakeCount++;
			// Math.random() * 5 truncates to 0..4, so each offset takes a step of -2..2 per call;
			// y is clamped to -16..16 and x to -8..8.
			ColorJitter.jitterY += (int) (Math.random() * 5.0) - 2;
			if (ColorJitter.jitterY < -16)
				ColorJitter.jitterY = -16;
			ColorJitter.jitterX += (int) (Math.random() * 5.0) - 2;
			if (ColorJitter.jitterX < -8)
				ColorJitter.jitterX = -8;
			if (ColorJitter.jitterX > 8)
				ColorJitter.jitterX = 8;
			if (ColorJitter.jitterY > 16)
				ColorJitter.jitterY = 16;
			for (int level = 0; level < 4; level++) {
				byte[][] shadows = WidgetCache.mapData[level];
				// length of the light vector (-50, -10, -50) scaled by 768 / 256
				int lightScale = 768 * (int) Math.sqrt(5100.0) >> 8;
				// With lightScale = 768 * 71 >> 8 = 213, a flat tile has length 256 and normal (0,
				// 256, 0), so light = -2560 / 213 + 96 = -12 + 96 = 84 before shadow is
				// subtracted.
				for (int y = 1; y < 103; y++) {
					for (int x = 1; x < 103; x++) {
						int slopeX = NpcEntity.lightingGrid[level][x + 1][y] - NpcEntity.lightingGrid[level][x - 1][y];
						int slopeY = NpcEntity.lightingGrid[level][x][y + 1] - NpcEntity.lightingGrid[level][x][y - 1];
						int length = (int) Math.sqrt(slopeX * slopeX + 65536 + slopeY * slopeY);
						int normalX = (slopeX << 8) / length;
						int normalY = 65536 / length;
						int normalZ = (slopeY << 8) / length;
						// Weights the tile at 1/2, its x-1 and y-1 neighbours at 1/4 and its x+1
						// and y+1 neighbours at 1/8; all bytes 127 give 63 + 31 + 31 + 15 + 15 =
						// 155.
						int shadow = (shadows[x][y] >> 1) + ((shadows[x][y + 1] >> 3) + ((shadows[x + 1][y] >> 3) + (shadows[x - 1][y] >> 2) + (shadows[x][y - 1] >> 2)));
						int light = (-50 * normalX - 10 * normalY - 50 * normalZ) / lightScale + 96;
						GameText.grid[x][y] = light - shadow;
					}
				}
				// The row sums are zeroed per level because the sliding window below only adds and
				// subtracts.
				for (int y = 0; y < 104; y++) {
					BlendBuffers.hueSums[y] = 0;
					levelSums[y] = 0;
					BlendTotals.lightnessSums[y] = 0;
					BlendBuffers.hueDivisorSums[y] = 0;
					UnderlayDefinition.counts[y] = 0;
				}
				// underlay colours are blended over an 11x11 window of tiles
				for (int x = -5; x < 109; x++) {
					// At step x each row has column x+5 added and x-5 removed, so the sums cover
					// columns x-4..x+5; at x = 10 that is 6..15.
					for (int y = 0; y < 104; y++) {
						int addX = x + 5;
						if (addX >= 0 && addX < 104) {
							int underlayId = WorldScene.wallShading[level][addX][y] & 0xff;
							if (underlayId > 0) {
								UnderlayDefinition underlay = StateHolder.getModel(underlayId - 1, 2013);
								BlendBuffers.hueSums[y] += underlay.hue;
								levelSums[y] += underlay.saturation;
								BlendTotals.lightnessSums[y] += underlay.lightness;
								BlendBuffers.hueDivisorSums[y] += underlay.chroma;
								UnderlayDefinition.counts[y]++;
							}
						}
						int removeX = x - 5;
						if (removeX >= 0 && removeX < 104) {
							int underlayId = 0xff & WorldScene.wallShading[level][removeX][y];
							if (underlayId > 0) {
								UnderlayDefinition underlay = StateHolder.getModel(underlayId - 1, 2013);
								BlendBuffers.hueSums[y] -= underlay.hue;
								levelSums[y] -= underlay.saturation;
								BlendTotals.lightnessSums[y] -= underlay.lightness;
								BlendBuffers.hueDivisorSums[y] -= underlay.chroma;
								UnderlayDefinition.counts[y]--;
							}
						}
					}
					// Only columns 1..102 produce tiles, and the y pass slides the same window
					// over the row sums to cover rows y-4..y+5.
					if (x >= 1 && x < 103) {
						int saturation = 0;
						int lightness = 0;
						int hue = 0;
						int count = 0;
						int hueDivisor = 0;
						for (int y = -5; y < 109; y++) {
							int addY = y + 5;
							if (addY >= 0 && addY < 104) {
								count += UnderlayDefinition.counts[addY];
								hueDivisor += BlendBuffers.hueDivisorSums[addY];
								saturation += levelSums[addY];
								lightness += BlendTotals.lightnessSums[addY];
								hue += BlendBuffers.hueSums[addY];
							}
							int removeY = y - 5;
							if (removeY >= 0 && removeY < 104) {
								hueDivisor -= BlendBuffers.hueDivisorSums[removeY];
								count -= UnderlayDefinition.counts[removeY];
								saturation -= levelSums[removeY];
								lightness -= BlendTotals.lightnessSums[removeY];
								hue -= BlendBuffers.hueSums[removeY];
							}
							// A tile is built when BaseWidget.hidden is off, when level 0 has bit
							// 2 here, or when bit 0x10 is clear and adjustLevel maps it to
							// Scene.plane.
							if (y >= 1 && y < 103 && (!BaseWidget.hidden || (2 & Map.tileFlags[0][x][y]) != 0
									|| (Map.tileFlags[level][x][y] & 0x10) == 0 && GameText.adjustLevel(y, level, x, (byte) 114) == Scene.plane)) {
								// Only ever lowered here, so it ends as the lowest level with a
								// tile passing that test.
								if (PlayerEntity.defaultLevel > level)
									PlayerEntity.defaultLevel = level;
								int underlayId = WorldScene.wallShading[level][x][y] & 0xff;
								int overlayId = MapData.tileData[level][x][y] & 0xff;
								if (underlayId > 0 || overlayId > 0) {
									// Corner names follow offsets: Sw is (x, y), Se (x+1, y), Ne
									// (x+1, y+1) and Nw (x, y+1); the light values use the same
									// mapping.
									int heightSe = NpcEntity.lightingGrid[level][x + 1][y];
									int heightSw = NpcEntity.lightingGrid[level][x][y];
									int heightNw = NpcEntity.lightingGrid[level][x][y + 1];
									int heightNe = NpcEntity.lightingGrid[level][x + 1][y + 1];
									int lightSw = GameText.grid[x][y];
									int lightSe = GameText.grid[x + 1][y];
									int lightNe = GameText.grid[x + 1][y + 1];
									int lightNw = GameText.grid[x][y + 1];
									int underlayColor = -1;
									int underlayMinimapHsl = -1;
									if (underlayId > 0) {
										// Hue is 256 times summed hue over summed chroma, while
										// saturation and lightness are means over the number of
										// underlay tiles in the window.
										int blendedHue = hue * 256 / hueDivisor;
										int blendedSaturation = saturation / count;
										int blendedLightness = lightness / count;
										underlayColor = TerrainData.packHsl(blendedHue, blendedSaturation, 66, blendedLightness);
										// The minimap colour adds the random jitter, wraps hue
										// with & 0xff and clamps lightness to 0..255.
										int jitteredLightness = blendedLightness + ColorJitter.jitterY;
										if (jitteredLightness >= 0) {
											if (jitteredLightness > 255)
												jitteredLightness = 255;
										} else
											jitteredLightness = 0;
										underlayMinimapHsl = TerrainData.packHsl(0xff & ColorJitter.jitterX + blendedHue, blendedSaturation, 43, jitteredLightness);
									}
									if (level > 0) {
										// On upper levels, a flat tile not marked see-through gets
										// 2340 ORed in, which is 4 | 32 | 256 | 2048, the floor
										// flag for each topLevel pass below.
										boolean occludes = true;
										if (underlayId == 0 && ItemDefinition.mapTiles[level][x][y] != 0)
											occludes = false;
										if (overlayId > 0 && !SpotAnimation.loadDefinition(overlayId - 1, -31336).enabled)
											occludes = false;
										if (occludes && heightSe == heightSw && heightSw == heightNe && heightNw == heightSw)
											LandscapeLoader.tileHeights[level][x][y] = LocDefinition.orBits(LandscapeLoader.tileHeights[level][x][y], 2340);
									}
									int minimapColor = 0;
									if (underlayMinimapHsl != -1)
										minimapColor = Rasterizer.palette[Node.mixVolume(underlayMinimapHsl, 127, 96)];
									if (overlayId == 0) {
										sink.addTile(level, x, y, 0, 0, -1, heightSw, heightSe, heightNe, heightNw,
												Node.mixVolume(underlayColor, 127, lightSw), Node.mixVolume(underlayColor, 127, lightSe),
												Node.mixVolume(underlayColor, 127, lightNe), Node.mixVolume(underlayColor, 127, lightNw),
												0, 0, 0, 0, minimapColor, 0);
									} else {
										// Overlay shapes start at 1, leaving shape 0 for the plain
										// underlay call above.
										int shape = ItemDefinition.mapTiles[level][x][y] + 1;
										byte rotation = LockHolder.tileFlags[level][x][y];
										GameLoader overlay = SpotAnimation.loadDefinition(overlayId - 1, -31336);
										int texture = overlay.serverState;
										int overlayMinimapHsl;
										int overlayColor;
										if (texture < 0) {
											// magenta marks an invisible overlay
											if (overlay.pendingValue == 16711935) {
												// -2 keeps overlayMinimapColor at 0 below.
												overlayMinimapHsl = -2;
												texture = -1;
												overlayColor = -2;
											} else {
												overlayColor = TerrainData.packHsl(overlay.hue, overlay.saturation, 113, overlay.lightness);
												int jitteredHue = overlay.hue + ColorJitter.jitterX & 0xff;
												int jitteredLightness = ColorJitter.jitterY + overlay.lightness;
												if (jitteredLightness >= 0) {
													if (jitteredLightness > 255)
														jitteredLightness = 255;
												} else
													jitteredLightness = 0;
												overlayMinimapHsl = TerrainData.packHsl(jitteredHue, overlay.saturation, -36, jitteredLightness);
											}
										} else {
											// Textured overlays pass colour -1 and take their
											// minimap colour from the texture's average.
											overlayColor = -1;
											overlayMinimapHsl = Rasterizer.textureSource.getAverageColor((byte) 107, texture);
										}
										int overlayMinimapColor = 0;
										if (overlayMinimapHsl != -2)
											overlayMinimapColor = Rasterizer.palette[Node.mixVolume(overlayMinimapHsl, 105, 96)];
										// When pendingOpcode is set, savedHue, drawDepth and
										// savedLightness build a jittered colour that replaces the
										// overlay's minimap colour.
										if (overlay.pendingOpcode != -1) {
											int secondaryLightness = ColorJitter.jitterY + overlay.savedLightness;
											int secondaryHue = 0xff & ColorJitter.jitterX + overlay.savedHue;
											if (secondaryLightness >= 0) {
												if (secondaryLightness > 255)
													secondaryLightness = 255;
											} else
												secondaryLightness = 0;
											int secondaryHsl = TerrainData.packHsl(secondaryHue, overlay.drawDepth, -20, secondaryLightness);
											overlayMinimapColor = Rasterizer.palette[Node.mixVolume(secondaryHsl, 97, 96)];
										}
										sink.addTile(level, x, y, shape, rotation, texture, heightSw, heightSe, heightNe, heightNw,
												Node.mixVolume(underlayColor, 127, lightSw), Node.mixVolume(underlayColor, 127, lightSe),
												Node.mixVolume(underlayColor, 127, lightNe), Node.mixVolume(underlayColor, 127, lightNw),
												Node.mixVolume(overlayColor, 77, lightSw), Node.mixVolume(overlayColor, 60, lightSe),
												Node.mixVolume(overlayColor, 78, lightNe), Node.mixVolume(overlayColor, 45, lightNw),
												minimapColor, overlayMinimapColor);
									}
								}
							}
						}
					}
				}
				for (int y = 1; y < 103; y++) {
					for (int x = 1; x < 103; x++)
						sink.setTileLevel(level, x, y, GameText.adjustLevel(y, level, x, (byte) -121));
				}
				// The level's source arrays are dropped once used, so another buildScene call, or
				// flattenArea after this one, needs them reloaded.
				WorldScene.wallShading[level] = null;
				MapData.tileData[level] = null;
				ItemDefinition.mapTiles[level] = null;
				LockHolder.tileFlags[level] = null;
				WidgetCache.mapData[level] = null;
			}
			sink.setLight(-50, -10, -50);
			if (token <= 7)
				buildScene(null, (byte) -59, null);
			for (int x = 0; x < 104; x++) {
				for (int y = 0; y < 104; y++) {
					// These are the same tiles whose collision was moved down a level at the
					// start.
					if ((Map.tileFlags[1][x][y] & 0x2) == 2)
						sink.setFlag(x, y);
				}
			}
			// Flags start at 1, 2 and 4 for topLevel 0 and shift left by 3 per pass, so 8, 16, 32
			// at topLevel 1 and 512, 1024, 2048 at topLevel 3.
			int xWallFlag = 1;
			int yWallFlag = 2;
			int floorFlag = 4;
			// merge flagged tiles into occluder boxes
			for (int topLevel = 0; topLevel < 4; topLevel++) {
				if (topLevel > 0) {
					xWallFlag <<= 3;
					yWallFlag <<= 3;
					floorFlag <<= 3;
				}
				for (int level = 0; level <= topLevel; level++) {
					for (int y = 0; y <= 104; y++) {
						// x and y reach 104 and neighbour checks read index 104, so tileHeights
						// must span at least 105 tiles in both directions.
						for (int x = 0; x <= 104; x++) {
							// A run grows along y, then across levels while every tile in the span
							// is flagged. It becomes a decal only if levels times tiles is at
							// least 8, so 4 tiles on 2 levels qualify but 7 tiles on 1 do not.
							if ((LandscapeLoader.tileHeights[level][x][y] & xWallFlag) != 0) {
								int minY = y;
								int maxY = y;
								int minLevel = level;
								int maxLevel = level;
								for (/**/; minY > 0 && (LandscapeLoader.tileHeights[level][x][minY - 1] & xWallFlag) != 0; minY--) {
									/* empty */
								}
								for (/**/; maxY < 104 && (LandscapeLoader.tileHeights[level][x][maxY + 1] & xWallFlag) != 0; maxY++) {
									/* empty */
								}
								searchDown: for (/**/; minLevel > 0; minLevel--) {
									for (int scanY = minY; scanY <= maxY; scanY++) {
										if ((LandscapeLoader.tileHeights[minLevel - 1][x][scanY] & xWallFlag) == 0)
											break searchDown;
									}
								}
								searchUp: for (/**/; maxLevel < topLevel; maxLevel++) {
									for (int scanY = minY; scanY <= maxY; scanY++) {
										if ((LandscapeLoader.tileHeights[maxLevel + 1][x][scanY] & xWallFlag) == 0)
											break searchUp;
									}
								}
								if ((1 + maxLevel - minLevel) * (maxY + 1 - minY) >= 8) {
									// Decal coordinates are 128 units per tile; the top height is
									// maxLevel's height minus 240, and the bottom is minLevel's
									// height.
									int topHeight = NpcEntity.lightingGrid[maxLevel][x][minY] - 240;
									int bottomHeight = NpcEntity.lightingGrid[minLevel][x][minY];
									Scene.addDecal(topLevel, 1, 128 * x, 128 * x, 128 * minY, 128 + 128 * maxY, topHeight, bottomHeight);
									// Clearing the flag over the span stops these tiles from
									// starting another run later in the scan.
									for (int clearLevel = minLevel; clearLevel <= maxLevel; clearLevel++) {
										for (int clearY = minY; clearY <= maxY; clearY++)
											LandscapeLoader.tileHeights[clearLevel][x][clearY] = InterfaceComponent.bitwiseAnd(LandscapeLoader.tileHeights[clearLevel][x][clearY], xWallFlag ^ -1);
									}
								}
							}
							// Mirrors the x-wall case with x and y swapped, giving decal type 2.
							if ((LandscapeLoader.tileHeights[level][x][y] & yWallFlag) != 0) {
								int minX = x;
								int maxX = x;
								int minLevel = level;
								int maxLevel = level;
								for (/**/; minX > 0 && (LandscapeLoader.tileHeights[level][minX - 1][y] & yWallFlag) != 0; minX--) {
									/* empty */
								}
								for (/**/; maxX < 104 && (LandscapeLoader.tileHeights[level][maxX + 1][y] & yWallFlag) != 0; maxX++) {
									/* empty */
								}
								searchDown: for (/**/; minLevel > 0; minLevel--) {
									for (int scanX = minX; scanX <= maxX; scanX++) {
										if ((LandscapeLoader.tileHeights[minLevel - 1][scanX][y] & yWallFlag) == 0)
											break searchDown;
									}
								}
								searchUp: for (/**/; maxLevel < topLevel; maxLevel++) {
									for (int scanX = minX; scanX <= maxX; scanX++) {
										if ((LandscapeLoader.tileHeights[maxLevel + 1][scanX][y] & yWallFlag) == 0)
											break searchUp;
									}
								}
								if ((maxLevel + 1 - minLevel) * (maxX - minX + 1) >= 8) {
									int topHeight = NpcEntity.lightingGrid[maxLevel][minX][y] - 240;
									int bottomHeight = NpcEntity.lightingGrid[minLevel][minX][y];
									Scene.addDecal(topLevel, 2, minX * 128, maxX * 128 + 128, 128 * y, 128 * y, topHeight, bottomHeight);
									for (int clearLevel = minLevel; clearLevel <= maxLevel; clearLevel++) {
										for (int clearX = minX; clearX <= maxX; clearX++)
											LandscapeLoader.tileHeights[clearLevel][clearX][y] = InterfaceComponent.bitwiseAnd(LandscapeLoader.tileHeights[clearLevel][clearX][y], yWallFlag ^ -1);
									}
								}
							}
							// A floor run grows along y on one level, then widens in x while every
							// tile of the column span is flagged. An area of 4 or more tiles, such
							// as 2 by 2, becomes a type 4 decal at the height of its minX, minY
							// corner.
							if ((LandscapeLoader.tileHeights[level][x][y] & floorFlag) != 0) {
								int minX = x;
								int maxX = x;
								int minY = y;
								int maxY = y;
								for (/**/; minY > 0 && (LandscapeLoader.tileHeights[level][x][minY - 1] & floorFlag) != 0; minY--) {
									/* empty */
								}
								for (/**/; maxY < 104 && (LandscapeLoader.tileHeights[level][x][maxY + 1] & floorFlag) != 0; maxY++) {
									/* empty */
								}
								searchWest: for (/**/; minX > 0; minX--) {
									for (int scanY = minY; scanY <= maxY; scanY++) {
										if ((LandscapeLoader.tileHeights[level][minX - 1][scanY] & floorFlag) == 0)
											break searchWest;
									}
								}
								searchEast: for (/**/; maxX < 104; maxX++) {
									for (int scanY = minY; scanY <= maxY; scanY++) {
										if ((LandscapeLoader.tileHeights[level][maxX + 1][scanY] & floorFlag) == 0)
											break searchEast;
									}
								}
								if ((maxY + 1 - minY) * (maxX - minX + 1) >= 4) {
									int floorHeight = NpcEntity.lightingGrid[level][minX][minY];
									Scene.addDecal(topLevel, 4, minX * 128, maxX * 128 + 128, minY * 128, maxY * 128 + 128, floorHeight, floorHeight);
									for (int clearX = minX; clearX <= maxX; clearX++) {
										for (int clearY = minY; clearY <= maxY; clearY++)
											LandscapeLoader.tileHeights[level][clearX][clearY] = InterfaceComponent.bitwiseAnd(LandscapeLoader.tileHeights[level][clearX][clearY], floorFlag ^ -1);
									}
								}
							}
						}
					}
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, ("gb.F(" + (cmaps != null ? "{...}" : "null") + ',' + token + ',' + (sink != null ? "{...}" : "null") + ')'));
		}
	}
}
