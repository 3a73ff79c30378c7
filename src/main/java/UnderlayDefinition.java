/**
 * A floor underlay: its colour as HSL (computeHsl), with static helpers for turning entities,
 * formatting numbers and checking tiles. The static counters only count calls.
 */
final class UnderlayDefinition extends Assets {
	static int unusedTick = 0;

	/** The mouse's point in the game view (x; Frame.tag y) when the menu was built: the "Walk here" entry's. */
	static int sceneCount;
	
	/**
	 * Ranges from 0 to 255: sat scaled by 256 and clamped at the end of computeHsl.
	 */
	int saturation;
	
	/**
	 * Set to hueFraction times chroma; it is negative when red is the largest channel and blue
	 * exceeds green.
	 */
	int hue;
	
	static byte[][] cacheEntries = new byte[1000][];
	
	/**
	 * Holds the 24-bit value that handleInput reads for opcode 1; applyColor feeds it to
	 * computeHsl, so it stays 0 until a definition containing that opcode has been read.
	 */
	private int lastReadValue = 0;
	
	/**
	 * Scaled by 512, and never below 1 once computeHsl has run.
	 */
	int chroma;
	
	static int callCount;
	
	static int queryCount;
	
	static Sprite2 warningText = Assets.fromText("*6n*6nIf you do not remember making this request*6ncancel it immediately)1 and change your password)3", true);
	
	static int packetCount = 0;
	
	static int drawCount;
	
	static int updateCount;
	
	static int hslCount;
	
	int lightness;
	
	static int tickCount;

	static int convertCount = 0;
	
	static int resetCount;
	
	static Sprite2 startupMessage = Assets.fromText("Starting game engine)3)3)3", true);

	static int mode = 2;
	
	static int spareCount;
	
	static LinkedNodeList loader;
	
	static int[] colorPalette;
	
	static boolean dirty = false;
	
	static int stateCode = 0;
	
	/**
	 * Per tile row, the number of underlays inside the blend window (DataBlock.buildScene);
	 * allocated by ComponentContext.resetScene.
	 */
	static int[] counts;
	
	static {
		loader = new LinkedNodeList();
	}

	static final void turnTowardTarget(int index, Entity entity) {
		boolean flowFlag = client.flowFlag;
		try {
			updateCount++;
			// ~turnSpeed == -1 means turnSpeed is 0, and such an entity never turns.
			if (~entity.turnSpeed == -1)
				return;
			// A targetIndex below 32768 indexes Sprite2.entryTable; from 32768 up, targetIndex -
			// 32768 indexes EntityList.entities, with IsaacRandom.sentinel redirected to slot
			// 2047.
			if (~entity.targetIndex != index && entity.targetIndex < 32768) {
				Entity target = Sprite2.entryTable[entity.targetIndex];
				if (target != null) {
					int dx = entity.fineX - target.fineX;
					int dy = entity.fineY - target.fineY;
					// 325.949 is 2048 / (2 * pi), turning atan2's radians into units of 2048 per
					// full turn, masked to 0..2047: dx 0 with dy positive gives 0, and dy 0 with
					// dx positive gives 512. When both are 0, the previous targetYaw is kept.
					if (~dx != -1 || dy != 0)
						entity.targetYaw = ((int) (325.949 * Math.atan2(dx, dy)) & 0x7ff);
				}
			}
			if (entity.targetIndex >= 32768) {
				int playerIndex = -32768 + entity.targetIndex;
				if (IsaacRandom.sentinel == playerIndex)
					playerIndex = 2047;
			    Entity target = EntityList.entities[playerIndex];
				if (target != null) {
					int dy = entity.fineY - target.fineY;
					int dx = -target.fineX + entity.fineX;
					if (~dx != -1 || dy != 0)
						entity.targetYaw = (int) (325.949 * Math.atan2
								(dx, dy)) & 0x7ff;
				}
			}
			// A pending face point applies only when pathLength is 0 or stepCounter is above 0.
			// Its coordinates are reduced by twice LocDefinition.mapOffset or DataBlock.sumLight
			// and then scaled by 64; zeroing them afterwards makes each request one-shot.
			if ((entity.faceX != 0 || entity.faceY != 0)
					&& ((~entity.pathLength == -1) | (~entity.stepCounter < -1))) {
				int dy = -(64 * (-DataBlock.sumLight
						+ (-DataBlock.sumLight + entity.faceY))) + entity.fineY;
				int dx = entity.fineX - 64 * (entity.faceX + (-LocDefinition.mapOffset + -LocDefinition.mapOffset));
				if (~dx != -1 || dy != 0)
					entity.targetYaw = ((int) (Math.atan2(dx, dy) * 325.949)
							& 0x7ff);
				entity.faceX = 0;
				entity.faceY = 0;
			}
			// delta is targetYaw - yaw wrapped to 0..2047. A gap within turnSpeed of either end
			// snaps to the target; above 1024 the yaw steps down, otherwise up, so the turn takes
			// the shorter way. For example, yaw 100, target 2000 and speed 32 give delta 1900,
			// which steps yaw down to 68.
			int delta = -entity.yaw + entity.targetYaw & 0x7ff;
			if (delta == 0)
				return;
			if (delta < entity.turnSpeed
					|| delta > 2048 - entity.turnSpeed)
				entity.yaw = entity.targetYaw;
			else if (delta > 1024) {
				entity.yaw -= entity.turnSpeed;
				if (flowFlag)
					entity.yaw = entity.targetYaw;
			} else {
				entity.yaw += entity.turnSpeed;
				if (flowFlag)
					entity.yaw = entity.targetYaw;
			}
			// Wraps a step past either end: 10 - 32 = -22 becomes 2026.
			entity.yaw &= 0x7ff;
			// While a standing entity is still turning, its stand animation is replaced by turnAnim, or
			// by walkAnim when turnAnim is -1.
			if (entity.movementAnim == entity.standAnim && entity.yaw != entity.targetYaw) {
				if (~entity.turnAnim != 0)
					entity.movementAnim = entity.turnAnim;
				else
					entity.movementAnim = entity.walkAnim;
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "sb.F(" + index + ',' + (entity != null ? "{...}" : "null") + ')');
		}
	}
	
	static final void tick(int n) {
		try {
			tickCount++;
			GameLoader.surface.paintBuffer(false);
			if (n != -1)
				stateCode = -89;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "sb.I(" + n + ')');
		}
	}
	
	/**
	 * Returns the number in the given radix as ASCII digit bytes. A radix outside 2..36 becomes
	 * 10, and any guard other than -23235 returns null.
	 */
	static final Sprite2 intToString(int radix, int number, int guard, boolean forceSign) {
		boolean flowFlag = client.flowFlag;
		try {
			if ((radix < 2) || (radix > 36))
				radix = 10;
			if (guard != -23235)
				return null;
			convertCount++;
			// count the digits needed in this radix
			int digitCount = 1;
			int remaining = number / radix;
			for (;;) {
				if (flowFlag || !flowFlag) {
					if (remaining == 0)
						break;
					remaining /= radix;
					digitCount++;
				}
			}
			int totalLength = digitCount;
			if (~number > -1 || forceSign)
				totalLength++;
			byte[] digits = new byte[totalLength];
			if (number >= 0) {
				if (forceSign) {
					digits[0] = (byte) 43;
					if (flowFlag)
						digits[0] = (byte) 45;
				}
			} else
				digits[0] = (byte) 45;
			// Digits are written from the last byte backward, least significant first. For
			// example, 255 in radix 16 has digitCount 2 and gives "ff", and -255 gives "-ff" with
			// the sign byte at index 0.
			for (int pos = 0; flowFlag || !flowFlag; pos++) {
				if (~pos <= ~digitCount)
					break;
				int digit = number % radix;
				// Negating each remainder instead of number itself keeps Integer.MIN_VALUE
				// correct, since its negation would overflow.
				if (digit < 0)
					digit = -digit;
				// Values 10 to 35 become lowercase letters: 10 + 39 + 48 is 97, the code of 'a'.
				if (digit > 9)
					digit += 39;
				digits[-1 + (-pos + totalLength)] = (byte) (digit + 48);
				number /= radix;
			}
			Sprite2 result = new Sprite2();
			result.length = totalLength;
			result.bytes = digits;
			return result;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "sb.B(" + radix + ',' + number + ',' + guard + ',' + forceSign + ')');
		}
	}
	
	public static void releaseStatics(int i) {
		try {
			warningText = null;
			
			colorPalette = null;
			
			startupMessage = null;
			cacheEntries = null;
			
			loader = null;
			
			// (14 - i) / 49 is 0 for any i from -34 to 62, which throws an ArithmeticException
			// that is rethrown wrapped.
			int check = 94 / ((14 - i) / 49);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "sb.H(" + i + ')');
		}
	}
	
	private final void handleInput(ByteBuffer buffer, int slot, int opcode, int n) {
		try {
			if (n != -28677)
				mode = -55;
			
			// ~opcode == -2 means opcode 1, the only opcode that reads a payload here (a 3-byte
			// value); any other nonzero opcode is taken on its own.
			if (~opcode == -2)
				lastReadValue = buffer.readMedium(true);
			
			packetCount++;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "sb.C(" + (buffer != null ? "{...}" : "null") + ',' + slot + ',' + opcode + ',' + n + ')');
		}
	}
	
	final void applyColor(boolean flag) {
		try {
			drawCount++;
			// Uses the value handleInput stored, so processPackets must read the definition first;
			// before that, the colour converted is 0.
			computeHsl(flag, lastReadValue);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "sb.A(" + flag + ')');
		}
	}
	
	// converts a packed RGB value into hue, saturation, lightness and chroma
	private final void computeHsl(boolean flag, int i) {
		boolean flowFlag = client.flowFlag;
		try {
			hslCount++;
			
			// Java uses only the low five bits of a shift count, so these shifts are 16 and 8;
			// each channel is divided by 256, giving 0 to 255/256.
			double red = (double) (i >> 2001495568 & 0xff) / 256.0D;
			double green = (double) ((i & 0xffe9) >> 1936055496) / 256.0D;
			double blue = (double) (i & 0xff) / 256.0D;
			double min = red;
			
			if (min > green)
				min = green;
			if (blue < min)
				min = blue;
			
			double hueValue = 0.0D;
			double sat = 0.0D;
			
			if (flag)
				processPackets(-85, (ByteBuffer) null, 111);
			
			double max = red;
			if (green > max)
				max = green;
			if (blue > max)
				max = blue;
			
			// Worked case 0xff0000: red is 255/256 and green and blue are 0, so light is about
			// 0.498 and lightness 127. sat becomes 1, hueValue 0, chroma 255 and hue 0, and
			// saturation 256 is clamped to 255.
			double light = (max + min) / 2.0D;
			lightness = (int) (light * 256.0D);
			
			if (min != max) {
				if (light < 0.5D)
					sat = (max - min) / (max + min);
				
				hueSelect: {
					// The largest channel picks the sextant: red gives (green - blue) / (max -
					// min) in -1..1, green adds 2 and blue adds 4 to the matching difference, so
					// hueValue / 6 is a fraction of a turn.
					if (red != max) {
						if (max == green) {
							hueValue = 2.0D + (-red + blue) / (max - min);
							if (!flowFlag)
								break hueSelect;
						}
						if (blue == max) {
							hueValue = 4.0D + (-green + red) / (-min + max);
							if (flowFlag)
								hueValue = (green - blue) / (-min + max);
						}
					} else
						hueValue = (green - blue) / (-min + max);
				}
				
				if (light >= 0.5D)
					sat = (-min + max) / (-max + 2.0D - min);
			}
			
			// chroma is 512 * sat times light's distance from the nearer of 0 and 1; the floor
			// below keeps it at least 1.
			if (light > 0.5D)
				chroma = (int) ((1.0D - light) * sat * 512.0D);
			else {
				chroma = (int) (light * sat * 512.0D);
				if (flowFlag)
					chroma = (int) ((1.0D - light) * sat * 512.0D);
			}
			if (~chroma > -2)
				chroma = 1;
			saturation = (int) (sat * 256.0D);
			
			double hueFraction = hueValue / 6.0D;
			if (lightness >= 0) {
				if (~lightness < -256) {
					lightness = 255;
					if (flowFlag)
						lightness = 0;
				}
			} else
				lightness = 0;
			
			hue = (int) (hueFraction * chroma);
			
			if (~saturation > -1)
				saturation = 0;
			else if (saturation > 255)
				saturation = 255;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "sb.E(" + flag + ',' + i + ')');
		}
	}
	
	static final int findTopLevel(int i) {
		boolean flowFlag = client.flowFlag;
		try {
			if (i != 27951)
				return 23;
			queryCount++;
			int opaqueLevel = 3;
			// ~callsX > -311 means PlayerSlot.callsX is below 310; otherwise only the player's own
			// tile is checked.
			if (~PlayerSlot.callsX > -311) {
				// Every shift here is 7 after Java keeps the low five bits of the count, so fine
				// coordinates of 128 per tile become tile indices. The line runs from the tile
				// given by SceneState.pendingCount3 and ConnectionState.cameraX to the local
				// player's tile.
				int curX = SceneState.pendingCount3 >> 1263008359;
				int x = ComponentContext.localPlayer.fineX >> -1468474585;
				int curY = ConnectionState.cameraX >> 1157141383;
				int y = ComponentContext.localPlayer.fineY >> -584357657;
				int dx;
				if (curX >= x) {
					dx = -x + curX;
					if (flowFlag)
						dx = -curX + x;
				} else
					dx = -curX + x;
				// Any tile on the line with bit 4 set in Map.defaultFlag for level
				// InterfaceScreen.lastOpenedId makes the result that level instead of 3.
				if ((4 & (Map.defaultFlag[InterfaceScreen.lastOpenedId][curX][curY])) != 0)
					opaqueLevel = InterfaceScreen.lastOpenedId;
				int dy;
				if (~curY <= ~y) {
					dy = -y + curY;
					if (flowFlag)
						dy = -curY + y;
				} else
					dy = -curY + y;
				// walk the tile line toward the player, checking each tile's flag 4 (none to walk
				// when both are on one tile)
				if (~dy > ~dx) {
					// The longer axis steps one tile per pass and the shorter one in 16.16 fixed
					// point, starting at half a tile. For example, dx 4 and dy 2 give slope 32768,
					// so accum reaches 65536 on the first and third passes, and y steps there.
					int slope = ((dy << 16) / dx);
					int accum = 32768;
					for (;;) {
						if (flowFlag || !flowFlag) {
							if (~curX == ~x)
								break;
							if (x > curX) {
								curX++;
								if (flowFlag)
									curX--;
							} else if (x < curX)
								curX--;
							if ((4 & (Map.defaultFlag[InterfaceScreen.lastOpenedId][curX][curY])) != 0)
								opaqueLevel = InterfaceScreen.lastOpenedId;
							accum += slope;
							if (~accum <= -65537) {
								accum -= 65536;
								if (curY < y) {
									curY++;
									if (flowFlag)
										curY--;
								} else if (~curY < ~y)
									curY--;
								if ((4 & (Map.defaultFlag[InterfaceScreen.lastOpenedId][curX][curY])) != 0)
									opaqueLevel = InterfaceScreen.lastOpenedId;
							}
						}
					}
				} else if (dy != 0) {
					// Same walk with y as the longer axis, taken when dy is at least dx and not 0.
					int slope = (dx << 16) / dy;
					int accum = 32768;
					for (;;) {
						if (flowFlag || !flowFlag) {
							if (~curY == ~y)
								break;
							if (~y < ~curY) {
								curY++;
								if (flowFlag)
									curY--;
							} else if (~curY > ~y)
								curY--;
							if ((4 & (Map.defaultFlag[InterfaceScreen.lastOpenedId][curX][curY])) != 0)
								opaqueLevel = InterfaceScreen.lastOpenedId;
							accum += slope;
							if (~accum <= -65537) {
								accum -= 65536;
								if (curX < x) {
									curX++;
									if (flowFlag)
										curX--;
								} else if (~curX < ~x)
									curX--;
								if ((4 & (Map.defaultFlag[InterfaceScreen.lastOpenedId][curX][curY])) != 0)
									opaqueLevel = InterfaceScreen.lastOpenedId;
							}
						}
					}
				}
			}
			// The player's own tile is checked even when the walk was skipped.
			if ((4 & (Map.defaultFlag[InterfaceScreen.lastOpenedId][ComponentContext.localPlayer.fineX >> -1416039257][ComponentContext.localPlayer.fineY >> -778618873])) != 0)
				opaqueLevel = InterfaceScreen.lastOpenedId;
			return opaqueLevel;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "sb.D(" + i + ')');
		}
	}
	
	public UnderlayDefinition() {
	}
	
	final void processPackets(int check, ByteBuffer buffer, int slot) {
		boolean flowFlag = client.flowFlag;
		try {
			callCount++;
			if (check != 39)
				turnTowardTarget(81, null);
			do {
				// Each definition is a run of one-byte opcodes ended by 0, and handleInput reads
				// any payload a nonzero opcode carries.
				int opcode = buffer.readUnsignedByte(10260);
				if (opcode == 0)
					break;
				handleInput(buffer, slot, opcode, -28677);
			} while (!flowFlag);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "sb.G(" + check + ',' + (buffer != null ? "{...}" : "null") + ',' + slot + ')');
		}
	}

	/** The spot animations in the scene; cleared when the map region shifts. */
	static LinkedNodeList queue = new LinkedNodeList();
}
