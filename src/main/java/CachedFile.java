import java.io.EOFException;
import java.io.IOException;

/**
 * Positions and lengths are byte offsets in the stream. A value of -1 in windowStart or
 * markPosition means that buffer holds nothing.
 */
final class CachedFile {

	/**
	 * Each static counter is incremented once per call of its method and is never read in this
	 * class.
	 */
	static int spawnCount = 0;
	/**
	 * Starts at the stream length and grows when a write reaches past it, so it can exceed what
	 * has reached the stream yet.
	 */
	private long length;
	static IndexedSprite[] entries;
	private byte[] buffer;
	static int decodeCount = 0;
	static Sprite2 noMatchMessage = Assets.fromText("No matching objects found)1 please shorten search", true);
	static int updateCount = 0;
	static int readCount = 0;
	/**
	 * Largest stream offset reached so far by reads and writes.
	 */
	private long highWaterMark;
	static int seekCount = 0;
	static int writeCalls = 0;
	static Sprite2 connectionErrorText = Assets.fromText("Error connecting to server)3", true);
	static int initCount = 0;
	/**
	 * Offset the underlying stream is at. An IOException sets it to -1, so the next access always
	 * seeks.
	 */
	private long streamPosition;
	static boolean closed = false;
	/**
	 * Number of valid bytes in readAhead, counted from windowStart.
	 */
	private int markLength;
	static int markCount;
	/**
	 * Number of valid bytes in the write buffer, counted from markPosition. This is the furthest
	 * byte written, not the last one.
	 */
	private int bufferedLength;
	private RandomAccessStore stream;
	static int combineCount = 0;
	static int lengthCalls = 0;
	static int resetCount = 0;
	private long windowStart;
	private long markPosition;
	static int flushCalls;
	private long position;
	private byte[] readAhead;
	static int clearCount = 0;
	static int lookupCount;
	static int[] lookupTable;
	static int skipCount = 0;
	static int createCount = 0;
	static int spareCount;

	/**
	 * Clears the lookup table, the entry array and the message texts. Sets
	 * {@link #closed} to true unless called with mode 1.
	 *
	 * @param mode control flag; when 1, the {@link #closed} flag is left unchanged
	 */
	public static void releaseResources(int mode) {
		try {
			lookupTable = null;
			entries = null;
			noMatchMessage = null;
			connectionErrorText = null;
			if (mode != 1) {
				closed = true;
			}
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "mb.G(" + mode + ')');
		}
	}

	/**
	 * Returns the stored length of this CachedFile when {@code refresh} is
	 * true, otherwise -55.
	 *
	 * @param refresh if true, the stored length is returned
	 * @return the stored length, or -55
	 */
	final long getLength(boolean refresh) {
		try {
			lengthCalls++;
			if (refresh) {
				return this.length;
			}
			return -55L;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "mb.A(" + refresh + ')');
		}
	}

	/**
	 * Decodes one tile's data from the given buffer and stores it in the tile
	 * grids at the given plane and coordinates. Coordinates outside 0..103
	 * only consume the data.
	 *
	 * @param xField offset added to the opcode before it is masked into the tile flags
	 * @param ushort offset for the first coordinate of the ground height
	 * @param yField offset for the second coordinate of the ground height
	 * @param unused check value
	 * @param buffer buffer containing the encoded tile data
	 * @param tileX  tile x coordinate
	 * @param tileY  tile y coordinate
	 * @param plane  plane index
	 */
	static final void decodeTile(int xField, int ushort, int yField, byte unused, ByteBuffer buffer, int tileX,
			int tileY, int plane) {
		boolean flag = client.flagValue;
		try {
			if (tileX < 0 || tileX >= 104 || tileY < 0 || tileY >= 104) {
				// out of range: read past the tile's data without storing it
				while (true) {
					// Out-of-range tiles use the same opcodes, but only the byte counts matter: 0
					// ends the tile, 1 reads one byte and finishes, 2..49 read one byte, and above
					// 49 read none.
					int value = buffer.readUnsignedByte(10260);
					if (value == 0)
						break;
					if (value == 1) {
						buffer.readUnsignedByte(10260);
						if (!flag) {
							++skipCount;
							int a = (-62 - unused) / 60;
							int b = 97 % a;
							return;
						}
					}
					if (value > 49)
						continue;
					buffer.readUnsignedByte(10260);
					if (flag)
						break;
				}
				if (!flag) {
					++skipCount;
					int a = (-62 - unused) / 60;
					int b = 97 % a;
					return;
				}
			}
			// Shading is cleared first, so a tile with no opcode in 50..81 ends with 0.
			Map.lightShading[plane][tileX][tileY] = 0;
			while (true) {
				int opcode = buffer.readUnsignedByte(10260);
				if (opcode == 0) {
					// Opcode 0 ends the tile with a default height. On plane 0 it comes from
					// computeLevel on the offset coordinates, scaled by -8. Higher planes get the
					// plane below minus 240.
					if (plane == 0) {
						Terrain.lightIntervals[0][tileX][tileY] = 8
								* -ProtocolException.computeLevel(ushort + 556238 + tileY, yField + (932731 + tileX), 2);
						if (!flag)
							break;
					}
					Terrain.lightIntervals[plane][tileX][tileY] = -240 + Terrain.lightIntervals[plane - 1][tileX][tileY];
					if (!flag)
						break;
				}
				if (opcode == 1) {
					// Opcode 1 carries an explicit height, with 1 read as 0. A height of 30 gives
					// -240, the same as the default step between planes.
					int height = buffer.readUnsignedByte(10260);
					if (height == 1)
						height = 0;
					if (plane != 0) {
						Terrain.lightIntervals[plane][tileX][tileY] = -(8 * height)
								+ Terrain.lightIntervals[plane - 1][tileX][tileY];
						if (!flag)
							break;
					}
					Terrain.lightIntervals[0][tileX][tileY] = 8 * -height;
					if (!flag)
						break;
				}
				// Opcodes 2..49 read one more byte. Shape is (opcode-2)/4 and the flags are the
				// low two bits of xField+opcode-2. Opcode 10 with xField 0 gives shape 2 and flags
				// 0.
				if (opcode <= 49) {
					MapData.tileData[plane][tileX][tileY] = buffer.readSignedByte(5);
					ItemDefinition.mapTiles[plane][tileX][tileY] = (byte) ((opcode - 2) / 4);
					LockHolder.tileFlags[plane][tileX][tileY] = (byte) InterfaceComponent.bitwiseAnd(xField + (-2 + opcode), 3);
					if (!flag)
						continue;
				}
				// Opcodes 50..81 store opcode-49, that is 1..32. Anything above 81 stores
				// opcode-81 as wall shading.
				if (opcode <= 81) {
					Map.lightShading[plane][tileX][tileY] = (byte) (opcode - 49);
					if (!flag)
						continue;
				}
				WorldScene.wallShading[plane][tileX][tileY] = (byte) (opcode - 81);
				if (flag)
					break;
			}
			++skipCount;
			int a = (-62 - unused) / 60;
			int b = 97 % a;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e,
					"mb.N(" + xField + ',' + ushort + ',' + yField + ',' + unused + ','
							+ (buffer != null ? "{...}" : "null") + ',' + tileX + ',' + tileY + ',' + plane + ')');
		}
	}

	/**
	 * Returns the text for the difference between two levels.
	 *
	 * @param currentLevel check value
	 * @param baseLevel    level subtracted from {@code parentLevel}
	 * @param parentLevel  level compared against {@code baseLevel}
	 * @return the text for {@code parentLevel - baseLevel}
	 */
	static final Sprite2 pickBackgroundByLevel(int currentLevel, int baseLevel, int parentLevel) {
		try {
			lookupCount++;
			// delta = parent - base. Bands are: below -9, -9..-7, -6..-4, -3..-1, 0, 1..3, 4..6,
			// 7..9 and above 9. With parent 50 and base 45, delta is 5 and gr2Text is chosen.
			int delta = parentLevel + -baseLevel;
			if (delta < -9)
				return Cache.levelTagLowest;
			if (delta < -6)
				return StateHolder.orangeTag;
			if (~delta > 2)
				return FriendServerMessages.highlightTag;
			if (delta < 0)
				return ProtocolException.colorTagText;
			if (delta > 9)
				return Font2.levelTagHighest;
			if (~delta < -7)
				return IsaacRandom.gr3Text;
			if (delta > 3)
				return SpotAnimationDefinition.gr2Text;
			if (~delta < -1)
				return SceneLoader.tagLabel;
			int a = 57;
			int b = (-49 + currentLevel) / a;
			int c = -92 / b;
			return PacketBuffer.levelTagEqual;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e,
					"mb.M(" + currentLevel + ',' + baseLevel + ',' + parentLevel + ')');
		}
	}

	/**
	 * Sets this CachedFile's read/write position when {@code value} is not
	 * negative.
	 *
	 * @param flushCount check value; when &le; 37 the caches are reset first
	 * @param value      the new position in bytes
	 */
	final void setPosition(byte flushCount, long value) {
		try {
			if (flushCount <= 37)
				resetCaches(-57);
			++seekCount;
			// A negative value leaves the position unchanged. Pending buffered bytes are not
			// flushed here; write flushes them once the position leaves the buffered range.
			if (value < 0L)
				return;
			this.position = value;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "mb.D(" + flushCount + ',' + value + ')');
		}
	}

	/**
	 * Flushes any pending data from this CachedFile to the underlying
	 * stream by calling {@link #flushWindow(int)}, then closes the stream.
	 *
	 * @param action control flag; when zero, performs the flush and closes
	 *               the underlying stream
	 * @throws IOException if flushing or closing the stream fails
	 */
	final void flush(int action) throws IOException {
		try {
			++flushCalls;
			if (action != 0)
				return;
			// The write buffer must reach the stream before it is closed, or the buffered bytes
			// are lost.
			flushWindow(110);
			stream.close(8859);
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "mb.K(" + action + ')');
		}
	}

	/**
	 * Picks the object with the highest weighted value from the list at the
	 * given tile of the current plane, adds it to the list again and passes
	 * it, together with up to two objects of other ids, to the renderer.
	 * When the tile has no list, the renderer's objects for it are removed.
	 *
	 * @param xCellOffset tile x coordinate
	 * @param yCellOffset tile y coordinate
	 * @param trilaStamp  check value
	 */
	static final void sortTileObjects(int xCellOffset, int yCellOffset, int trilaStamp) {
		try {
			++spawnCount;
			LinkedNodeList list = WorldScene.viewRadius[InterfaceScreen.lastOpenedId][xCellOffset][yCellOffset];
			if (list == null)
				InterfaceController.scene.removeObjects(InterfaceScreen.lastOpenedId, xCellOffset, yCellOffset);
			else {
				int a = (-74 - trilaStamp) / 47;
				int b = 125 / a;
				GroundItem first = (GroundItem) list.getLast(120);
				GroundItem best = null;
				// Any real weight beats this start value, so best is set whenever the list has an
				// entry.
				int bestArea = -99999999;
				for (/**/; first != null; first = (GroundItem) list.previousCursor((byte) -19)) {
					ItemDefinition def = VisibilityMap.loadDefinition(true, first.objectId);
					int area = def.size;
					// Weight is size, multiplied by 1+amount for defs with actions. Size 5 and
					// amount 9 give 50.
					if (def.hasActions)
						area *= 1 + first.amount;
					if (bestArea < area) {
						bestArea = area;
						best = first;
					}
				}
				GroundItem slot3 = null;
				list.addLast(best, 0);
				first = (GroundItem) list.getLast(125);
				// Java uses only the low five bits of a shift count, so this is y << 7. For x 10,
				// y 3 the key is 384 + 10 + 0x60000000.
				int trila = (yCellOffset << -945046137) + xCellOffset + 1610612736;
				GroundItem slot4 = null;
				for (/**/; first != null; first = (GroundItem) list.previousCursor((byte) -19)) {
					if (first.objectId != best.objectId && slot3 == null)
						slot3 = first;
					// Short-circuit evaluation guarantees slot3 is set before slot3.id is read. A
					// differing id assigns slot3 on the same pass.
					if (first.objectId != best.objectId && first.objectId != slot3.objectId && slot4 == null)
						slot4 = first;
				}
				InterfaceController.scene.addObjects(InterfaceScreen.lastOpenedId, xCellOffset, yCellOffset,
						WallObject.interpolateHeight(xCellOffset * 128 + 64, InterfaceScreen.lastOpenedId,
								64 + 128 * yCellOffset, (byte) -107),
						best, trila, slot3, slot4);
			}
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e,
					"mb.F(" + xCellOffset + ',' + yCellOffset + ',' + trilaStamp + ')');
		}
	}

	/**
	 * Builds five texts, each made of a label joined with the colon text and,
	 * when present, the matching entry of {@code labels}.
	 *
	 * @param seed   check value; above -121 {@link #cleanup(int)} is run first
	 * @param labels texts appended to the matching results, or null
	 * @return merged text array
	 */
	static final Sprite2[] mergePaletteTexts(byte seed, Sprite2[] labels) {
		boolean flag = client.flagValue;
		try {
			++combineCount;
			if (seed > -121) {
				cleanup(-90);
			}
			Sprite2[] result = new Sprite2[5];
			int idx = 0;
			boolean cond;
			if (!flag)
				cond = true;
			else
				cond = false;
			for (;;) {
				if (cond) {
					// Runs for idx 0..4. A non-null labels array therefore needs at least five
					// entries.
					if (~result.length >= ~idx)
						break;
					cond = false;
				} else {
					Sprite2 base = SceneRenderer.loadLabel(idx, -50);
					result[idx] = TileShading.concatBuffers(-70,
							new Sprite2[] { base, ProtocolException.colonText });
					// A null array or null entry leaves the result as the label followed by the
					// colon text.
					if (labels != null && labels[idx] != null)
						result[idx] = TileShading.concatBuffers(-84,
								new Sprite2[] { result[idx], labels[idx] });
					++idx;
					cond = true;
				}
			}
			return result;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e,
					"mb.B(" + seed + ',' + (labels != null ? "{...}" : "null") + ')');
		}
	}

	/**
	 * Updates the minimap target while {@link TileShading#sizeS} is 2 and
	 * draws the blinking marker when its x position is set.
	 *
	 * @param panelUpdate when true, the marker is not drawn
	 */
	static final void drawCompass(boolean panelUpdate) {
		try {
			++updateCount;
			if (TileShading.sizeS != 2)
				return;
			// Both shift counts reduce to 7 because Java uses only the low five bits.
			int viewportX = ResourceRequest.setupCount + (-LocDefinition.mapOffset + LockHolder.stage << -1520006617);
			int viewportY = SceneObject.decodeCounter + (-DataBlock.sumLight + PlainTile.loadCounter << -1380643001);
			int viewportDiffX = 2 * Node.resetCode;
			int viewportDiffY = 119;
			PlainTile.updateMinimapTarget(viewportY, viewportX, viewportDiffY, viewportDiffX);
			if (panelUpdate)
				return;
			// A negative minimapX means the point is off screen.
			if (~GroundItem.minimapX >= 0)
				return;
			int panelActive = MouseRecorder.worldOffset % 20;
			// The marker blinks: it is skipped when worldOffset % 20 is 10 or more, so it shows
			// for half of every 20 ticks.
			if (~panelActive <= -11)
				return;
			// The image is drawn 12 left of and 28 above the marker point.
			InterfaceController.widgetPools[0].draw(-12 + GroundItem.minimapX, Map.minimapY - 28);
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "mb.J(" + panelUpdate + ')');
		}
	}

	/**
	 * Writes {@code count} bytes from the source array starting at
	 * {@code offset} to this CachedFile at the current position. Small writes
	 * are collected in the write buffer; larger ones go straight to the
	 * underlying stream and update the read-ahead buffer where they overlap it.
	 *
	 * @param src    data to write
	 * @param unused check value
	 * @param count  number of bytes to write
	 * @param offset start offset in {@code src}
	 * @throws IOException if flushing or stream access fails
	 */
	final void write(byte[] src, int unused, int count, int offset) throws IOException {
		boolean flag = client.flagValue;
		try {
			++writeCalls;
			try {
				// Position 100 with count 20 makes length at least 120.
				if (length < position + count)
					length = count + position;
				if (markPosition != -1L) {
					// Buffered bytes must stay one contiguous run. A write that starts outside
					// that run, or not directly after it, flushes it first.
					if (position < markPosition || position > bufferedLength + markPosition)
						flushWindow(109);
				}
				if (markPosition != -1L) {
					// The write overflows the buffer, so the remaining space is filled and
					// flushed, and the rest continues below. With 512 bytes, markPosition 1000 and
					// position 1200, available is 312.
					if (count + position > markPosition + buffer.length) {
						int available = (int) (-(position - markPosition) + buffer.length);
						ArrayUtil.copy(src, offset, buffer, (int) (position + -markPosition), available);
						position += available;
						count -= available;
						offset += available;
						bufferedLength = buffer.length;
						flushWindow(114);
					}
				}
				if (count <= buffer.length) {
					if (count > 0) {
						// The first buffered byte fixes the buffer's file offset.
						if (markPosition == -1L)
							markPosition = position;
						ArrayUtil.copy(src, offset, buffer, (int) (position - markPosition), count);
						position += count;
						if (position - markPosition > bufferedLength)
							bufferedLength = (int) (position + -markPosition);
						return;
					}
				} else {
					// Writes larger than the buffer go straight to the stream. It seeks only if
					// the stream is elsewhere.
					if (streamPosition != position) {
						stream.seek(position, (byte) -10);
						streamPosition = position;
					}
					stream.write(count, offset, -30045, src);
					streamPosition += count;
					if (highWaterMark < streamPosition)
						highWaterMark = streamPosition;
					// winEnd is the smaller of the write end and the readAhead end, computed only
					// when the two ranges overlap.
					long winEnd = -1L;
					end: {
						if (position + count > windowStart && windowStart + markLength >= count + position) {
							winEnd = position + count;
							if (!flag)
								break end;
						}
						if (windowStart + markLength > position && position + count >= windowStart + markLength)
							winEnd = markLength + windowStart;
					}
					// overlapStart is the larger of the write start and windowStart, or -1 when
					// the ranges do not overlap.
					long overlapStart = -1L;
					if (windowStart > position || position >= windowStart + markLength) {
						if (windowStart >= position && count + position > windowStart) {
							overlapStart = windowStart;
							if (flag)
								overlapStart = position;
						}
					} else
						overlapStart = position;
					// This keeps readAhead equal to the stream. With window 0..1000 and a write at
					// 900 of 2000 bytes, readAhead[900..999] is updated.
					if (overlapStart > -1L && overlapStart < winEnd) {
						int length = (int) (winEnd + -overlapStart);
						ArrayUtil.copy(src, (int) (overlapStart - position + offset), readAhead,
								(int) (overlapStart - windowStart), length);
					}
					position += count;
					return;
				}
			} catch (IOException e) {
				// The stream offset is unknown after a failure, so the next access must seek.
				streamPosition = -1L;
				throw e;
			}
			int a = 3 / ((1 - unused) / 46);
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e,
					"mb.E(" + (src != null ? "{...}" : "null") + ',' + unused + ',' + count + ',' + offset + ')');
		}
	}

	/**
	 * Clears four caches, then calls itself again with -14712 unless it was
	 * called with that value.
	 *
	 * @param seed check value
	 */
	static final void resetCaches(int seed) {
		try {
			Map.cache.releaseAll(-17);
			WidgetCache.defaultCache.releaseAll(seed + 14695);
			WallObject.cachePool.releaseAll(-17);
			ListCache.cacheRegistry.releaseAll(-17);
			++resetCount;
			if (seed != -14712)
				resetCaches(-14712);
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "mb.H(" + seed + ')');
		}
	}

	/**
	 * Writes the write buffer to the stream, copies the written bytes into
	 * the read-ahead buffer where they overlap it, and empties the write buffer.
	 *
	 * @param streamOffset check value; below 105 {@link #sortTileObjects} is run first
	 */
	private final void flushWindow(int streamOffset) throws IOException {
		boolean flag = client.flagValue;
		try {
			if (streamOffset < 105)
				sortTileObjects(64, -25, 126);
			++clearCount;
			// An empty write buffer needs no stream access.
			if (markPosition == -1L)
				return;
			if (streamPosition != markPosition) {
				stream.seek(markPosition, (byte) -10);
				streamPosition = markPosition;
			}
			stream.write(bufferedLength, 0, -30045, buffer);
			// Same overlap rule as in write: readAhead is patched over max(start) to min(end) of
			// the two ranges.
			long overlapStart = -1L;
			if (windowStart > markPosition || markPosition >= markLength + windowStart) {
				if (windowStart >= markPosition && markPosition + bufferedLength > windowStart) {
					overlapStart = windowStart;
					if (flag)
						overlapStart = markPosition;
				}
			} else
				overlapStart = markPosition;
			streamPosition += bufferedLength;
			if (streamPosition > highWaterMark)
				highWaterMark = streamPosition;
			long overlapEnd = -1L;
			if (windowStart >= markPosition - -(long) bufferedLength
					|| bufferedLength + markPosition > markLength + windowStart) {
				if (windowStart - -(long) markLength > markPosition
						&& bufferedLength + markPosition >= markLength + windowStart) {
					overlapEnd = markLength + windowStart;
					if (flag)
						overlapEnd = markPosition - -(long) bufferedLength;
				}
			} else
				overlapEnd = markPosition - -(long) bufferedLength;
			// Equivalent to overlapStart > -1.
			if (~overlapStart < 0L && overlapStart < overlapEnd) {
				int length = (int) (overlapEnd + -overlapStart);
				ArrayUtil.copy(buffer, (int) (-markPosition + overlapStart), readAhead,
						(int) (overlapStart - windowStart), length);
			}
			// Marks the write buffer empty. write and read rely on -1 to mean no pending bytes.
			markPosition = -1L;
			bufferedLength = 0;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "mb.C(" + streamOffset + ')');
		}
	}

	/**
	 * Loads the {@link AnimationFrames} of a group from the given primary and secondary indices.
	 * Returns null if any required file is missing or if the archive cannot
	 * be created.
	 *
	 * @param archive    archive identifier
	 * @param activeType selects the argument order of the secondary lookup
	 * @param primary    primary index
	 * @param seed       check value
	 * @param secondary  secondary index
	 * @return the new {@link AnimationFrames}, or null
	 */
	static final AnimationFrames loadArchive(int archive, boolean activeType, ComponentContext primary, byte seed,
			ComponentContext secondary) {
		boolean flag = client.flagValue;
		try {
			++createCount;
			int[] ids = primary.getFileIds(archive, 40);
			boolean valid = true;
			int index = 0;
			boolean cond;
			if (!flag)
				cond = true;
			else
				cond = false;
			for (;;) {
				if (cond) {
					// Ends once index reaches ids.length. A missing file does not stop the loop,
					// so every id is looked up.
					if (~index <= ~ids.length)
						break;
					cond = false;
				} else {
					int id = ids[index];
					byte[] data = primary.getFile(id, archive, -1);
					entry: {
						if (data == null) {
							valid = false;
							if (!flag)
								break entry;
						}
						// Reads the first two bytes as a big-endian id, since the shift reduces to
						// 8. Bytes 0x01, 0x02 give 258.
						int name = (0xff & data[1] | (data[0] << -1912001240) & 0xff00);
						byte[] sub;
						if (activeType) {
							sub = secondary.getFile(name, 0, -1);
							if (flag)
								sub = secondary.getFile(0, name, -1);
						} else {
							sub = secondary.getFile(0, name, -1);
						}
						if (sub == null)
							valid = false;
					}
					++index;
					cond = true;
				}
			}
			if (!valid)
				return null;
			if (seed > -81) {
				decodeTile(80, 56, -27, (byte) -31, null, -7, -38, -49);
			}
			try {
				return new AnimationFrames(primary, secondary, archive, activeType);
			} catch (Exception e) {
				return null;
			}
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e,
					"mb.O(" + archive + ',' + activeType + ',' + (primary != null ? "{...}" : "null") + ',' + seed
							+ ',' + (secondary != null ? "{...}" : "null") + ')');
		}
	}

	/**
	 * Makes the game view (Assets.resourceHandle) the drawing target and, when {@code seed} is
	 * above 81, the 3D rasterizer's too: its row offsets (kept in SessionHandler.indices) and its
	 * origin at the view's centre. The frame does this before it draws the scene.
	 *
	 * @param seed check value
	 */
	static final void cleanup(int seed) {
		try {
			Assets.resourceHandle.paintBuffer(false);
			++initCount;
			if (seed <= 81)
				return;
			SessionHandler.indices = Rasterizer.initBuffer(SessionHandler.indices);
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "mb.I(" + seed + ')');
		}
	}

	/**
	 * Reads {@code count} bytes from this CachedFile into the supplied
	 * destination array starting at {@code offset}, advancing the internal
	 * position and taking pending data of the write buffer into account.
	 *
	 * @param streamOffset check value; below 38 the caches are reset first
	 * @param offset       starting offset in {@code buffer}
	 * @param buffer       target buffer
	 * @param count        number of bytes to read
	 * @throws IOException if the stream fails or ends before {@code count} bytes were read
	 */
	final void read(int streamOffset, int offset, byte[] buffer, int count) throws IOException {
		boolean flag = client.flagValue;
		try {
			++readCount;
			try {
				// The exception value is how many bytes overrun dst. With a length of 100, offset
				// 90 and count 20, it is 10.
				if (buffer.length < count + offset)
					throw new ArrayIndexOutOfBoundsException(-buffer.length + (offset - -count));
				// A range lying wholly in the write buffer is newer than the stream and is served
				// from it alone.
				if (markPosition != -1L) {
					if (position >= markPosition
							&& markPosition + bufferedLength >= count + position) {
						ArrayUtil.copy(this.buffer, (int) (position - markPosition), buffer, offset, count);
						position += count;
						return;
					}
				}
				// Start offsets are kept so that buffered bytes can be laid over the result at the
				// end.
				int realOffset = offset;
				long startPos = position;
				if (streamOffset < 38)
					resetCaches(127);
				int bytesToRead = count;
				// Takes what readAhead already holds from position, capped at count.
				if (position >= windowStart && position < windowStart + markLength) {
					int available = (int) (markLength + (windowStart + -position));
					if (available > count)
						available = count;
					count -= available;
					ArrayUtil.copy(readAhead, (int) (position - windowStart), buffer, offset, available);
					offset += available;
					position += available;
				}
				fill: {
					// The remainder fits readAhead, so the window is refilled at position. The
					// copy is capped at markLength because the stream may end early.
					if (count <= readAhead.length) {
						if (count <= 0)
							break fill;
						syncWindow((byte) 127);
						int readCount = count;
						if (~readCount < ~markLength)
							readCount = markLength;
						ArrayUtil.copy(readAhead, 0, buffer, offset, readCount);
						count -= readCount;
						position += readCount;
						offset += readCount;
						if (!flag)
							break fill;
					}
					// Larger remainders are read straight from the stream until count is 0 or it
					// returns -1.
					stream.seek(position, (byte) -10);
					streamPosition = position;
					boolean cond;
					if (!flag)
						cond = true;
					else
						cond = false;
					for (;;) {
						if (cond) {
							if (~count >= -1)
								break;
							cond = false;
						} else {
							int n = stream.read(count, -21650, offset, buffer);
							if (n == -1)
								break;
							position += n;
							streamPosition += n;
							count -= n;
							offset += n;
							cond = true;
						}
					}
				}
				if (markPosition != -1L) {
					// The stream ended before the buffered region. Bytes up to markPosition exist
					// only logically and are zero-filled, capped at count.
					if (position < markPosition && count > 0) {
						int skip = offset + (int) (markPosition - position);
						boolean cond;
						if (offset + count < skip) {
							skip = count + offset;
							if (!flag)
								cond = true;
							else
								cond = false;
						} else
							cond = true;
						for (;;) {
							if (cond) {
								if (skip <= offset)
									break;
								cond = false;
							} else {
								--count;
								buffer[offset++] = 0;
								++position;
								cond = true;
							}
						}
					}
					// Overlap of the requested range with the write buffer. Buffered bytes replace
					// stream bytes because they are newer.
					long overlapStart = -1L;
					long overlapEnd = -1L;
					if (markPosition + bufferedLength <= startPos
							|| markPosition + bufferedLength > bytesToRead + startPos) {
						if (markPosition < startPos + bytesToRead
								&& bufferedLength + markPosition >= bytesToRead + startPos) {
							overlapEnd = bytesToRead + startPos;
							if (flag)
								overlapEnd = bufferedLength + markPosition;
						}
					} else
						overlapEnd = bufferedLength + markPosition;
					if (startPos > markPosition || markPosition >= startPos + bytesToRead) {
						if (startPos >= markPosition && startPos < bufferedLength + markPosition) {
							overlapStart = startPos;
							if (flag)
								overlapStart = markPosition;
						}
					} else
						overlapStart = markPosition;
					if (overlapStart > -1L && overlapEnd > overlapStart) {
						ArrayUtil.copy(this.buffer, (int) (overlapStart - markPosition), buffer,
								realOffset + (int) (overlapStart + -startPos), (int) (-overlapStart + overlapEnd));
						// Buffered bytes past where the stream stopped count as read, so they do
						// not raise EOFException.
						if (overlapEnd > position) {
							count = (int) (count - (-position + overlapEnd));
							position = overlapEnd;
						}
					}
				}
			} catch (IOException e) {
				streamPosition = -1L;
				throw e;
			}
			// Any bytes still unread after all sources mean the data ends too early.
			if (count > 0)
				throw new EOFException();
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e,
					"mb.P(" + streamOffset + ',' + offset + ',' + (buffer != null ? "{...}" : "null") + ',' + count
							+ ')');
		}
	}

	/**
	 * Fills the read-ahead buffer from the stream starting at
	 * {@link #position}, setting {@link #windowStart} to that position and
	 * advancing {@link #streamPosition} and {@link #markLength} as bytes are
	 * read.
	 *
	 * @param dummy check value
	 * @throws IOException if the stream cannot be read
	 */
	private final void syncWindow(byte dummy) throws IOException {
		boolean flag = client.flagValue;
		try {
			if (dummy < 122)
				pickBackgroundByLevel(37, -5, 102);
			// Reset before filling, so a failed read leaves markLength covering only bytes
			// actually read.
			markLength = 0;
			if (position != streamPosition) {
				stream.seek(position, (byte) -10);
				streamPosition = position;
			}
			++markCount;
			windowStart = position;
			boolean cond;
			if (!flag)
				cond = true;
			else
				cond = false;
			for (;;) {
				if (cond) {
					// Stops when readAhead is full.
					if (~readAhead.length >= ~markLength)
						break;
					cond = false;
				} else {
					int got = stream.read(readAhead.length - markLength, -21650, markLength, readAhead);
					// Stops when the stream returns -1.
					if (~got == 0)
						break;
					streamPosition += got;
					markLength += got;
					cond = true;
				}
			}
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "mb.L(" + dummy + ')');
		}
	}

	/**
	 * Creates a new CachedFile backed by the given random-access stream,
	 * with a read-ahead buffer of {@code largerSize} bytes and a write buffer
	 * of {@code smallerSize} bytes.
	 *
	 * @param stream      underlying stream
	 * @param largerSize  size of the read-ahead buffer
	 * @param smallerSize size of the write buffer
	 * @throws IOException if the stream length cannot be retrieved
	 */
	CachedFile(RandomAccessStore stream, int largerSize, int smallerSize) throws IOException {
		try {
			// Both buffers start empty. Any read or write before these are set would treat offset
			// 0 as buffered.
			this.windowStart = -1L;
			this.markPosition = -1L;
			this.bufferedLength = 0;
			this.stream = stream;
			// length and highWaterMark both start at the stream's current size.
			this.length = this.highWaterMark = stream.length(-4873);
			this.readAhead = new byte[largerSize];
			this.buffer = new byte[smallerSize];
			this.position = 0L;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "mb.<init>(" + (stream != null ? "{...}" : "null")
					+ ',' + largerSize + ',' + smallerSize + ')');
		}
	}

	/**
	 * Number of friends on the friends list; the parallel arrays are WallDecoration.nameHashes,
	 * ItemDefinition.spriteCache (names) and TimingController.friendWorlds.
	 */
	static int friendCount;

	/**
	 * Width of the visible span of each of the 33 rows of the compass, measured from the map
	 * back image (pairs with WorldState.compassRowStarts); drawMinimap draws only these spans.
	 */
	static int[] compassRowWidths = new int[33];

	/** One of the frame images released by WidgetCache.clearStatics. */
	static IndexedSprite image;
}
