import java.io.IOException;

/**
 * The game connection while playing (state 30, or 35 with a full-screen interface), once per tick: reads the packets the server has
 * sent, each [opcode, ISAAC-coded][size byte or short when Protocol.SIZES says so][body], and
 * hands each to its handler (handle); then sends a keep-alive when nothing went out for a while,
 * asks for the idle logout, and writes out the packets queued in GameShell.outBuffer. A failed
 * read or write, a failed write during the map load (Display.ready) or a server silent for
 * Protocol.SILENCE_TICKS count as a lost connection (ItemAction.processClick).
 */
final class GamePackets {

	/** Ticks since the last packet came in. */
	private static int silentTicks;

	/** Ticks since a packet last went out. */
	private static int quietTicks;

	static final void tick() {
		try {
			// A packet that changes the state (a new map, the logout) ends the reading.
			int state = GameLoader.initCount;
			while (GameLoader.initCount == state && readPacket()) {
			}
			if (GameLoader.initCount != state) {
				return;
			}
			if (Font2.pendingCount > 0) {
				Font2.pendingCount--;
			}
			sendMouseSamples();
			if (++Vertex.idleTicks == Protocol.IDLE_TICKS) {
				GameShell.outBuffer.startPacket(0, Protocol.IDLE_LOGOUT);
			}
			if (GameShell.outBuffer.position == 0 && ++quietTicks >= Protocol.KEEP_ALIVE_TICKS) {
				GameShell.outBuffer.startPacket(0, Protocol.KEEP_ALIVE);
			}
			if (GameShell.outBuffer.position > 0) {
				Font2.connection.write(GameShell.outBuffer.position, 27132, 0, GameShell.outBuffer.data);
				GameShell.outBuffer.position = 0;
				quietTicks = 0;
			}
			if (Display.ready || ++silentTicks > Protocol.SILENCE_TICKS) {
				throw new IOException();
			}
		} catch (IOException e) {
			silentTicks = 0;
			ItemAction.processClick((byte) 95);
		}
	}

	/**
	 * Once every Protocol.MOUSE_SAMPLE_TICKS, sends the mouse positions the recorder
	 * (DisplayHost.pending) took since the last time: [size u8][(x u16, y u16) per sample], at
	 * most 63 a packet; the rest wait.
	 */
	static final void sendMouseSamples() {
		MenuActionQueue recorder = DisplayHost.pending;
		if (recorder == null || MenuActionQueue.worldOffset % Protocol.MOUSE_SAMPLE_TICKS != 0) {
			return;
		}
		synchronized (recorder.queueLock) {
			int count = Math.min(recorder.queueIndex, 63);
			if (count == 0) {
				return;
			}
			GameShell.outBuffer.startPacket(0, Protocol.MOUSE_SAMPLES);
			GameShell.outBuffer.writeByte(0, 4 * count);
			for (int i = 0; i < count; i++) {
				GameShell.outBuffer.writeShort(recorder.queuedTypes[i], 0);
				GameShell.outBuffer.writeShort(recorder.queuedArgs[i], 0);
			}
			recorder.queueIndex -= count;
			System.arraycopy(recorder.queuedTypes, count, recorder.queuedTypes, 0, recorder.queueIndex);
			System.arraycopy(recorder.queuedArgs, count, recorder.queuedArgs, 0, recorder.queueIndex);
		}
	}

	/**
	 * Reads one packet into Node.buffer and handles it, once all of it has arrived; returns false
	 * while it has not. GameScreen.mode holds the opcode and ClipMixer.timerCount the size of a
	 * packet read in part.
	 */
	private static boolean readPacket() throws IOException {
		int available = Font2.connection.available((byte) -123);
		if (GameScreen.mode == -1) {
			if (available == 0) {
				return false;
			}
			Font2.connection.readFully(1, Node.buffer.data, 0, 46);
			Node.buffer.position = 0;
			GameScreen.mode = Node.buffer.readOpcode(true);
			ClipMixer.timerCount = Protocol.SIZES[GameScreen.mode];
			available--;
		}
		if (ClipMixer.timerCount < 0) {
			int sizeBytes = -ClipMixer.timerCount;
			if (available < sizeBytes) {
				return false;
			}
			Font2.connection.readFully(sizeBytes, Node.buffer.data, 0, 46);
			Node.buffer.position = 0;
			ClipMixer.timerCount = sizeBytes == 1 ? Node.buffer.readUnsignedByte(10260) : Node.buffer.readUnsignedShort(true);
			available -= sizeBytes;
			if (ClipMixer.timerCount > Node.buffer.data.length) {
				throw new IOException();
			}
		}
		if (available < ClipMixer.timerCount) {
			return false;
		}
		Font2.connection.readFully(ClipMixer.timerCount, Node.buffer.data, 0, 46);
		Node.buffer.position = 0;
		silentTicks = 0;
		int opcode = GameScreen.mode;
		GameScreen.mode = -1;
		handle(opcode);
		return true;
	}

	/**
	 * Handles a packet whose body is in Node.buffer (ClipMixer.timerCount bytes from 0). Every
	 * issue adds its incoming packets here; an opcode with no case ends the connection, as the
	 * rest of the stream can no longer be read.
	 */
	private static void handle(int opcode) throws IOException {
		switch (opcode) {
		case Protocol.SERVER_KEEP_ALIVE:
			break;
		case Protocol.REGION:
			Frame.configure((byte) 102, false);
			break;
		case Protocol.PLAYER_UPDATE:
			SceneCollisionMap.releaseSceneModels(-9);
			break;
		case Protocol.LOGOUT:
			StateHandler.advance((byte) 101);
			break;
		// Issue 17.
		case Protocol.TAB_INTERFACE: {
			int tab = Node.buffer.readUnsignedByte(10260);
			int id = Node.buffer.readUnsignedShort(true);
			LoginScreen.pressedKeys[tab] = id == 65535 ? -1 : id;
			Entity.redrawTabs = true;
			SceneState.redrawSidebar = true;
			break;
		}
		case Protocol.PLAYER_OPTION_TEXT: {
			int slot = Node.buffer.readUnsignedByte(10260);
			Entity.playerOptionsLowPriority[slot] = Node.buffer.readUnsignedByte(10260) == 1;
			Sprite2 text = Node.buffer.readString(62);
			Entity.playerOptions[slot] = text.length((byte) 0) == 0 ? null : text;
			break;
		}
		case Protocol.FLASH_TAB:
			WidgetCache.lastIndex = Node.buffer.readUnsignedByte(10260);
			break;
		case Protocol.ITEM_CONTAINER: {
			int id = Node.buffer.readInt(true);
			if (Flags.loadInterface(id >> 16, (byte) 122)) {
				MathUtil grid = MenuActions.component(id);
				int count = Node.buffer.readUnsignedShort(true);
				for (int slot = 0; slot < count && slot < grid.itemIds.length; slot++) {
					grid.itemIds[slot] = Node.buffer.readUnsignedShort(true);
					int amount = Node.buffer.readUnsignedByte(10260);
					grid.slotAmounts[slot] = amount == 255 ? Node.buffer.readInt(true) : amount;
				}
				SceneState.redrawSidebar = true;
			}
			break;
		}

		// Issue 18.
		case Protocol.LIST_STATUS:
			TileRenderer.menuOffset = Node.buffer.readUnsignedByte(10260);
			SceneState.redrawSidebar = true;
			break;
		case Protocol.FRIEND_STATUS:
			ContactList.setWorld(Node.buffer.readLong(-1), Node.buffer.readUnsignedShort(true));
			break;
		case Protocol.IGNORE_LIST:
			for (SessionState.lastIndex = 0; Node.buffer.position < ClipMixer.timerCount; SessionState.lastIndex++) {
				SoundDriver.timestamps[SessionState.lastIndex] = Node.buffer.readLong(-1);
			}
			SceneState.redrawSidebar = true;
			break;
		case Protocol.PRIVATE_MESSAGE:
		case Protocol.PRIVATE_MESSAGE_SENT: {
			// As the chat mask names its speakers: a crown tag before the name of rights 1 or more.
			Sprite2 name = SceneLoader.encodeBase37((byte) -92, Node.buffer.readLong(-1)).toTitleCase((byte) -97);
			int rights = opcode == Protocol.PRIVATE_MESSAGE ? Node.buffer.readUnsignedByte(10260) : 0;
			if (rights > 0) {
				name = TileShading.concatBuffers(-55, new Sprite2[] {rights == 1 ? Session.textCrown : Engine.hoverText, name});
			}
			Sprite2 text = MathUtil.decodeText(3, Node.buffer).toCapitalized(90);
			EntityRegistry.addMessage(80, opcode == Protocol.PRIVATE_MESSAGE_SENT ? 6 : rights > 0 ? 7 : 3, text, name);
			break;
		}
		case Protocol.INPUT_DIALOG:
			TimingController.mode = Node.buffer.readUnsignedByte(10260);
			InputState.dialogInput = ChatInput.defaultValue;
			SceneLoader.debugMode = false;
			Font2.redrawChatbox = true;
			break;

		// Issue 19.
		case Protocol.NPC_UPDATE:
			NpcUpdate.read();
			break;
		case Protocol.CHUNK_BASE:
		case Protocol.GROUND_ITEM_ADD:
		case Protocol.GROUND_ITEM_REMOVE:
		case Protocol.GROUND_ITEM_AMOUNT:
		case Protocol.LOC_ADD:
		case Protocol.LOC_REMOVE:
		case Protocol.LOC_ANIMATION:
		case Protocol.PROJECTILE:
		case Protocol.TILE_SPOT_ANIM:
		case Protocol.HINT_ARROW:
		case Protocol.MULTI_COMBAT_AREA:
			WorldPackets.handle(opcode);
			break;

		// Issue 20.

		// Issue 21.

		default:
			throw new IOException();
		}
	}
}
