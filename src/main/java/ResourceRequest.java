/**
 * Loads one file as index data followed by its blocks, checking each arrival against a CRC or
 * stored checksum, and it also hosts unrelated static helpers for camera easing, tile entry
 * ticking, sprite lookup and gcd. markRequest asks the parent cache for the index data, and
 * receiveBlock checks it against requestedCrc before applyBlock and initReceived run. initReceived
 * then queues every block with a positive pending count from the source cache. Later receiveBlock
 * calls from the source verify each block's checksum and trailing two bytes and set receivedFlags.
 * getPercentComplete and getStatus report progress from the shared complete, blocks and
 * receivedFlags state.
 */
final class ResourceRequest extends ComponentContext {
	
	@Override
	final void requestBlock(byte i, int index) {
		try {
			requestCount++;
			// A block is read back from the source cache only once it has been verified there;
			// otherwise it is notified with its expected checksum. receivedFlags stays null until
			// initReceived runs, so before the index data is applied every request takes the
			// notify path.
			if (source != null && receivedFlags != null && receivedFlags[index]) {
				FileCache.requestLoad(source, this, 97, index);
				// In debug mode a locally read block is also notified.
				if (client.debugMode)
					Flags.notifyEntry((byte) 2, this, true, checksums[index],
							fileId, index, -12381);
			} else
				Flags.notifyEntry((byte) 2, this, true, checksums[index],
						fileId, index, -12381);
			int guard = -110 % ((i - -35) / 38);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "vb.O(" + i
					+ ',' + index + ')');
		}
	}

	/**
	 * Clears every flag, then marks the request complete when there is no source cache. With a
	 * source, blocks are queued only when i > 115; both callers pass 119 or 124.
	 */
	private void initReceived(byte i) {
		try {
			buildCount++;
			receivedFlags = new boolean[blocks.length];
			// ~index > ~length is the same test as index < length.
			for (int index = 0; ~index > ~receivedFlags.length; index++)
				receivedFlags[index] = false;
			if (source == null)
				complete = true;
			else {
				pendingIndex = -1;
				if (i > 115) {
					for (int index = 0; ~index > ~(receivedFlags.length); index++) {
						if (pendingCounts[index] > 0) {
							// pendingIndex ends as the last queued index, and receiveBlock marks
							// the request complete when that block arrives with flag false.
							Node.enqueue(source, index, this, 1);
							pendingIndex = index;
						}
					}
					// ~pendingIndex == 0 means pendingIndex is still -1, so no block had a
					// positive pending count and nothing is awaited.
					if (~pendingIndex == 0)
						complete = true;
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "vb.IA(" + i
					+ ')');
		}
	}

	/**
	 * Stores the CRC that receiveBlock later checks the parent's index data against, then loads
	 * from the parent cache or notifies when there is none.
	 */
	final void markRequest(byte i, int crc) {
		try {
			markCount++;
			int guard = 105 / ((51 - i) / 52);
			requestedCrc = crc;
			if (parentSource == null)
				Flags.notifyEntry((byte) 0, this, true, requestedCrc, 255,
						fileId, -12381);
			else
				FileCache.requestLoad(parentSource, this, -73, fileId);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception,
					"vb.KA(" + i + ',' + crc + ')');
		}
	}

	/**
	 * Gives each block with a positive pending count a weight of 100 and takes the percentage of
	 * the summed progress. For example, blocks at 100 and 40 give 140 * 100 / 200 = 70. With no
	 * such block it returns 100.
	 */
	final int getPercentComplete(boolean flag) {
		try {
			progressCount++;
			int done = 0;
			int total = 0;
			for (int index = 0; ~index > ~(blocks.length); index++) {
				// ~x < -1 holds exactly when x > 0.
				if (~pendingCounts[index] < -1) {
					done += getBlockProgress(27790, index);
					total += 100;
				}
			}
			// Check -57 makes getBlockProgress return 108 at once, and the result is discarded.
			if (flag)
				getBlockProgress(-57, 16);
			if (total == 0)
				return 100;
			return 100 * done / total;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception,
					"vb.FA(" + flag + ')');
		}
	}

	/**
	 * Returns 100 once complete and 99 while blocks exist but are still pending. Before that it
	 * returns the parent entry's progress, capped at 99, and an i other than 88 yields -46.
	 */
	final int getStatus(byte i) {
		try {
			probeCount++;
			if (complete)
				return 100;
			if (blocks != null)
				return 99;
			int percent = DataBlock.getProgress(255, (byte) -84,
					fileId);
			if (i != 88)
				return -46;
			// ~percent <= -101 means percent >= 100. The cap keeps 100 for a finished request.
			if (~percent <= -101)
				percent = 99;
			return percent;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception,
					"vb.NA(" + i + ')');
		}
	}

	/**
	 * Returns null until VisibilityMap.loadArchive reports the group and child ready, then a new
	 * renderer from InterfaceController.createBuffer(2000).
	 */
	static final FontRenderer waitForResult(int child,
			ComponentContext componentcontext, byte check, int group) {
		try {
			int guard = -52 % ((-25 - check) / 51);
			lookupCount++;
			if (!VisibilityMap.loadArchive((byte) 114, group,
					componentcontext, child))
				return null;
			return InterfaceController.createBuffer(2000);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception,
					"vb.PA(" + child + ',' + (componentcontext != null ? "{...}"
							: "null") + ',' + check + ',' + group + ')');
		}
	}

	/**
	 * Drops the static references. updateCamera runs only when i is not 41.
	 */
	public static void releaseStatics(byte i) {
		try {
			spaceLabel = null;
			objectNamePrompt = null;
			crcTable = null;
			sourceArray = null;
			waveLabel = null;
			friendListLabel = null;
			if (i != 41)
				updateCamera(false);
			componentArray = null;
			sizeSteps = null;
			membersMessage = null;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception,
					"vb.GA(" + i + ')');
		}
	}

	final void signalChange(int value, int check) {
		try {
			syncCount++;
			Entity.notifyChange(fileId, value, -1762208528);
			int guard = -32 / ((check - -63) / 57);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception,
					"vb.A(" + value + ',' + check + ')');
		}
	}

	/**
	 * A block counts as 100 when it is held in blocks or marked received, and otherwise reports
	 * DataBlock's progress. A check other than 27790 returns 108 without counting.
	 */
	private int getBlockProgress(int check, int index) {
		try {
			if (check != 27790)
				return 108;
			pieceCount++;
			if (blocks[index] != null)
				return 100;
			if (receivedFlags[index])
				return 100;
			return DataBlock.getProgress(fileId, (byte) -84,
					index);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "vb.OA("
					+ check + ',' + index + ')');
		}
	}

	/**
	 * With wholeFile false, data is one block. Its last two bytes are overwritten with
	 * sizes[index], then it is queued to the source and may be kept in blocks. Whole-file data is
	 * applied as index data and queued to the parent.
	 */
	final void storeBlock(int state, int index, byte[] data, boolean keepBlock, boolean wholeFile) {
		try {
			receiveCount++;
			boolean applyWhole = wholeFile;
			if (!wholeFile) {
				// The caller's array must reserve these two bytes, because receiveBlock reads them
				// back and compares them with sizes[index].
				data[data.length - 2] = (byte) (sizes[index] >> 932602472);
				data[data.length - 1] = (byte) sizes[index];
				if (source != null) {
					NpcEntity.queueMessage(index, source, 95, data);
					receivedFlags[index] = true;
				}
				if (keepBlock) {
					blocks[index] = data;
					// in debug mode a kept block also goes through the whole-file path
					applyWhole = client.debugMode;
				}
			}
			if (applyWhole) {
				// Index data arriving after completion throws, and the exception is wrapped below.
				if (complete)
					throw new RuntimeException();
				if (parentSource != null)
					NpcEntity.queueMessage(fileId, parentSource, 106, data);
				applyBlock(false, data);
				initReceived((byte) 124);
			}
			// Any state other than -1 sets the shared pendingState to 42.
			if (state != -1)
				pendingState = 42;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception,
					"vb.LA(" + state + ',' + index + ',' + (data != null ? "{...}"
							: "null") + ',' + keepBlock + ',' + wholeFile + ')');
		}
	}

	/**
	 * forceReload makes a failed block check notify again even when receiveBlock's flag is false.
	 */
	ResourceRequest(FileCache sourceCache, FileCache parentCache, int fileId,
			boolean flagA, boolean flagB, boolean reload) {
		super(flagA, flagB);
		complete = false;
		forceReload = false;
		pendingIndex = -1;
		try {
			forceReload = reload;
			this.fileId = fileId;
			source = sourceCache;
			parentSource = parentCache;
			Map.register(this, -1, this.fileId);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "vb.<init>("
					+ (sourceCache != null ? "{...}" : "null") + ','
					+ (parentCache != null ? "{...}" : "null") + ',' + fileId
					+ ',' + flagA + ',' + flagB + ',' + reload + ')');
		}
	}

	/**
	 * Calls with check > -97 are ignored. Data from the parent cache is index data, verified
	 * against requestedCrc. When it is null or does not match, the whole entry is notified again,
	 * and otherwise it is applied and blocks are queued. Any other cache delivers a single block.
	 */
	final void receiveBlock(byte[] data, boolean flag, int index, int check,
			FileCache filecache) {
		try {
			hashCount++;
			if (check > -97)
				return;
			if (parentSource == filecache) {
				if (complete)
					throw new RuntimeException();
				if (data == null) {
					Flags.notifyEntry((byte) 0, this, true, requestedCrc, 255,
							fileId, -12381);
					return;
				}
				// The checksum object is shared, so it is reset before each use.
				PlayerEntity.checksum.reset();
				PlayerEntity.checksum.update(data, 0, data.length);
				int crc = (int) PlayerEntity.checksum.getValue();
				if (~requestedCrc != ~crc) {
					Flags.notifyEntry((byte) 0, this, true, requestedCrc, 255,
							fileId, -12381);
					return;
				}
				applyBlock(false, data);
				initReceived((byte) 119);
			} else {
				// The last queued block arriving with flag false ends the request, whether or not
				// its data passes.
				if (!flag && pendingIndex == index)
					complete = true;
				// -3 <= ~length means length <= 2, which is too short to hold data plus the two
				// trailing bytes.
				if (data == null || -3 <= ~(data.length)) {
					receivedFlags[index] = false;
					if (forceReload || flag)
						Flags.notifyEntry((byte) 2, this, flag,
								checksums[index], fileId, index, -12381);
				} else {
					PlayerEntity.checksum.reset();
					// The trailing two bytes are left out of the checksum. They carry the value
					// storeBlock wrote, which is compared with sizes[index] below.
					PlayerEntity.checksum.update(data, 0, data.length - 2);
					int crc = (int) PlayerEntity.checksum.getValue();
					int version = (((data[(data.length - 2)] & 0xff) << -1620608312) + (data[(data.length - 1)] & 0xff));
					if (~checksums[index] != ~crc
							|| ~sizes[index] != ~version) {
						receivedFlags[index] = false;
						if (forceReload || flag)
							Flags.notifyEntry((byte) 2, this, flag,
									checksums[index], fileId, index, -12381);
					} else {
						// Only when flag is set is the verified data kept in blocks.
						receivedFlags[index] = true;
						if (flag)
							blocks[index] = data;
					}
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "vb.HA("
					+ (data != null ? "{...}" : "null") + ',' + flag + ',' + index
					+ ',' + check + ','
					+ (filecache != null ? "{...}" : "null") + ')');
		}
	}

	/**
	 * The server moves the camera (the camera packets; updateCamera each tick); false while it
	 * follows the local player (LinkedCache.process).
	 */
	static boolean serverCamera;

	/**
	 * Eases the camera position toward the centre of a target tile, then turns pitch and yaw
	 * toward a look-at point. Each axis moves by a fixed step plus a per-mille share of the
	 * remaining gap and is clamped so it never passes the target.
	 */
	static final void updateCamera(boolean flag) {
		try {
			updateCount++;
			// tile * 128 + 64 is the centre of a 128-unit tile; for example, tile 10 gives 1344.
			int targetX = MouseHandler.cameraCount * 128 + 64;
			int targetY = ChatSettings.offset * 128 + 64;
			int targetZ = (WallObject.interpolateHeight(targetY, (InterfaceScreen.lastOpenedId), targetX,
					(byte) -82)
					+ -Entity.lastMouseX);
			if (~ConnectionState.cameraX > ~targetX) {
				// For a gap of 1000 with unusedIndex 100 and fadeStep 5, the step is 5 + 100 *
				// 1000 / 1000 = 105.
				ConnectionState.cameraX += (FriendServerMessages.fadeStep + (ScreenRenderer.unusedIndex
						* ((-ConnectionState.cameraX + targetX)) / 1000));
				if (~targetX > ~ConnectionState.cameraX)
					ConnectionState.cameraX = targetX;
			}
			if (SceneState.pendingCount3 < targetY) {
				SceneState.pendingCount3 += ((FriendServerMessages.fadeStep + (ScreenRenderer.unusedIndex
						* (targetY - SceneState.pendingCount3) / 1000)));
				if (SceneState.pendingCount3 > targetY)
					SceneState.pendingCount3 = targetY;
			}
			if (SceneState.pendingCount3 > targetY) {
				SceneState.pendingCount3 -= (FriendServerMessages.fadeStep + ((SceneState.pendingCount3 + -targetY)
						* ScreenRenderer.unusedIndex / 1000));
				if (SceneState.pendingCount3 < targetY)
					SceneState.pendingCount3 = targetY;
			}
			if (targetZ > SceneLoader.mapSeed) {
				SceneLoader.mapSeed += (FriendServerMessages.fadeStep - -(((-SceneLoader.mapSeed + targetZ) * ScreenRenderer.unusedIndex / 1000)));
				if (targetZ < SceneLoader.mapSeed)
					SceneLoader.mapSeed = targetZ;
			}
			if (~targetZ > ~SceneLoader.mapSeed) {
				SceneLoader.mapSeed -= ((FriendServerMessages.fadeStep + ((SceneLoader.mapSeed + -targetZ)
						* ScreenRenderer.unusedIndex / 1000)));
				if (targetZ > SceneLoader.mapSeed)
					SceneLoader.mapSeed = targetZ;
			}
			int lookY = Assets.stateB * 128 + 64;
			if (ConnectionState.cameraX > targetX) {
				ConnectionState.cameraX -= ((FriendServerMessages.fadeStep + (((ConnectionState.cameraX + -targetX)) * ScreenRenderer.unusedIndex / 1000)));
				if (~targetX < ~ConnectionState.cameraX)
					ConnectionState.cameraX = targetX;
			}
			int lookX = 64 + ComponentContext.tileX * 128;
			int lookZ = (WallObject.interpolateHeight(lookY, (InterfaceScreen.lastOpenedId), lookX,
					(byte) -123) + -MouseRecorder.spareInt);
			int deltaX = -ConnectionState.cameraX + lookX;
			int deltaY = lookY - SceneState.pendingCount3;
			int distance = (int) Math.sqrt(deltaY * deltaY + deltaX * deltaX);
			// 325.949 is about 2048 / (2 * pi), which turns radians into the 2048-unit circle kept
			// by & 0x7ff.
			int pitch = (int) (325.949 * Math.atan2(
					(-SceneLoader.mapSeed + lookZ), distance)) & 0x7ff;
			// Together with the check below, this clamps pitch to 128..383.
			if (pitch < 128)
				pitch = 128;
			int yaw = (int) (-325.949 * (Math.atan2(deltaY, deltaX))) & 0x7ff;
			int yawDelta = -Session.counterG + yaw;
			// Together with the check below, this wraps yawDelta into -1024..1024 so the turn
			// takes the shorter way. For example, yaw 100 with counterG 2000 gives -1900 + 2048 =
			// 148.
			if (yawDelta > 1024)
				yawDelta -= 2048;
			if (pitch > 383)
				pitch = 383;
			if (pitch > PlayerSlot.callsX) {
				PlayerSlot.callsX += (((-PlayerSlot.callsX + pitch)
						* EntityList.smoothing / 1000) + Cache.minStep);
				if (~pitch > ~PlayerSlot.callsX)
					PlayerSlot.callsX = pitch;
			}
			if (~pitch > ~PlayerSlot.callsX) {
				PlayerSlot.callsX -= (((-pitch + PlayerSlot.callsX)
						* EntityList.smoothing / 1000) + Cache.minStep);
				if (pitch > PlayerSlot.callsX)
					PlayerSlot.callsX = pitch;
			}
			if (yawDelta < -1024)
				yawDelta += 2048;
			if (flag)
				timeoutTicks = -71;
			// ~yawDelta < -1 means yawDelta > 0.
			if (~yawDelta < -1) {
				Session.counterG += ((yawDelta * EntityList.smoothing / 1000) + Cache.minStep);
				Session.counterG &= 0x7ff;
			}
			if (yawDelta < 0) {
				Session.counterG -= ((-yawDelta * EntityList.smoothing / 1000) + Cache.minStep);
				Session.counterG &= 0x7ff;
			}
			int yawRemaining = yaw + -Session.counterG;
			if (yawRemaining > 1024)
				yawRemaining -= 2048;
			if (yawRemaining < -1024)
				yawRemaining += 2048;
			// snap to the target yaw once the turn has overshot it
			if ((yawRemaining < 0 && yawDelta > 0)
					|| (yawRemaining > 0 && yawDelta < 0))
				Session.counterG = yaw;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "vb.MA("
					+ flag + ')');
		}
	}

	/**
	 * Walks Cache.pool backwards and counts down tileOffsetT on each entry. While tileOffsetT is
	 * non-zero, tileOffsetA also counts down, and at 0 the first action (W, H, Q) is applied once.
	 * When tileOffsetT reaches 0, the second action (O, Ab, B) is applied and the entry is
	 * unlinked.
	 */
	static final void updateEntries(int i) {
		try {
			tickCount++;
			if (i != 100)
				lookupRecord(-34, -11);
			TileShading entry = (TileShading) Cache.pool
					.getLast(i - 162);
			for (; entry != null; entry = (TileShading) Cache.pool
					.previousCursor((byte) -19)) {
				if (entry.tileOffsetT > 0)
					entry.tileOffsetT--;
				if (~entry.tileOffsetT != -1) {
					if (entry.tileOffsetA > 0)
						entry.tileOffsetA--;
					// The action waits while either coordinate lies outside 1..102 or while
					// checkReply fails for a non-negative tileOffsetH.
					if (entry.tileOffsetA != 0
							|| entry.tileOffsetG < 1
							|| entry.bufferLength < 1
							|| entry.tileOffsetG > 102
							|| entry.bufferLength > 102
							|| (entry.tileOffsetH >= 0
									&& !SessionHandler.checkReply(
											(byte) -116,
											entry.tileOffsetH,
											entry.tileOffsetQ)))
						continue;
					MouseRecorder.applyTileAction(
							entry.tileOffsetW,
							entry.tileOffsetI, 103,
							entry.tileOffsetG,
							entry.tileOffsetH,
							entry.bufferLength,
							entry.tileOffsetK,
							entry.tileOffsetQ);
					// A value of -1 marks the first action as done, so it is not applied again.
					entry.tileOffsetA = -1;
					// Both tileOffsetAb and tileOffsetH are -1 here.
					if ((entry.tileOffsetAb == (entry.tileOffsetH))
							&& (~(entry.tileOffsetAb) == 0)) {
						entry.unlink(true);
						if (!client.debugMode)
							continue;
					}
					// The entry is also dropped when its second action has the same values as the
					// first. In debug mode, execution instead falls through to the second-action
					// check below.
					if (~(entry.tileOffsetAb) != ~entry.tileOffsetH
							|| ((~entry.tileOffsetW) != ~entry.tileOffsetO)
							|| ((~entry.tileOffsetQ) != ~entry.tileOffsetB))
						continue;
					entry.unlink(true);
					if (!client.debugMode)
						continue;
				}
				if ((entry.tileOffsetAb < 0)
						|| (SessionHandler.checkReply(
								(byte) -116,
								entry.tileOffsetAb,
								entry.tileOffsetB))) {
					MouseRecorder.applyTileAction(
							entry.tileOffsetO,
							entry.tileOffsetI, 103,
							entry.tileOffsetG,
							entry.tileOffsetAb,
							entry.bufferLength,
							entry.tileOffsetK,
							entry.tileOffsetB);
					entry.unlink(true);
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "vb.QA("
					+ i + ')');
		}
	}

	/**
	 * Returns the cached frames when present, and otherwise loads them and caches any non-null
	 * result under id. A check of 16 or less sets timeoutTicks to 42.
	 */
	static final AnimationFrames lookupRecord(int id, int check) {
		try {
			loadAttempts++;
			final AnimationFrames cached = (AnimationFrames) SceneTile.spriteCache
					.findEntry(-1, id);
			if (~check >= -17)
				timeoutTicks = 42;
			if (cached != null)
				return cached;
			final AnimationFrames loaded = CachedFile.loadArchive(id,
					false, InterfaceScreen.spriteCache, (byte) -119,
					SpriteCanvas.currentPanel);
			if (loaded != null)
				SceneTile.spriteCache.releaseEntry(loaded, id, 0);
			return loaded;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "vb.JA("
					+ id + ',' + check + ')');
		}
	}

	/**
	 * Euclid's algorithm after ordering the pair. For 12 and 18: 18 % 12 = 6, then 12 % 6 = 0,
	 * giving 6. A zero input yields the other value. Any i >= -113 returns 119 instead.
	 */
	static final int computeGcd(byte i, int first, int second) {
		try {
			if (first > second) {
				int swap = second;
				second = first;
				first = swap;
			}
			while (first != 0) {
				int remainder = second % first;
				second = first;
				first = remainder;
			}
			gcdCount++;
			if (i >= -113)
				return 119;
			return second;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "vb.RA("
					+ i + ',' + first + ',' + second + ')');
		}
	}

	static Model[]		componentArray		= new Model[4];
	/**
	 * Cache that supplies the index data checked by requestedCrc.
	 */
	private FileCache	parentSource;
	static int			buildCount;
	static Sprite2		objectNamePrompt	= Assets.fromText("Enter object name", true);
	static Sprite2		friendListLabel		= Assets.fromText("Loading friend list", true);
	static Sprite2		spaceLabel			= Assets.fromText(" ", true);
	/**
	 * Set once the index data and the last queued block are done, and read by getStatus.
	 */
	private volatile boolean	complete;
	static int			tickCount;
	private boolean		forceReload;
	/**
	 * -1 while no block is queued.
	 */
	private int			pendingIndex;
	private int			requestedCrc;
	/**
	 * Null until initReceived runs, then one flag per block.
	 */
	private volatile boolean[]	receivedFlags;
	private int			fileId;
	static boolean		debugFlag;
	/**
	 * Cache that individual blocks are read from and queued to.
	 */
	private FileCache	source;
	static int[]		crcTable			= new int[256];
	static FileCache[]	sourceArray;
	static Sprite2		waveLabel			= Assets.fromText("wave2:", true);
	static int			markCount;
	static int			syncCount;
	static int			updateCount;
	static int			gcdCount;
	static int			hashCount;
	static int			loadCount			= 0;
	static int			probeCount;
	static int			progressCount;
	static int			loadAttempts;
	static Sprite2		membersMessage		= Assets.fromText("You need a members account to login to this world)3", true);
	static int[]		sizeSteps			= { 16, 32, 64, 128 };
	static int			requestCount;
	static int			pendingState		= 0;
	static int			receiveCount;
	static int			setupCount			= 0;
	static int			cachedSize;
	static int			auxCount;
	static int			pieceCount;
	static int			lookupCount;
	static int			timeoutTicks		= 50;

	/** Offset added to the camera yaw to turn the minimap. */
	static int angleOffset;

	/** Hover cycles after which a component's tooltip shows (see LoginScreen.hoverTime). */
	static int tooltipTime = 100;

	/** Number of identity kits (files in group 3 of the config archive), set by WallObject.setWorld. */
	static int stateFlag;
}
