import java.io.IOException;
import java.math.BigInteger;

/**
 * The game loop's timer: sleep waits out the rest of a tick and says how many ticks are due.
 * Sprite2.createInstance loads the precise timer class "ed" by name and falls back to
 * TimingController. The class also holds some of the client's shared statics, among them the
 * map-region packet handler (configure) and the keep-alive used while a map is built (poll).
 */
abstract class Frame {

	/** Forgets the tick history, so the next sleep starts timing afresh. */
	abstract void mark();

	/**
	 * Sleeps at least minSleep ms so that ticks come every cycleTime ms, and returns the number
	 * of ticks to run now (0 or more).
	 */
	abstract int sleep(int cycleTime, int minSleep);

	/**
	 * Centre chunk y of the loaded map (chunks of 8 tiles); SceneObject.bufferSize holds the
	 * centre chunk x. Set by Session.shiftScene.
	 */
	static int chunkY;

	/** Set to 1 when the game enters state 25 (map loading) or 40 (reconnecting). */
	static int drawMode;

	/** Set to 1 together with drawMode. */
	static int refreshMode;

	/** Archive set by StateHolder.setConnection. */
	static ComponentContext frameConnection;

	/** One of the game-screen images, dropped by WidgetCache.clearStatics. */
	static SpriteCanvas image;

	/**
	 * Public exponent of the login RSA block (Node.processLogin). Set with the system property
	 * client.rsaExponent; 65537 when it is not set.
	 */
	static BigInteger keyHolder = readExponent();

	/**
	 * Mouse y of this tick, copied from the listener's value by SceneLoader.restoreState
	 * (UnderlayDefinition.stateCode is the x).
	 */
	static int mouseY;

	/** Music track held back while a jingle plays (InterfaceController.sendCommand). */
	static int nextId;

	/** Track queued by LockHolder.queueTrack, started when its countdown ends. */
	static int pendingTrack;

	/** The mouse's y in the game view when the menu was built: the "Walk here" entry's (x: UnderlayDefinition.sceneCount). */
	static int tag;

	/** Id compared by ItemAction.matchesTarget for slot types 2 and 3. */
	static int targetId;

	/** Calls of poll since the last keep-alive packet. */
	private static int idleCycles;

	private static BigInteger readExponent() {
		String value;
		try {
			// The exponent defaults to 65537 when the property is unset. It also falls back to
			// 65537 when properties may not be read.
			value = System.getProperty("client.rsaExponent", "65537");
		} catch (SecurityException e) {
			value = "65537";
		}
		// A value that is not a decimal number makes BigInteger throw while the class initialises.
		return new BigInteger(value.trim());
	}

	/**
	 * Reads the map-region packet from Node.buffer (ClipMixer.timerCount bytes long), lists
	 * the map regions around the new centre with their terrain ("m") and object ("l") file ids
	 * and XTEA keys, and starts the map load through Session.shiftScene; LockHolder.drawScene
	 * then fetches the files and builds the scene.
	 *
	 * A normal region is [chunk x u16][4 x int key per region][plane u8][chunk y u16][local x
	 * u16][local y u16]; it covers the regions within 6 chunks of the centre. A dynamic region
	 * (isDynamic) is [chunk x u16], then per plane, chunk x and chunk y (4 x 13 x 13) one bit and,
	 * when it is set, a 26-bit source chunk (plane << 24 | x << 14 | y << 3 | rotation << 1) for
	 * GameState.tileData, padded to a byte; the keys and the fixed tail follow as above, and the
	 * regions are those the source chunks come from. The key count is the rest of the packet over
	 * 16: the 7-byte tail never makes up a whole key.
	 */
	static final void configure(byte check, boolean isDynamic) {
		PacketBuffer in = Node.buffer;
		GameWindow.finished = isDynamic;
		int chunkX = in.readUnsignedShort(true);
		if (isDynamic) {
			// The chunk flags are packed bits, not bytes, until endBitAccess.
			in.startBitAccess((byte) 51);
			for (int plane = 0; plane < 4; plane++) {
				for (int x = 0; x < 13; x++) {
					for (int y = 0; y < 13; y++) {
						if (in.readBits(-1, 1) == 1) {
							GameState.tileData[plane][x][y] = in.readBits(-1, 26);
						} else {
							// -1 marks an empty chunk; the region listing below skips it.
							GameState.tileData[plane][x][y] = -1;
						}
					}
				}
			}
			in.endBitAccess((byte) 51);
		}

		// Only whole 16-byte keys count. For a normal region with 4 keys the packet is 2 + 64 + 7
		// = 73 bytes, and (73 - 2) / 16 = 4.
		int regionCount = (ClipMixer.timerCount - in.position) / 16;
		// Key i belongs to region slot i in the arrays below.
		SpotAnimation.pixelGrid = new int[regionCount][4];
		for (int region = 0; region < regionCount; region++) {
			for (int k = 0; k < 4; k++) {
				SpotAnimation.pixelGrid[region][k] = in.readInt(true);
			}
		}
		int plane = in.readUnsignedByte(10260);
		int chunkY = in.readUnsignedShort(true);
		int localX = in.readUnsignedShort(true);
		int localY = in.readUnsignedShort(true);

		Flags.regionIds = new int[regionCount];
		RegionIndex.terrainFileIds = new int[regionCount];
		DiskWorker.cacheSlots = new int[regionCount];
		ConnectionState.terrainData = new byte[regionCount][];
		ClipMixer.channelBuffers = new byte[regionCount][];
		// From here regionCount counts the regions actually listed.
		regionCount = 0;
		if (!isDynamic) {
			// Around Tutorial Island the regions of the mainland next to it are left out.
			boolean tutorialIsland = (chunkX / 8 == 48 || chunkX / 8 == 49) && chunkY / 8 == 48
					|| chunkX / 8 == 48 && chunkY / 8 == 148;
			// The range covers the centre chunk plus or minus 6, in whole regions. Chunk x 400
			// gives regions 49 and 50.
			for (int regionX = (chunkX - 6) / 8; regionX <= (chunkX + 6) / 8; regionX++) {
				for (int regionY = (chunkY - 6) / 8; regionY <= (chunkY + 6) / 8; regionY++) {
					if (tutorialIsland && (regionY == 49 || regionY == 149 || regionY == 147 || regionX == 50
							|| regionX == 49 && regionY == 47)) {
						continue;
					}
					listRegion(regionCount++, (regionX << 8) + regionY);
				}
			}
		} else {
			for (int z = 0; z < 4; z++) {
				for (int x = 0; x < 13; x++) {
					for (int y = 0; y < 13; y++) {
						int chunk = GameState.tileData[z][x][y];
						if (chunk == -1) {
							continue;
						}
						// Bits 14 to 23 are the source chunk x and bits 3 to 13 its y. Dividing
						// each by 8 gives the region, so chunk 400, 424 is region (50 << 8) + 53.
						int regionId = ((chunk >> 14 & 1023) / 8 << 8) + (chunk >> 3 & 2047) / 8;
						boolean listed = false;
						// Many chunks share a region, so each region is listed once.
						for (int slot = 0; slot < regionCount; slot++) {
							if (Flags.regionIds[slot] == regionId) {
								listed = true;
								break;
							}
						}
						if (!listed) {
							listRegion(regionCount++, regionId);
						}
					}
				}
			}
		}
		// The arguments follow shiftScene's own order: chunk y first, local x last.
		Session.shiftScene(chunkY, chunkX, localY, plane, localX, false);
	}

	/** Stores a region id and the ids of its "m" (terrain) and "l" (objects) map files. */
	private static void listRegion(int slot, int regionId) {
		int regionX = regionId >> 8 & 255;
		int regionY = regionId & 255;
		Flags.regionIds[slot] = regionId;
		RegionIndex.terrainFileIds[slot] = DiskWorker.spareBuffer.getGroupId(true, mapFileName(FileCache.mText, regionX, regionY));
		DiskWorker.cacheSlots[slot] = DiskWorker.spareBuffer.getGroupId(true, mapFileName(SceneRenderer.namePrefix, regionX, regionY));
	}

	/** prefix + x + "_" + y, the name of a map file. */
	private static Sprite2 mapFileName(Sprite2 prefix, int regionX, int regionY) {
		return TileShading.concatBuffers(-55, new Sprite2[]{prefix, SceneRenderer.loadLabel(regionX, -36),
				ListCache.separatorLabel, SceneRenderer.loadLabel(regionY, -36)});
	}

	/**
	 * True for the characters that may be typed into a chat or input line: printable ASCII, the
	 * Latin-1 range 160 to 255, and the Windows-1252 codes 128, 140, 151, 156 and 159 (euro sign,
	 * OE, em dash, oe, Y with diaeresis).
	 */
	static final boolean isTextChar(int check, int ch) {
		if (ch >= 32 && ch <= 126) {
			return true;
		}
		if (ch >= 160 && ch <= 255) {
			return true;
		}
		return ch == 128 || ch == 140 || ch == 151 || ch == 156 || ch == 159;
	}

	/**
	 * Keeps the game connection alive during long work such as building the map: every 50th
	 * call, or any call with force set, sends a keep-alive packet and writes out the pending
	 * outgoing packets. A failed write sets Display.ready (the connection error flag).
	 */
	static final void poll(boolean check, boolean force) {
		idleCycles++;
		// A keep-alive is sent only on every 50th call unless forced.
		if (idleCycles < 50 && !force) {
			return;
		}
		idleCycles = 0;
		// The counter is reset even when nothing is sent, so the next attempt waits another 50
		// calls.
		if (Display.ready || Font2.connection == null) {
			return;
		}
		MusicDevice.outBuffer.startPacket(0, Protocol.KEEP_ALIVE);
		try {
			Font2.connection.write(MusicDevice.outBuffer.position, 27132, 0, MusicDevice.outBuffer.data);
			// The buffer is emptied only after a successful write.
			MusicDevice.outBuffer.position = 0;
		} catch (IOException e) {
			Display.ready = true;
		}
	}

	/** Empties the cache of animation frame sets; part of GameState.resetAll. */
	static final void reset(int check) {
		SceneTile.spriteCache.releaseAll(-17);
	}

	/**
	 * Unloads an interface that was closed: its components are dropped, except inventories
	 * (type 2), whose contents stay. When none is kept, the whole interface is dropped and is
	 * loaded again when next opened. Ids below 0 (no interface) are ignored.
	 */
	static final void show(int interfaceId, int check) {
		if (interfaceId < 0 || DiskRequest.interfaceComponents == null) {
			return;
		}
		InterfaceComponent[] components = DiskRequest.interfaceComponents[interfaceId];
		if (components == null) {
			return;
		}
		boolean dropAll = true;
		for (int i = 0; i < components.length; i++) {
			if (components[i] != null) {
				// Inventories (type 2) are kept so their contents survive the interface being
				// closed.
				if (components[i].type != 2) {
					components[i] = null;
				} else {
					dropAll = false;
				}
			}
		}
		if (dropAll) {
			// The whole entry is dropped only when nothing was kept. loadInterface then rebuilds
			// it from the archive.
			DiskRequest.interfaceComponents[interfaceId] = null;
		}
	}
}
