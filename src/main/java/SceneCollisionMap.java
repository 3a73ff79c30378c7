/**
 * Keeps a per-tile grid of integer flags for a rectangular area and answers whether a tile counts
 * as reachable from a neighbouring tile. World coordinates come in, and baseX and baseY are
 * subtracted to index flags. Wall and area setters combine tile flags with masks through
 * LocDefinition.orBits, and their paired clearers go through InterfaceComponent.bitwiseAnd. The
 * reach checks read those bits back. Every method catches RuntimeException and rethrows it through
 * ExceptionWrapper.wrapException, with a tag and the argument values. The static part holds shared
 * counters, text sprites and cache references, which clearCaches and releaseSceneModels reset.
 */
final class SceneCollisionMap {

	/**
	 * Undoes an area object's footprint over a width by height block of tiles starting at world
	 * (x, y). Each tile in the grid is passed to setFlag, and tiles that fall outside the grid are
	 * skipped.
	 */
	final void fillTileRect(int height, int x, int rotation, int width, int y, boolean solid, byte dummy) {
		try {
			y -= baseY;
			// Rotations 1 and 3 turn the footprint a quarter turn. With width 3 and height 1, for
			// example, the footprint covers 1 column and 3 rows.
			if ((rotation == 1) || (rotation == 3)) {
				int temp = width;
				width = height;
				height = temp;
			}
			x -= baseX;
			// The mask is 256 (0x100), and solid objects add 131072 (0x20000), giving 131328.
			// fillWallRect builds the same mask, so a remove matches its add.
			int mask = 256;
			if (solid) {
				mask += 131072;
			}
			flagOps++;
			// Throws ArithmeticException when the divisor is zero
			int guard = -38 / ((43 - dummy) / 44);
			// The x loop stops at the first column at or past sizeX and skips negative columns.
			// Rows are range-checked one by one, so a footprint partly off the grid only touches
			// the in-grid tiles.
			for (int tileX = x; tileX < (x + width); tileX++) {
				if (sizeX <= tileX) {
					break;
				}
				if (0 <= tileX) {
					for (int tileY = y; tileY < (y + height); tileY++) {
						if (tileY >= 0 && tileY < sizeY) {
							setFlag((byte) 51, tileY, mask, tileX);
						}
					}
				}
			}
		} catch (RuntimeException exception) {
			// x, y, width and height have already been reassigned by this point, so the message
			// shows base-relative and possibly swapped values rather than the ones passed in.
			throw ExceptionWrapper.wrapException(exception, ("mc.E(" + height + ',' + x + ',' + rotation + ',' + width + ',' + y + ',' + solid + ',' + dummy + ')'));
		}
	}

	/**
	 * Drops the static sprite and cache references so they can be rebuilt later. For any dummy
	 * other than -75, releaseSceneModels also runs after the sprites and caches are nulled but
	 * before tileCache is.
	 */
	public static void clearCaches(byte dummy) {
		try {
			tileData = null;
			ignoreListText = null;
			loadingText = null;
			heightCache = null;
			chatRedrawText = null;
			passwordText = null;
			selectText = null;
			modelCache = null;
			if (dummy != -75) {
				releaseSceneModels(37);
			}
			tileCache = null;
		} catch (RuntimeException exception) {
			throw ExceptionWrapper.wrapException(exception, ("mc.H(" + dummy + ')'));
		}
	}

	/**
	 * Mirror of fillTileRect that ORs the same mask into each in-grid tile of the rotated
	 * footprint through setFlagBits. When clearAfter is set, it then calls clearFlagsAt with fixed
	 * coordinates.
	 */
	final void fillWallRect(int rotation, int y, boolean clearAfter, boolean solid, int height, int width, int x) {
		try {
			int mask = 256;
			drawCount++;
			if ((rotation == 1) || (rotation == 3)) {
				int temp = width;
				width = height;
				height = temp;
			}
			if (solid) {
				mask += 131072;
			}
			x -= baseX;
			y -= baseY;
			for (int tileX = x; ((x + width) > tileX); tileX++) {
				if (tileX >= sizeX) {
					break;
				}
				if (tileX >= 0) {
					// A negative row is skipped with continue, and the first row at or past sizeY
					// ends the inner loop, because every later row is larger still.
					for (int tileY = y; (y + height) > tileY; tileY++) {
						if (tileY < 0) {
							continue;
						}
						if (tileY >= sizeY) {
							break;
						}
						setFlagBits((byte) -99, tileY, mask, tileX);
					}
				}
			}
			if (clearAfter) {
				clearFlagsAt(-89, (byte) -82, 8);
			}
		} catch (RuntimeException exception) {
			throw ExceptionWrapper.wrapException(exception, ("mc.K(" + rotation + ',' + y + ',' + clearAfter + ',' + solid + ',' + height + ',' + width + ',' + x + ')'));
		}
	}

	/**
	 * Removes the mark that addFlag places on the tile at world (x, y). The indices are not
	 * range-checked, so out-of-grid coordinates throw and are wrapped.
	 */
	final void clearFlagsAt(int y, byte dummy, int x) {
		try {
			flagCount++;
			x -= baseX;
			y -= baseY;
			// 14680063 is 0xDFFFFF. It lacks 0x200000, the bit addFlag ORs in, and also every bit
			// from 0x1000000 upward.
			flags[x][y] = InterfaceComponent.bitwiseAnd(flags[x][y], 14680063);
			// Throws ArithmeticException when the divisor is zero
			int guard = 84 / ((-67 - dummy) / 42);
		} catch (RuntimeException exception) {
			throw ExceptionWrapper.wrapException(exception, ("mc.F(" + y + ',' + dummy + ',' + x + ')'));
		}
	}

	/**
	 * After the calls below, nulls each listed entity whose lastUpdateCycle differs from
	 * MouseRecorder.worldOffset. It then throws if the buffer position differs from
	 * ClipMixer.timerCount, or if an active index points at a null entity.
	 */
	static final void releaseSceneModels(int dummy) {
		try {
			initCount++;
			// Both counters are zeroed before the read calls, so the removal loop below walks
			// exactly TextureProvider.removedCount entries of ListCache.scratchInts as they stand
			// after those calls.
			TextureProvider.removedCount = 0;
			InterfaceComponent.updateCount = 0;
			SceneTile.processPacket(-96);
			ItemAction.processEntries(true);
			if (dummy != -9) {
				chatRedrawText = null;
			}
			TextureProvider.readNewEntities((byte) -27);
			DataBlock.readEntityUpdates(dummy - 1337267535);
			// Each listed id indexes EntityList.entities directly. A null entry at a listed id
			// would throw NullPointerException, which is then wrapped.
			for (int index = 0; index < TextureProvider.removedCount; index++) {
				int entityId = ListCache.scratchInts[index];
				if (EntityList.entities[entityId].lastUpdateCycle != MouseRecorder.worldOffset)
					EntityList.entities[entityId] = null;
			}
			// This runs after all reads, so the buffer position must land exactly on
			// ClipMixer.timerCount. One byte too many or too few fails the whole update.
			if (ClipMixer.timerCount != Node.buffer.position) {
				throw new RuntimeException(("gpp1 pos:" + Node.buffer.position + " psize:" + ClipMixer.timerCount));
			}
			for (int index = 0; ClipMixer.initCount > index; index++) {
				if (EntityList.entities[Indices.activeIndices[index]] == null)
					throw new RuntimeException(("gpp2 pos:" + index + " size:" + ClipMixer.initCount));
			}
		} catch (RuntimeException exception) {
			throw ExceptionWrapper.wrapException(exception, ("mc.G(" + dummy + ')'));
		}
	}

	/**
	 * Refills every tile of the grid: border tiles get 16777215 (0xFFFFFF), and interior tiles get
	 * 16777216 (0x1000000). It is called from the constructor, so a new map starts in this state.
	 */
	final void resetFlagGrid(int dummy) {
		try {
			// client.controlFlowFlag is read once before the loops, so every interior tile in one
			// pass gets the same value.
			boolean controlFlag = client.controlFlowFlag;
			if (dummy != -1) {
				heightCache = null;
			}
			for (int x = 0; sizeX > x; x++) {
				for (int y = 0; y < sizeY; y++) {
					// Edge tiles get every flag set
					if ((x != 0) && (y != 0) && (x != (-1 + sizeX)) && (y != (sizeY - 1))) {
						// 0x1000000 is the bit just above the 24 low flag bits. The reach masks in
						// isStepBlocked include it, so a freshly reset interior tile fails those
						// masked side checks.
						flags[x][y] = 16777216;
						if (controlFlag) {
							flags[x][y] = 16777215;
						}
					} else {
						flags[x][y] = 16777215;
					}
				}
			}
			borderCount++;
		} catch (RuntimeException exception) {
			throw ExceptionWrapper.wrapException(exception, new StringBuffer().append("mc.B(").append(dummy).append(')').toString());
		}
	}

	/**
	 * Adds a wall at world (x, y) by ORing direction bits into that tile and the matching opposite
	 * bits into its neighbour. For example, type 0 rotation 0 puts 128 on (x, y) and 8 on (x-1,
	 * y). Nothing here is range-checked, so a wall on the grid edge that reaches a neighbour
	 * outside the grid throws.
	 */
	final void addWallFlags(boolean blocksProjectiles, int x, int rotation, int dummy, int y, int type) {
		try {
			y -= baseY;
			x -= baseX;
			if ((type == 0)) {
				if ((rotation == 0)) {
					setFlagBits((byte) -99, y, 128, x);
					setFlagBits((byte) -99, y, 8, x - 1);
				}
				if ((rotation == 1)) {
					setFlagBits((byte) -99, y, 2, x);
					setFlagBits((byte) -99, y + 1, 32, x);
				}
				if ((rotation == 2)) {
					setFlagBits((byte) -99, y, 8, x);
					setFlagBits((byte) -99, y, 128, x + 1);
				}
				if ((rotation == 3)) {
					setFlagBits((byte) -99, y, 32, x);
					setFlagBits((byte) -99, y - 1, 2, x);
				}
			}
			wallOps++;
			// Types 1 and 3 use the corner bits 1, 4, 16 and 64 and mark the diagonal neighbour.
			// For example, rotation 1 puts 4 on (x, y) and 64 on (x+1, y+1).
			if ((type == 1) || (type == 3)) {
				if ((rotation == 0)) {
					setFlagBits((byte) -99, y, 1, x);
					setFlagBits((byte) -99, y + 1, 16, x - 1);
				}
				if ((rotation == 1)) {
					setFlagBits((byte) -99, y, 4, x);
					setFlagBits((byte) -99, y + 1, 64, x + 1);
				}
				if ((rotation == 2)) {
					setFlagBits((byte) -99, y, 16, x);
					setFlagBits((byte) -99, y - 1, 1, x + 1);
				}
				if ((rotation == 3)) {
					setFlagBits((byte) -99, y, 64, x);
					setFlagBits((byte) -99, y - 1, 4, x - 1);
				}
			}
			if (dummy != 1) {
				dirtyFlag = false;
			}
			// Type 2 combines two straight sides: 130 = 128+2, 10 = 8+2, 40 = 8+32 and 160 =
			// 128+32. Each of the two sides also gets its own neighbour bit.
			if ((type == 2)) {
				if ((rotation == 0)) {
					setFlagBits((byte) -99, y, 130, x);
					setFlagBits((byte) -99, y, 8, x - 1);
					setFlagBits((byte) -99, y + 1, 32, x);
				}
				if ((rotation == 1)) {
					setFlagBits((byte) -99, y, 10, x);
					setFlagBits((byte) -99, y + 1, 32, x);
					setFlagBits((byte) -99, y, 128, x + 1);
				}
				if ((rotation == 2)) {
					setFlagBits((byte) -99, y, 40, x);
					setFlagBits((byte) -99, y, 128, x + 1);
					setFlagBits((byte) -99, y - 1, 2, x);
				}
				if ((rotation == 3)) {
					setFlagBits((byte) -99, y, 160, x);
					setFlagBits((byte) -99, y - 1, 2, x);
					setFlagBits((byte) -99, y, 8, x - 1);
				}
			}
			// The movement bits above are always written. The second set, written below, is added
			// only when blocksProjectiles is true.
			if (!blocksProjectiles) {
				return;
			}
			// The projectile bits are the movement bits shifted left by 9. For example, 128<<9 =
			// 65536, 2<<9 = 1024 and 130<<9 = 66560, so the two tables stay in step.
			if (type == 0) {
				if ((rotation == 0)) {
					setFlagBits((byte) -99, y, 65536, x);
					setFlagBits((byte) -99, y, 4096, x - 1);
				}
				if ((rotation == 1)) {
					setFlagBits((byte) -99, y, 1024, x);
					setFlagBits((byte) -99, y + 1, 16384, x);
				}
				if ((rotation == 2)) {
					setFlagBits((byte) -99, y, 4096, x);
					setFlagBits((byte) -99, y, 65536, x + 1);
				}
				if ((rotation == 3)) {
					setFlagBits((byte) -99, y, 16384, x);
					setFlagBits((byte) -99, y - 1, 1024, x);
				}
			}
			if ((type == 1) || (type == 3)) {
				if ((rotation == 0)) {
					setFlagBits((byte) -99, y, 512, x);
					setFlagBits((byte) -99, y + 1, 8192, x - 1);
				}
				if ((rotation == 1)) {
					setFlagBits((byte) -99, y, 2048, x);
					setFlagBits((byte) -99, y + 1, 32768, x + 1);
				}
				if ((rotation == 2)) {
					setFlagBits((byte) -99, y, 8192, x);
					setFlagBits((byte) -99, y - 1, 512, x + 1);
				}
				if ((rotation == 3)) {
					setFlagBits((byte) -99, y, 32768, x);
					setFlagBits((byte) -99, y - 1, 2048, x - 1);
				}
			}
			if ((type == 2)) {
				if ((rotation == 0)) {
					setFlagBits((byte) -99, y, 66560, x);
					setFlagBits((byte) -99, y, 4096, x - 1);
					setFlagBits((byte) -99, y + 1, 16384, x);
				}
				if ((rotation == 1)) {
					setFlagBits((byte) -99, y, 5120, x);
					setFlagBits((byte) -99, y + 1, 16384, x);
					setFlagBits((byte) -99, y, 65536, x + 1);
				}
				if ((rotation == 2)) {
					setFlagBits((byte) -99, y, 20480, x);
					setFlagBits((byte) -99, y, 65536, x + 1);
					setFlagBits((byte) -99, y - 1, 1024, x);
				}
				if ((rotation == 3)) {
					setFlagBits((byte) -99, y, 81920, x);
					setFlagBits((byte) -99, y - 1, 1024, x);
					setFlagBits((byte) -99, y, 4096, x - 1);
				}
			}
		} catch (RuntimeException exception) {
			throw ExceptionWrapper.wrapException(exception, ("mc.N(" + blocksProjectiles + ',' + x + ',' + rotation + ',' + dummy + ',' + y + ',' + type + ')'));
		}
	}

	/**
	 * Clear counterpart of setFlagBits, used by every remove path. Callers pass dummy 51, so
	 * tileData is left alone.
	 */
	private final void setFlag(byte dummy, int y, int mask, int x) {
		try {
			// For the solid area mask 131328, the operand is 16777215 - 131328 = 16645887
			// (0xFDFEFF). Any operand built this way also lacks every bit from 0x1000000 up, not
			// only the bits in mask.
			flags[x][y] = InterfaceComponent.bitwiseAnd(flags[x][y], -mask + 16777215);
			clearCount++;
			if (dummy != 51) {
				tileData = null;
			}
		} catch (RuntimeException exception) {
			throw ExceptionWrapper.wrapException(exception, ("mc.M(" + dummy + ',' + y + ',' + mask + ',' + x + ')'));
		}
	}

	/**
	 * Returns true when a step from world (currentX, currentY) reaches a wall-type object at
	 * (destX, destY). That holds when the two are the same tile, or when the current tile is a
	 * neighbour that the wall's type and rotation leave open. Side neighbours are tested against
	 * the current tile's flags. Other types, or tiles further away, give false.
	 */
	final boolean isStepBlocked(int currentX, int currentY, int type, int dummy, int destY, int destX, int rotation) {
		try {
			reachCount++;
			// The equality test runs before base subtraction, so standing on the destination
			// returns true without reading flags.
			if ((destX == currentX) && (currentY == destY)) {
				return true;
			}
			currentY -= baseY;
			if (dummy < 110) {
				resetFlagGrid(-21);
			}
			currentX -= baseX;
			destX -= baseX;
			destY -= baseY;
			// For type 0 rotation 0 with destination (10,10), the tile (9,10) returns true with no
			// flag check, while (10,11) needs its flags ANDed with 0x1280120 to be 0.
			if ((type == 0)) {
				if ((rotation == 0)) {
					if ((currentX == destX - 1) && (currentY == destY)) {
						return true;
					}
					// 0x1280120 is 0x20 plus 0x100, 0x80000, 0x200000 and 0x1000000. So the step
					// is refused if the current tile carries that wall bit, an area mark, the
					// addFlag mark or the reset bit.
					if ((destX == currentX) && ((destY + 1) == currentY) && ((flags[currentX][currentY]) & 0x1280120) == 0) {
						return true;
					}
					if ((destX == currentX) && ((destY - 1) == currentY) && ((flags[currentX][currentY]) & 0x1280102) == 0) {
						return true;
					}
				} else if ((rotation == 1)) {
					if ((destX == currentX) && ((destY + 1) == currentY)) {
						return true;
					}
					if ((currentX == (destX - 1)) && (currentY == destY) && ((flags[currentX][currentY]) & 0x1280108) == 0) {
						return true;
					}
					if ((destX + 1 == currentX) && (destY == currentY) && ((flags[currentX][currentY]) & 0x1280180) == 0) {
						return true;
					}
				} else if ((rotation == 2)) {
					if ((destX + 1 == currentX) && (currentY == destY)) {
						return true;
					}
					if ((destX == currentX) && ((destY + 1) == currentY) && ((flags[currentX][currentY]) & 0x1280120) == 0) {
						return true;
					}
					if ((destX == currentX) && ((destY - 1) == currentY) && ((flags[currentX][currentY]) & 0x1280102) == 0) {
						return true;
					}
				} else if ((rotation == 3)) {
					if ((destX == currentX) && ((destY - 1) == currentY)) {
						return true;
					}
					if ((currentX == (destX - 1)) && (currentY == destY) && ((flags[currentX][currentY]) & 0x1280108) == 0) {
						return true;
					}
					if ((destX + 1 == currentX) && (destY == currentY) && ((flags[currentX][currentY]) & 0x1280180) == 0) {
						return true;
					}
				}
			}
			// For a type 2 corner wall, the two sides matching the rotation are accepted outright,
			// and the other two need their wall bit clear.
			if ((type == 2)) {
				if ((rotation == 0)) {
					if ((currentX == (destX - 1)) && (currentY == destY)) {
						return true;
					}
					if ((destX == currentX) && ((destY + 1) == currentY)) {
						return true;
					}
					if ((currentX == destX + 1) && (currentY == destY) && ((flags[currentX][currentY]) & 0x1280180) == 0) {
						return true;
					}
					if ((destX == currentX) && ((destY - 1) == currentY) && ((flags[currentX][currentY]) & 0x1280102) == 0) {
						return true;
					}
				} else if ((rotation == 1)) {
					if ((destX - 1 == currentX) && ((destY) == currentY) && ((flags[currentX][currentY]) & 0x1280108) == 0) {
						return true;
					}
					if ((destX == currentX) && ((destY + 1) == currentY)) {
						return true;
					}
					if ((currentX == destX + 1) && ((destY) == currentY)) {
						return true;
					}
					if ((destX == currentX) && ((destY - 1) == currentY) && ((flags[currentX][currentY]) & 0x1280102) == 0) {
						return true;
					}
				} else if ((rotation == 2)) {
					if ((currentX == (destX - 1)) && (currentY == destY) && ((flags[currentX][currentY]) & 0x1280108) == 0) {
						return true;
					}
					if ((destX == currentX) && ((destY + 1) == currentY) && ((flags[currentX][currentY]) & 0x1280120) == 0) {
						return true;
					}
					if ((destX + 1 == currentX) && ((destY) == currentY)) {
						return true;
					}
					if ((destX == currentX) && ((destY - 1) == currentY)) {
						return true;
					}
				} else if ((rotation == 3)) {
					if ((currentX == (destX - 1)) && (currentY == destY)) {
						return true;
					}
					if ((destX == currentX) && ((destY + 1) == currentY) && ((flags[currentX][currentY]) & 0x1280120) == 0) {
						return true;
					}
					if ((currentX == (destX + 1)) && (currentY == destY) && ((flags[currentX][currentY]) & 0x1280180) == 0) {
						return true;
					}
					if ((destX == currentX) && (destY - 1 == currentY)) {
						return true;
					}
				}
			}
			// Type 9 only checks the single wall bit facing the destination: 0x20, 0x2, 0x8 or
			// 0x80. None of the area or mark bits are included.
			if ((type == 9)) {
				if ((destX == currentX) && ((destY + 1) == currentY) && ((flags[currentX][currentY]) & 0x20) == 0) {
					return true;
				}
				if ((destX == currentX) && ((destY - 1) == currentY) && ((flags[currentX][currentY]) & 0x2) == 0) {
					return true;
				}
				if ((destX - 1 == currentX) && (currentY == destY) && ((flags[currentX][currentY]) & 0x8) == 0) {
					return true;
				}
				if ((currentX == destX + 1) && (currentY == destY) && ((flags[currentX][currentY]) & 0x80) == 0) {
					return true;
				}
			}
			// Also reached for any type or rotation not handled above, such as rotation 4.
			return false;
		} catch (RuntimeException exception) {
			throw ExceptionWrapper.wrapException(exception, ("mc.J(" + currentX + ',' + currentY + ',' + type + ',' + dummy + ',' + destY + ',' + destX + ',' + rotation + ')'));
		}
	}

	/**
	 * Write path for every wall and area add, through LocDefinition.orBits with the given mask.
	 * Internal callers pass -99, so heightCache is kept.
	 */
	private final void setFlagBits(byte dummy, int y, int mask, int x) {
		try {
			flags[x][y] = (LocDefinition.orBits(flags[x][y], mask));
			bitCount++;
			if (dummy != -99) {
				heightCache = null;
			}
		} catch (RuntimeException exception) {
			throw ExceptionWrapper.wrapException(exception, ("mc.L(" + dummy + ',' + y + ',' + mask + ',' + x + ')'));
		}
	}

	/**
	 * Reach test for decoration types 6, 7 and 8 at world (destX, destY). It returns true on the
	 * same tile, or from a side neighbour whose facing wall bit (0x80, 0x2, 0x8 or 0x20) is clear.
	 * Any other type gives false.
	 */
	final boolean isDiagonalBlocked(int rotation, int destY, int type, int dummy, int currentX, int destX, int currentY) {
		try {
			blockCount++;
			if (dummy <= 70) {
				isStepBlocked(61, 29, -99, -69, 7, 63, -27);
			}
			if ((destX == currentX) && (destY == currentY)) {
				return true;
			}
			currentY -= baseY;
			currentX -= baseX;
			destY -= baseY;
			destX -= baseX;
			if ((type == 6) || (type == 7)) {
				if ((type == 7)) {
					// Type 7 uses the opposite rotation: (rotation + 2) & 3 maps 0 to 2, 1 to 3, 2
					// to 0 and 3 to 1. Types 6 and 7 then share one table.
					rotation = (rotation - -2) & 0x3;
				}
				if ((rotation == 0)) {
					if ((destX + 1 == currentX) && (currentY == destY) && ((flags[currentX][currentY]) & 0x80) == 0) {
						return true;
					}
					if ((currentX == destX && (((destY) + -1) == currentY)) && ((flags[currentX][currentY]) & 0x2) == 0) {
						return true;
					}
				} else if ((rotation == 1)) {
					if ((destX - 1 == currentX) && (destY == currentY) && ((flags[currentX][currentY]) & 0x8) == 0) {
						return true;
					}
					if ((destX == currentX) && (currentY == (destY - 1)) && ((flags[currentX][currentY]) & 0x2) == 0) {
						return true;
					}
				} else if (rotation == 2) {
					if ((destX - 1 == currentX) && (destY == currentY) && ((flags[currentX][currentY]) & 0x8) == 0) {
						return true;
					}
					if ((currentX == destX) && (currentY == (destY + 1)) && ((flags[currentX][currentY]) & 0x20) == 0) {
						return true;
					}
				} else if (rotation == 3) {
					if ((currentX == destX + 1) && (currentY == destY) && ((flags[currentX][currentY]) & 0x80) == 0) {
						return true;
					}
					if ((destX == currentX) && ((destY + 1) == currentY) && ((flags[currentX][currentY]) & 0x20) == 0) {
						return true;
					}
				}
			}
			// Type 8 accepts any of the four side neighbours, each tested only on its facing wall
			// bit.
			if (type == 8) {
				if ((destX == currentX && ((destY + 1) == currentY)) && (((flags[currentX][currentY]) & 0x20) == 0)) {
					return true;
				}
				if ((currentX == destX) && ((destY - 1) == currentY) && ((flags[currentX][currentY]) & 0x2) == 0) {
					return true;
				}
				if ((currentX == destX - 1) && (destY == currentY) && ((flags[currentX][currentY]) & 0x8) == 0) {
					return true;
				}
				if ((destX + 1 == currentX) && (currentY == destY) && ((flags[currentX][currentY]) & 0x80) == 0) {
					return true;
				}
			}
			return false;
		} catch (RuntimeException exception) {
			throw ExceptionWrapper.wrapException(exception, ("mc.I(" + rotation + ',' + destY + ',' + type + ',' + dummy + ',' + currentX + ',' + destX + ',' + currentY + ')'));
		}
	}

	/**
	 * Marks the tile at world (x, y) through LocDefinition.orBits with 2097152 (0x200000).
	 * clearFlagsAt uses the matching operand.
	 */
	final void addFlag(int x, int y, byte dummy) {
		try {
			x -= baseX;
			y -= baseY;
			// This bit is part of the 0x1280xxx masks in isStepBlocked, so a marked neighbour
			// fails those side checks.
			flags[x][y] = (LocDefinition.orBits(flags[x][y], 2097152));
			// Throws ArithmeticException when the divisor is zero
			int guard = -47 / ((17 - dummy) / 35);
			markCount++;
		} catch (RuntimeException exception) {
			throw ExceptionWrapper.wrapException(exception, ("mc.A(" + x + ',' + y + ',' + dummy + ')'));
		}
	}

	/**
	 * Returns true if world (currentX, currentY) lies inside the width by height rectangle at
	 * (destX, destY), or sits just outside one of its edges. For an edge, that tile's facing wall
	 * bit must be clear, and blockMask must not mark that side as closed.
	 */
	final boolean isReachable(int currentY, int width, int destX, int blockMask, int currentX, boolean flag, int destY, int height) {
		try {
			checkCount++;
			// destX - -width - 1 is destX + width - 1, the last covered column. For destX 10 and
			// width 2, maxX is 11.
			int maxX = destX - -width - 1;
			int maxY = destY + height - 1;
			if (!flag) {
				setFlagBits((byte) 71, 26, -53, -43);
			}
			// Inside the target rectangle
			if (currentX >= destX && currentX <= maxX && destY <= currentY && maxY >= currentY)
				return true;
			// The rectangle tests use world coordinates, while flags is indexed by subtracting
			// baseX and baseY. For example, the column west of destX needs tile bit 0x8 and
			// blockMask bit 0x8 both clear.
			if (destX - 1 == currentX && destY <= currentY && maxY >= currentY && (flags[currentX - baseX][currentY - baseY] & 0x8) == 0 && (blockMask & 0x8) == 0)
				return true;
			if (currentX == maxX + 1 && currentY >= destY && currentY <= maxY && (flags[-baseX + currentX][currentY - baseY] & 0x80) == 0 && (blockMask & 0x2) == 0)
				return true;
			if (destY - 1 == currentY && currentX >= destX && maxX >= currentX && (flags[currentX - baseX][-baseY + currentY] & 0x2) == 0 && (blockMask & 0x4) == 0)
				return true;
			if (maxY + 1 == currentY && destX <= currentX && maxX >= currentX && (flags[-baseX + currentX][currentY - baseY] & 0x20) == 0 && (blockMask & 0x1) == 0)
				return true;
			// Diagonal tiles match none of the edge tests and return false.
			return false;
		} catch (RuntimeException exception) {
			throw ExceptionWrapper.wrapException(exception, ("mc.D(" + currentY + ',' + width + ',' + destX + ',' + blockMask + ',' + currentX + ',' + flag + ',' + destY + ',' + height + ')'));
		}
	}

	/**
	 * Removes what addWallFlags added, using the same per-type and per-rotation bit table but
	 * through setFlag. Projectile bits are cleared only when dummy is 3042 and blocksProjectiles
	 * is true.
	 */
	final void addWallFlagsSet(int type, int rotation, int dummy, int y, boolean blocksProjectiles, int x) {
		try {
			x -= baseX;
			y -= baseY;
			if ((type == 0)) {
				if ((rotation == 0)) {
					setFlag((byte) 51, y, 128, x);
					setFlag((byte) 51, y, 8, x - 1);
				}
				if ((rotation == 1)) {
					setFlag((byte) 51, y, 2, x);
					setFlag((byte) 51, y + 1, 32, x);
				}
				if ((rotation == 2)) {
					setFlag((byte) 51, y, 8, x);
					setFlag((byte) 51, y, 128, x + 1);
				}
				if ((rotation == 3)) {
					setFlag((byte) 51, y, 32, x);
					setFlag((byte) 51, y - 1, 2, x);
				}
			}
			decorCount++;
			if ((type == 1) || (type == 3)) {
				if ((rotation == 0)) {
					setFlag((byte) 51, y, 1, x);
					setFlag((byte) 51, y + 1, 16, x - 1);
				}
				if ((rotation == 1)) {
					setFlag((byte) 51, y, 4, x);
					setFlag((byte) 51, y + 1, 64, x + 1);
				}
				if ((rotation == 2)) {
					setFlag((byte) 51, y, 16, x);
					setFlag((byte) 51, y - 1, 1, x + 1);
				}
				if ((rotation == 3)) {
					setFlag((byte) 51, y, 64, x);
					setFlag((byte) 51, y - 1, 4, x - 1);
				}
			}
			if ((type == 2)) {
				if ((rotation == 0)) {
					setFlag((byte) 51, y, 130, x);
					setFlag((byte) 51, y, 8, x - 1);
					setFlag((byte) 51, y + 1, 32, x);
				}
				if ((rotation == 1)) {
					setFlag((byte) 51, y, 10, x);
					setFlag((byte) 51, y + 1, 32, x);
					setFlag((byte) 51, y, 128, x + 1);
				}
				if ((rotation == 2)) {
					setFlag((byte) 51, y, 40, x);
					setFlag((byte) 51, y, 128, x + 1);
					setFlag((byte) 51, y - 1, 2, x);
				}
				if ((rotation == 3)) {
					setFlag((byte) 51, y, 160, x);
					setFlag((byte) 51, y - 1, 2, x);
					setFlag((byte) 51, y, 8, x - 1);
				}
			}
			// Unless dummy is exactly 3042, the projectile bits stay set even when
			// blocksProjectiles is true.
			if (dummy != 3042) {
				return;
			}
			if (!blocksProjectiles) {
				return;
			}
			if ((type == 0)) {
				if ((rotation == 0)) {
					setFlag((byte) 51, y, 65536, x);
					setFlag((byte) 51, y, 4096, x - 1);
				}
				if ((rotation == 1)) {
					setFlag((byte) 51, y, 1024, x);
					setFlag((byte) 51, y + 1, 16384, x);
				}
				if ((rotation == 2)) {
					setFlag((byte) 51, y, 4096, x);
					setFlag((byte) 51, y, 65536, x + 1);
				}
				if ((rotation == 3)) {
					setFlag((byte) 51, y, 16384, x);
					setFlag((byte) 51, y - 1, 1024, x);
				}
			}
			if ((type == 1) || (type == 3)) {
				if ((rotation == 0)) {
					setFlag((byte) 51, y, 512, x);
					setFlag((byte) 51, y + 1, 8192, x - 1);
				}
				if ((rotation == 1)) {
					setFlag((byte) 51, y, 2048, x);
					setFlag((byte) 51, y + 1, 32768, x - -1);
				}
				if ((rotation == 2)) {
					setFlag((byte) 51, y, 8192, x);
					setFlag((byte) 51, y - 1, 512, x - -1);
				}
				if ((rotation == 3)) {
					setFlag((byte) 51, y, 32768, x);
					setFlag((byte) 51, y - 1, 2048, x - 1);
				}
			}
			if ((type == 2)) {
				if ((rotation == 0)) {
					setFlag((byte) 51, y, 66560, x);
					setFlag((byte) 51, y, 4096, x - 1);
					setFlag((byte) 51, y + 1, 16384, x);
				}
				if ((rotation == 1)) {
					setFlag((byte) 51, y, 5120, x);
					setFlag((byte) 51, y + 1, 16384, x);
					setFlag((byte) 51, y, 65536, x - -1);
				}
				if ((rotation == 2)) {
					setFlag((byte) 51, y, 20480, x);
					setFlag((byte) 51, y, 65536, x - -1);
					setFlag((byte) 51, y - 1, 1024, x);
				}
				if ((rotation == 3)) {
					setFlag((byte) 51, y, 81920, x);
					setFlag((byte) 51, y - 1, 1024, x);
					setFlag((byte) 51, y, 4096, x - 1);
				}
			}
		} catch (RuntimeException exception) {
			throw ExceptionWrapper.wrapException(exception, ("mc.C(" + type + ',' + rotation + ',' + dummy + ',' + y + ',' + blocksProjectiles + ',' + x + ')'));
		}
	}

	/**
	 * Indexed [x - baseX][y - baseY], with sizeX columns of sizeY ints. The low 24 bits carry
	 * wall, area and mark bits.
	 */
	int[][] flags;
	private int sizeX;
	private int sizeY;
	/**
	 * Both are set to 0 in the constructor, and nothing shown changes them, so local and world
	 * coordinates coincide here.
	 */
	private int baseX;
	private int baseY;
	/**
	 * Each of these is incremented by one method per call, and nothing shown reads them.
	 */
	static int drawCount;
	static int flagOps;
	static int markCount;
	static int clearCount;
	static int bitCount;
	static int wallOps;
	static int flagCount;
	static int decorCount;
	static int checkCount;
	static int reachCount;
	static int blockCount;
	static int borderCount;
	static int loadCount;
	static int tileTotal;
	static int wallCount;
	/**
	 * Text sprites built once through Assets.fromText. clearCaches nulls them, and the static
	 * block fills the rest.
	 */
	static Sprite2 loadingText = Assets.fromText("Loading interfaces )2 ", true);
	static Sprite2 ignoreListText;
	static Sprite2 passwordText;
	static Sprite2 chatRedrawText;
	static Sprite2 selectText;
	static int initCount;
	/**
	 * Shared caches. Some methods null one of these when called with a dummy other than their
	 * usual value.
	 */
	static byte[][][] tileData;
	static int[] heightCache;
	static ComponentContext tileCache;
	static boolean dirtyFlag = false;
	static boolean lockFlag = false;
	static IndexedSprite modelCache;

	static {
		chatRedrawText = Assets.fromText("Chat panel redrawn", true);
		passwordText = Assets.fromText("Press (Wchange your password(W on front page)3", true);
		selectText = Assets.fromText("Select", true);
		ignoreListText = Assets.fromText("Loading ignore list", true);
	}

	/**
	 * Allocates a width by height grid at base (0, 0) and fills it at once, so no tile starts at
	 * 0.
	 */
	SceneCollisionMap(int width, int height) {
		try {
			sizeX = width;
			sizeY = height;
			baseY = 0;
			baseX = 0;
			flags = new int[sizeX][sizeY];
			// Passing -1 keeps resetFlagGrid from clearing heightCache.
			resetFlagGrid(-1);
		} catch (RuntimeException exception) {
			throw ExceptionWrapper.wrapException(exception, ("mc.<init>(" + width + ',' + height + ')'));
		}
	}

	/** References released by BaseWidget.clearReferences and GameWindow.clearReferences; the code using them is not present. */
	static Object list;
	static Object pool;
}
