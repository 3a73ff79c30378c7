/*
 * Stores variable-length files in a data file split into 520-byte sectors, found through a
 * fixed-width index file, and also holds client helpers for key mapping, object-click pathing and
 * title drawing. Each index entry is 6 bytes at fileId * 6: a 3-byte length and a 3-byte first
 * sector. Each data sector has an 8-byte header (2-byte file id, 2-byte chunk number, 3-byte next
 * sector, 1-byte cache id) followed by up to 512 data bytes. read and writeBlock lock on dataFile
 * and use the static DiskBuffer.buffer as scratch space. requestLoad takes a matching queued
 * request from LockHolder.bufferPool over the disk copy, then passes the bytes to a
 * ResourceRequest.
 */
import java.io.EOFException;
import java.io.IOException;

final class FileCache {

	/**
	 * Written into byte 7 of every sector header and compared on read and on overwrite, so sectors
	 * tagged with another cache id are rejected.
	 */
	private int cacheId;
	private CachedFile indexFile = null;
	private CachedFile dataFile = null;
	/**
	 * Upper bound on a file's byte length: read returns null above it and write throws
	 * IllegalArgumentException.
	 */
	private int maxSize;
	static int requestCount;
	static int loadCount;
	static int blockWriteCount;
	static Sprite2 shakeText;
	static Sprite2 cacheTitle;
	static int drawTitleCount;
	static Sprite2 profileText;
	static Sprite2 mapMarkerText;
	static int toStringCount;
	static int keyInitCount;
	static int readTotal;
	static int sectorBuffer[];
	static Sprite2 mText;
	static int spare1;
	static int flushCount;
	static int writeCount;
	static Sprite2 titleText;

	public static void clearStatics(int mode) {
		try {
			sectorBuffer = null;
			mText = null;
			cacheTitle = null;
			titleText = null;
			profileText = null;
			shakeText = null;
			mapMarkerText = null;
			// Throws ArithmeticException, rethrown through ExceptionWrapper, when (mode + 74) / 45
			// is zero, that is for mode -118 to -30; the nulling above has already run by then.
			int guard = 57 % ((mode + 74) / 45);
		}  catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "qa.A(" + mode + ')');
		}
	}

	/**
	 * Returns fileId's bytes by following its sector chain, or null when the entry, a header or a
	 * link is out of range or inconsistent, or when either file throws an IOException.
	 */
	final byte[] read(int mode, int fileId) {
		try {
            FileCache.readTotal++;
			synchronized (this.dataFile) {
				try {
					// The 6-byte entry must lie wholly inside the index file: for fileId 3 it
					// spans bytes 18 to 23, so an index shorter than 24 bytes gives null.
					if (~(6 * fileId + 6) < ~this.indexFile.getLength(true)) {
						return null;
					}

					// index entry: 3-byte size followed by 3-byte first sector
					this.indexFile.setPosition((byte) 43, 6 * fileId);
					this.indexFile.read(74, 0, DiskBuffer.buffer, 6);
					// A mode above -113 also runs clearStatics(67), nulling this class's static
					// sprites; requestLoad passes -124 and so skips it.
					if (mode > -113) {
						clearStatics(67);
					}

					// Both values are big-endian 24-bit numbers; Java keeps only the low five bits
					// of a shift count, and with the masks these shifts act as shifts by 8 and 16.
					int size = (DiskBuffer.buffer[2] & 255) + (DiskBuffer.buffer[1] << -1522148184 & '\uff00') + (DiskBuffer.buffer[0] << -1236918640 & 16711680);
					int sector = (DiskBuffer.buffer[5] & 255) + (DiskBuffer.buffer[4] << -1765124024 & '\uff00') + (DiskBuffer.buffer[3] << 347495760 & 16711680);
					// A size from 0 to maxSize is accepted; the first sector must be at least 1
					// and no later than dataFile length / 520.
					if (~size <= -1 && size <= this.maxSize) {
						if (~sector < -1 && sector <= this.dataFile.getLength(true) / 520L) {
							int offset = 0;
							byte[] data = new byte[size];

							// Each pass reads one sector and then follows its next-sector link; a
							// 1000-byte file takes chunk 0 with 512 bytes and chunk 1 with 488.
							for (int chunk = 0; offset < size; ++chunk) {
								// A link of 0 ends a chain, so reaching it while bytes are still
								// missing means the chain is too short.
								if (sector == 0) {
									return null;
								}

								this.dataFile.setPosition((byte) 108, sector * 520);
								int chunkSize = -offset + size;
								// Caps the chunk at 512 bytes, the data part of a sector; only the
								// last chunk reads fewer, always together with the 8 header bytes.
								if (~chunkSize <= -513) {
									chunkSize = 512;
								}

								// sector header: file id, chunk number, next sector, cache id
								this.dataFile.read(86, 0, DiskBuffer.buffer, chunkSize + 8);
								int storedId = (DiskBuffer.buffer[1] & 255) + (DiskBuffer.buffer[0] << -1345307896 & '\uff00');
								int storedChunk = ((DiskBuffer.buffer[2] & 255) << 1119452552) + (DiskBuffer.buffer[3] & 255);
								int storedCache = DiskBuffer.buffer[7] & 255;
								sector = (DiskBuffer.buffer[5] << 850310792 & '\uff00') + (DiskBuffer.buffer[4] << 846773904 & 16711680) - -(DiskBuffer.buffer[6] & 255);
								// A header that names another file, an out-of-order chunk number
								// or another cache id fails the whole read with null.
								if (~fileId != ~storedId || ~chunk != ~storedChunk || ~this.cacheId != ~storedCache) {
									return null;
								}

								// A link that is negative or beyond dataFile length / 520 fails; 0
								// is allowed and ends the loop only when size has already been
								// reached.
								if (~sector > -1 || ~sector < ~(this.dataFile.getLength(true) / 520L)) {
									return null;
								}
								for(int j = 0; chunkSize > j; ++j) {
									data[offset++] = DiskBuffer.buffer[8 + j];
								}
							}

							return data;
						} else {
							return null;
						}
					} else {
						return null;
					}
				} catch (IOException e) {
					return null;
				}
			}
		}  catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "qa.B(" + mode + ',' + fileId + ')');
		}
	}

	/**
	 * Always calls consumer.receiveBlock once, with bytes from a matching queued request if one is
	 * found and otherwise from cache.read, which may give null.
	 */
	static final void requestLoad(FileCache cache, ResourceRequest consumer, int mode, int fileId) {
		boolean kbFlag = client.kbFlag;
		try {
            FileCache.requestCount++;
			byte[] data = null;
			synchronized (LockHolder.bufferPool) {
				// Throws ArithmeticException, wrapped, for mode -46 to 62, before the pool is
				// scanned.
				int guard = 1 % ((-8 + mode) / 55);
				// Walks the pool backwards from its last entry while holding the pool's monitor; a
				// match needs the same entryId, the same cache object and requestType 0.
				DiskRequest request = (DiskRequest) LockHolder.bufferPool.getLast(-82);

				while (true) {
					if (request != null) {
						if (~fileId != ~(request.entryId)
								|| cache != request.store
								|| request.requestType != 0) {
							request = (DiskRequest) LockHolder.bufferPool.previousCursor((byte) -19);
							// With kbFlag set, the scan stops at the first entry that does not
							// match instead of walking the whole list.
							if (!kbFlag) {
								continue;
							}
							break;
						}

						data = request.data;
						if (!kbFlag) {
							break;
						}
					}
					break;
				}
			}

			if (data != null) {
				consumer.receiveBlock(data, true, fileId, -102, cache);
			} else {
				// The disk read runs after the pool monitor is released; read takes its own lock
				// on the data file, and -124 skips its clearStatics call.
				data = cache.read(-124, fileId);
				consumer.receiveBlock(data, true, fileId, -109, cache);
			}
		}  catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "qa.F(" + (cache != null ? "{...}" : "null") + ',' + (consumer != null ? "{...}" : "null") + ',' + mode + ',' + fileId + ')');
		}
	}

	final boolean write(int length, byte[] data, int fileId, byte mode) {
        FileCache.writeCount++;
		try {
			synchronized (this.dataFile) {
				// A length outside 0 to maxSize throws IllegalArgumentException, which the outer
				// catch wraps like any other RuntimeException.
				if (length >= 0 && this.maxSize >= length) {
					// First tries to overwrite the file's existing sector chain in place; if there
					// is no valid entry or a header check fails, a fresh chain is appended at the
					// end of the data file.
					boolean written = this.writeBlock(96, data, true, length, fileId);
					// Throws ArithmeticException, wrapped, for mode -86 to -10, after the first
					// write attempt has already run.
					int guard = -66 / ((mode + 48) / 39);
					if (!written) {
						written = this.writeBlock(90, data, false, length, fileId);
					}
					return written;
				} else {
					throw new IllegalArgumentException();
				}
			}
		}  catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "qa.D(" + length + ',' + (data != null ? "{...}" : "null") + ',' + fileId + ',' + mode + ')');
		}
	}

	/**
	 * Writes the index entry and then the sector chain, reusing old sectors while exists is true
	 * and appending once the old chain runs out; returns false on a mismatched header, an
	 * out-of-range link or an IOException.
	 */
	private final boolean writeBlock(int mode, byte[] data, boolean exists, int length, int fileId) {
        FileCache.blockWriteCount++;

		try {
			synchronized (this.dataFile) {
				try {
					int sector;
					if (!exists) {
						// A new chain starts at the first sector past the current end, rounding
						// up: a 1040-byte data file gives (519 + 1040) / 520 = 2; sector 0 is
						// never used because a link of 0 ends a chain.
						sector = (int) ((519L + this.dataFile.getLength(true)) / 520L);
						if (sector == 0) {
							sector = 1;
						}
					} else {
						// Overwriting needs an index entry inside the index file and a first
						// sector from 1 to length / 520, the same checks read makes.
						if (~(6 * fileId - -6) < ~this.indexFile.getLength(true)) {
							return false;
						}

						this.indexFile.setPosition((byte) 73, 6 * fileId);
						this.indexFile.read(111, 0, DiskBuffer.buffer, 6);
						sector = (DiskBuffer.buffer[5] & 255) + (DiskBuffer.buffer[4] << -985039224 & '\uff00') + (DiskBuffer.buffer[3] << -2099298896 & 16711680);
						if (sector <= 0 || ~sector < ~(this.dataFile.getLength(true) / 520L)) {
							return false;
						}
					}

					// The index entry is rewritten before any data, holding the new length and the
					// first sector, each as 3 big-endian bytes.
					DiskBuffer.buffer[0] = (byte) (length >> -1242925840);
					DiskBuffer.buffer[1] = (byte) (length >> -1565241176);
					DiskBuffer.buffer[2] = (byte) length;
					DiskBuffer.buffer[3] = (byte) (sector >> -611709200);
					DiskBuffer.buffer[4] = (byte) (sector >> 1772974952);
					DiskBuffer.buffer[5] = (byte) sector;
					this.indexFile.setPosition((byte) 65, fileId * 6);
					this.indexFile.write(DiskBuffer.buffer, 80, 6, 0);
					// A mode below 60 also runs clearStatics(119); write passes 96 and 90, so it
					// never does.
					if (mode < 60) {
						clearStatics(119);
					}
					int offset = 0;
					int chunk = 0;
					int nextSector;

					// Each pass writes one sector and then moves to nextSector, which is either
					// taken from the old header or newly chosen.
					for (; offset < length; sector = nextSector) {
						nextSector = 0;
						if (exists) {
							this.dataFile.setPosition((byte) 64, 520 * sector);

							try {
								// Only the old sector's 8-byte header is read; reaching the end of
								// the data file here ends the loop.
								this.dataFile.read(53, 0, DiskBuffer.buffer, 8);
							} catch (EOFException e) {
								break;
							}

							int storedId = (DiskBuffer.buffer[1] & 255) + ((DiskBuffer.buffer[0] & 255) << 1709856968);
							int storedChunk = (DiskBuffer.buffer[3] & 255) + (DiskBuffer.buffer[2] << -1629438744 & '\uff00');
							int storedCache = (255 & DiskBuffer.buffer[7]);
							nextSector = (DiskBuffer.buffer[5] << 579171208 & '\uff00') + (DiskBuffer.buffer[6] & 255) + ((DiskBuffer.buffer[4] & 255) << -1734042736);
							// The old sector must belong to this file, chunk and cache; otherwise
							// this attempt fails and write retries by appending.
							if (~storedId != ~fileId || chunk != storedChunk || ~this.cacheId != ~storedCache) {
								return false;
							}

							if (nextSector < 0 || ~nextSector < ~(this.dataFile.getLength(true) / 520L)) {
								return false;
							}
						}

						int chunkSize = -offset + length;
						if (chunkSize > 512) {
							chunkSize = 512;
						}

						// no existing next sector: append a new one at the end of the data file
						if (nextSector == 0) {
							exists = false;
							nextSector = (int) ((519L + this.dataFile.getLength(true)) / 520L);
							if (~nextSector == -1) {
								++nextSector;
							}

							// The sector about to be written may itself be at the end of the file
							// and not yet written, so the append target could equal it: with a
							// 1040-byte file and sector 2, the target 2 becomes 3.
							if (nextSector == sector) {
								++nextSector;
							}
						}

						DiskBuffer.buffer[0] = (byte) (fileId >> 1941904968);
						DiskBuffer.buffer[1] = (byte) fileId;
						DiskBuffer.buffer[2] = (byte) (chunk >> -595758264);
						DiskBuffer.buffer[3] = (byte) chunk;
						// The chunk number is raised only after its header bytes are set, so the
						// first sector carries chunk 0, as read expects.
						chunk++;
						// the last chunk has no next sector
						if (~(-offset + length) >= -513) {
							nextSector = 0;
						}

						DiskBuffer.buffer[4] = (byte) (nextSector >> -1360282704);
						DiskBuffer.buffer[5] = (byte) (nextSector >> 1726052392);
						DiskBuffer.buffer[6] = (byte) nextSector;
						DiskBuffer.buffer[7] = (byte) this.cacheId;
						this.dataFile.setPosition((byte) 76, 520 * sector);
						// Header and data are written back to back at sector * 520, so a short
						// final chunk leaves the rest of that sector as it was.
						this.dataFile.write(DiskBuffer.buffer, 107, 8, 0);
						this.dataFile.write(data, -103, chunkSize, offset);
						offset += chunkSize;
					}
					return true;
				} catch (IOException e) {
					return false;
				}
			}
		}  catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "qa.C(" + mode + ',' + (data != null ? "{...}" : "null") + ',' + exists + ',' + length + ',' + fileId + ')');
		}
	}

	static final void initKeyTable(byte mode) {
		try {
			// Throws ArithmeticException, wrapped, for mode -122 to -34, before any key is mapped.
			int guard = -113 / ((-78 - mode) / 45);
			// Both branches give the same target values to different source key codes, chosen by
			// whether HostLink.version1 contains microsoft in any letter case; keyInitCount rises
			// by one on each path.
			if (-1 != HostLink.version1.toLowerCase().indexOf("microsoft")) {
				Keyboard.keyMap[186] = 57;
				Keyboard.keyMap[187] = 27;
				Keyboard.keyMap[188] = 71;
				Keyboard.keyMap[189] = 26;
				Keyboard.keyMap[190] = 72;
				Keyboard.keyMap[191] = 73;
				Keyboard.keyMap['\u00c0'] = 58;
				Keyboard.keyMap['\u00db'] = 42;
				Keyboard.keyMap['\u00dc'] = 74;
				Keyboard.keyMap['\u00dd'] = 43;
				Keyboard.keyMap['\u00de'] = 59;
				Keyboard.keyMap['\u00df'] = 28;
				++keyInitCount;
			} else {
				Keyboard.keyMap[';'] = 57;
				Keyboard.keyMap['='] = 27;
				Keyboard.keyMap[','] = 71;
				Keyboard.keyMap['-'] = 26;
				Keyboard.keyMap['.'] = 72;
				Keyboard.keyMap['/'] = 73;
				Keyboard.keyMap['['] = 42;
				Keyboard.keyMap['\\'] = 74;
				Keyboard.keyMap[']'] = 43;
				// When version2 is set, target 28 comes from code 0xC0 and target 59 from 0x208,
				// so keyMap must hold more than 520 entries; otherwise target 28 is left
				// unassigned here.
				if (HostLink.version2 != null) {
					Keyboard.keyMap['\u00c0'] = 28;
					Keyboard.keyMap['\u00de'] = 58;
					Keyboard.keyMap['\u0208'] = 59;
					++keyInitCount;
				} else {
					Keyboard.keyMap['\u00c0'] = 58;
					Keyboard.keyMap['\u00de'] = 59;
					++keyInitCount;
				}

			}
		}catch(RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "qa.H(" + mode + ')');
		}
	}

	/**
	 * Sends the local player walking to the object at (x, y) described by objectKey and records
	 * the click; returns false without walking when the scene reports config -1, meaning there is
	 * no object.
	 */
	static final boolean loadEntry(int y, int objectKey, int crossType, int x) {
		boolean kbFlag = client.kbFlag;
		try {
            FileCache.loadCount++;
			int objectId = (objectKey & 0x1fffe515) >> 417931502;
			int config = InterfaceController.scene.getObjectConfig(InterfaceScreen.lastOpenedId, x, y, objectKey);
			if (~config == 0) {
				return false;
			} else {
				// config holds the type in its low 5 bits and the rotation, 0 to 3, in bits 6 and
				// 7, because the shift count keeps only its low five bits.
				int type = config & 31;
				int rotation = 3 & config >> -526354042;
				// Types 10, 11 and 22 walk to the object's footprint; every other type walks using
				// its rotation and type + 1 instead.
				if (type == 10 || ~type == -12 || ~type == -23) {
					LocDefinition definition = EntityRegistry.getDefinition(objectId, 0);
					int width;
					int height;
					// Rotations 1 and 3 are quarter turns, so the two footprint sides swap; kbFlag
					// undoes that swap.
					if (0 != rotation && rotation != 2) {
						width = definition.priority;
						height = definition.renderMode;
						if (kbFlag) {
							width = definition.renderMode;
							height = definition.priority;
						}
					} else {
						width = definition.renderMode;
						height = definition.priority;
					}

					// rotate the 4-bit blocking mask with the object
					int mask = definition.accessFlags;
					if (rotation != 0) {
						// A 4-bit left rotate: mask 1 (0001) with rotation 1 gives 2, and mask 8
						// (1000) gives 0 + 1 = 1; it relies on accessFlags fitting in 4 bits.
						mask = (mask << rotation & 15) + (mask >> -rotation + 4);
					}

					PathFinder.walkTo(0, width, ComponentContext.localPlayer.pathX[0], mask, crossType - 24467, ComponentContext.localPlayer.pathY[0], 0, x, 2, y, height, true);
				} else {
					PathFinder.walkTo(rotation, 0, ComponentContext.localPlayer.pathX[0], 0, -24465, ComponentContext.localPlayer.pathY[0], 1 + type, x, 2, y, 0, true);
				}

				// Records the click for the cross marker and restarts the marker's animation at
				// cycle 0.
				ClickState.crossType = crossType;
				CrossAnimation.cycle = 0;
				MouseClick.x = Assets.counterB;
				Interfaces.clickY = BaseWidget.selectionState;
				return true;
			}
		}catch(RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "qa.G(" + y + ',' + objectKey + ',' + crossType + ',' + x + ')');
		}
	}

	/**
	 * The 65000 default is replaced by the maxSize argument as the constructor finishes.
	 */
	FileCache(int cacheId, CachedFile dataFile, CachedFile indexFile, int maxSize) {
		this.maxSize = 65000;

		try {
			this.cacheId = cacheId;
			this.dataFile = dataFile;
			this.indexFile = indexFile;
			this.maxSize = maxSize;
		}  catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "qa.<init>(" + cacheId + ',' + (dataFile != null ? "{...}" : "null") + ',' + (indexFile != null ? "{...}" : "null") + ',' + maxSize + ')');
		}
	}

	public final String toString() {
		try {
            FileCache.toStringCount++;
			return "Cache:" + this.cacheId;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "qa.toString(" + ')');
		}
	}

	/**
	 * Draws title centred in the game area, and optionally a subtitle and loading graphic below
	 * it, after repainting the whole frame when Screen.fullRedraw is set.
	 */
	static final void drawTitle(boolean showSubtitle, Sprite2 subtitle, boolean highlight, Sprite2 title) {
		try {

			// The flag is cleared before painting so the full repaint happens only once; the three
			// redraw flags then make tabs, sidebar and chat repaint on their own paths.
			if(Screen.fullRedraw) {
				Screen.fullRedraw = false;
				Huffman.drawOverlays(DataBlock.graphics, (byte) 106);
				DiskWorker.paintHud((byte) -60, DataBlock.graphics);
				SpotAnimationDefinition.draw(1, DataBlock.graphics);
				Entity.drawOverlay((byte) 76, DataBlock.graphics);
				InterfaceScreen.drawStatusBar(Font2.publicChatMode, TradeSettings.tradeMode, true, DataBlock.graphics, Fonts.main, TileRenderer.selectedRow);
				DiskWorker.drawSideButtons(LoginScreen.pressedKeys, false, DataBlock.graphics, -1, InterfaceComponent.currentTab, ScreenRenderer.selectedIndex == -1);
				Entity.redrawTabs = true;
				SceneState.redrawSidebar = true;
				ChatPanel.redraw = true;
			}

			Assets.resourceHandle.paintBuffer(false);
			// The baseline becomes 151 - 3 = 148; each string is drawn black at x 257 and then
			// white one pixel left and up, which gives a drop shadow.
			int textY = 151;
            FileCache.drawTitleCount++;
			textY -= 3;
			Fonts.main.drawStringCentered(title, 257, textY, 0);
			Fonts.main.drawStringCentered(title, 256, textY - 1, 16777215);
			if(showSubtitle) {
				if(subtitle != null) {
					textY += 15;
					if(highlight) {
						// The box is the text width plus 4, centred on x 257, 11 pixels tall and
						// ending at the baseline: a width of 60 gives a box from x 227 to 287.
						int boxWidth = Fonts.main.measureWidth(subtitle) - -4;
						Canvas2.fillRect(257 + -(boxWidth / 2), -11 + textY, boxWidth, 11, 0);
					}

					Fonts.main.drawStringCentered(subtitle, 257, textY, 0);
					Fonts.main.drawStringCentered(subtitle, 256, -1 + textY, 16777215);
				}

				// The loading graphic depends only on showSubtitle, so it is drawn even when
				// subtitle is null.
				SceneObject.drawLoading((byte) 125, DataBlock.graphics);
			}
		}  catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "qa.E(" + showSubtitle + ',' + (subtitle != null ? "{...}" : "null") + ',' + highlight + ',' + (title != null ? "{...}" : "null") + ')');
		}
	}

	static {
		// Builds the text sprites that clearStatics later sets to null.
		shakeText = Assets.fromText("shake:", true);
		cacheTitle = Assets.fromText("Hide", true);
		profileText = Assets.fromText("Your profile will be transferred in: ", true);
		mapMarkerText = Assets.fromText("mapmarker", true);
		mText = Assets.fromText("m", true);
		titleText = Assets.fromText(" you requested@lre@ new recovery*6n@lre@questions)3@yel@ The requested change will occur*6non: @lre@", true);
	}
}
