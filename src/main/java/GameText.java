/**
 * Keeps shared text sprites built with Assets.fromText, call counters and a few shared references.
 * Alongside them are static helpers that read map flags, check that objects in a placement list
 * have their models loaded, match a name against cached names, and reset interface animation.
 * Every helper except clearCaches increments its own counter. Each one rethrows a RuntimeException
 * through ExceptionWrapper with a tag and its arguments, showing an array only as {...} or null.
 */
final class GameText {

	/**
	 * Only countD, countU, countJ and countV change in the code here, each once per call of its
	 * method.
	 */
	static int countC = 0, countD = 0, countG = 0, countJ = 0, countL = 0,
			countN = 0, countU = 0, countV = 0;
	
	
	static LoginAddress loginAddress;
	
	static int[][] grid;
	
	static Sprite2 passwordChangeText = Assets.fromText((new StringBuffer())
			.append("Last password change:*6n@gre@").append("Never changed")
			.toString(), true);
	
	static Sprite2 loadingConfigText = Assets.fromText("Loading config )2 ", true);
	
	static Sprite2 yellowText = Assets.fromText((new StringBuffer())
			.append("@yel@").append("*V").toString(), true);
	
	static Sprite2 hiddenButtonText = Assets.fromText("::hiddenbuttontest", true);
	
	static Sprite2 textA;
	
	static Sprite2 textD;
	
	static Sprite2 textM;
	
	static Sprite2 textK;
	
	static Sprite2 textE;
	
	static Sprite2 emptyText;
	
	static Sprite2 textQ;

	static {
		emptyText = Assets.fromText("", true);
		textM = emptyText;
		textE = emptyText;
		textA = emptyText;
		textD = emptyText;
		textK = emptyText;
		textQ = emptyText;
	}

	public static void clearCaches(int i) {
		try {
			loginAddress = null;
			hiddenButtonText = null;
			textE = null;
			textQ = null;
			loadingConfigText = null;
			grid = null;
			// Divides by (i + 32) / 41, which is 0 for any i from -72 to 8. The
			// ArithmeticException is then wrapped, and the fields after this line stay set; 107
			// gives 39.
			int guard = 117 / ((i - -32) / 41);
			yellowText = null;
			passwordChangeText = null;
			textA = null;
			textD = null;
			textM = null;
			textK = null;
			emptyText = null;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, (new StringBuffer())
					.append("pd.A(").append(i).append(')').toString());
		}
	}

	/**
	 * Returns 0 when bit 0x8 is set at Map.p[baseY][level][baseX]. Otherwise it returns baseY - 1
	 * when baseY is above 0 and bit 0x2 is set at Map.p[1][level][baseX], and baseY if not.
	 */
	static final int adjustLevel(int baseX, int baseY, int level, byte unused) {
		try {
			countD++;
			if ((Map.p[baseY][level][baseX] & 0x8) != 0)
				return 0;
			// The divisor is 0 for unused from -97 to -35, which throws and is wrapped.
			int guard = 81 % ((unused - -66) / 32);
			if (baseY > 0 && ~(Map.p[1][level][baseX] & 0x2) != -1)
				return baseY - 1;
			return baseY;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, (new StringBuffer()).append("pd.D(").append(baseX).append(',').append(baseY).append(',').append(level).append(',').append(unused).append(')').toString());
		}
	}

	/**
	 * Returns false if any object checked still lacks its models, counting each such object in
	 * ClipMixer.pendingFlagCount. A nonzero level first runs clearCaches.
	 */
	static final boolean validateTiles(int baseX, int baseY, int level, byte[] data) {
		boolean aborted = client.aborted;
		try {
			if (level != 0)
				clearCaches(107);
			countU++;
			boolean notBlocked = true;
			ByteBuffer buf = new ByteBuffer(data);
			int id = -1;
			do {
				// Object ids come as deltas from -1, and a 0 delta ends the list. Each object then
				// lists placements, ended by a 0.
				int delta = buf.readUnsignedSmart((byte) 102);
				if (delta == 0)
					return notBlocked;
				id += delta;
				int packed = 0;
				boolean located = false;
				while (true) {
					skip: {
						if (!located) {
							int d = buf.readUnsignedSmart((byte) 67);
							if (~d == -1)
								break;
							packed += d - 1;
							// packed holds local Y in its low 6 bits and local X in the next 6.
							// Java uses only the low five bits of a shift count, so these shifts
							// are by 6 and by 2, the second dropping the low 2 bits of the
							// placement byte.
							int localY = packed & 0x3f;
							int localX = (packed & 4032) >> -501006618;
							int directionType = buf.readUnsignedByte(10260) >> -687224798;
							int tileY = baseY + localY;
							int tileX = baseX + localX;
							// Placements at 0 or below, or at 103 and beyond, are passed over and
							// the next one is read.
							if (tileX <= 0 || tileY <= 0 || ~tileX <= -104 || ~tileY <= -104)
								continue;
							LocDefinition def = EntityRegistry.getDefinition(id, level);
							// While BaseWidget.hidden is set, a type-22 placement of an object
							// with frameCount 0 that is not clickable is passed over without
							// checking models.
							if (~directionType == -23 && BaseWidget.hidden && ~def.frameCount == -1 && !def.clickable)
								break skip;
							if (!def.modelsLoaded(2134)) {
								notBlocked = false;
								ClipMixer.pendingFlagCount++;
							}
							located = true;
							if (!aborted)
								continue;
						}
						// the remaining placements of this object are only skipped
						if (~buf.readUnsignedSmart((byte) 30) == -1)
							break;
						buf.readUnsignedByte(10260);
					}
					if (aborted)
						break;
				}
			} while (!aborted);
			return notBlocked;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, (new StringBuffer()).append("pd.B(").append(baseX).append(',').append(baseY).append(',').append(level).append(',').append(data != null ? "{...}" : "null").append(')').toString());
		}
	}

	/**
	 * Returns true when text equals, ignoring case, one of the first CachedFile.friendCount
	 * entries of ItemDefinition.spriteCache or the local player's spriteRef. A null text returns
	 * false. A check other than 4 adds a call that returns false at once.
	 */
	static final boolean matchesAny(byte check, Sprite2 text) {
		boolean aborted = client.aborted;
		try {
			countJ++;
			if (text == null)
				return false;
			int idx = 0;
			boolean checkBound = !aborted;
			while (true) {
				if (checkBound) {
					if (~idx <= ~CachedFile.friendCount) {
						if (text.equalsIgnoreCase(-16064, ComponentContext.localPlayer.spriteRef))
							return true;
						if (check != 4)
							matchesAny((byte) -100, null);
						return false;
					}
					checkBound = false;
					continue;
				}
				if (text.equalsIgnoreCase(check - 16068, ItemDefinition.spriteCache[idx]))
					return true;
				idx++;
				checkBound = true;
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, (new StringBuffer())
					.append("pd.E(").append(check).append(',')
					.append(text != null ? "{...}" : "null").append(')')
					.toString());
		}
	}

	/**
	 * Once Flags.loadInterface reports the group loaded, resets animationFrame and animationTimer
	 * on each non-null component from startIndex on. A startIndex at or past the end changes
	 * nothing.
	 */
	static final void clearObjectGroup(int groupId, int startIndex) {
		boolean aborted = client.aborted;
		try {
			countV++;
			if (!Flags.loadInterface(groupId, (byte) 122))
				return;
			InterfaceComponent[] objectGroup = DiskRequest.interfaceComponents[groupId];
			int index = startIndex;
			boolean checkBound = !aborted;
			while (true) {
				if (checkBound) {
					if (~index <= ~objectGroup.length)
						return;
					checkBound = false;
				} else {
					InterfaceComponent object = objectGroup[index];
					if (object != null) {
						object.animationFrame = 0;
						object.animationTimer = 0;
					}
					index++;
					checkBound = true;
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, (new StringBuffer())
					.append("pd.C(").append(groupId).append(',').append(startIndex)
					.append(')').toString());
		}
	}

	static int offsetP = 0;


	/** Number of 100-byte buffers pooled in BufferStore.smallBuffers. */
	static int smallCount;

	/** Chat colour prefix "white:" (colour 5). */
	static Sprite2 whiteText = Assets.fromText("white:", true);

	/** Welcome-screen text (content 663) when no recovery questions were set yet. */
	static Sprite2 defaultText = Assets.fromText("*6n*6nYou have not yet set any*6nrecovery questions)3", true);
}
