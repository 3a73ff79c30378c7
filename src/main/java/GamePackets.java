import java.io.IOException;

/**
 * The game connection while playing (state 30, or 35 with a full-screen interface), once per tick: reads the packets the server has
 * sent, each [opcode, ISAAC-coded][size byte or short when Protocol.SIZES says so][body], and
 * hands each to its handler (handle); then sends a keep-alive when nothing went out for a while,
 * asks for the idle logout, and writes out the packets queued in MusicDevice.outBuffer. A failed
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
			// readPacket returns false once the next packet has not fully arrived, so one tick
			// handles every complete packet waiting, and a partial one is finished on a later
			// tick.
			while (GameLoader.initCount == state && readPacket()) {
			}
			if (GameLoader.initCount != state) {
				return;
			}
			if (Font2.pendingCount > 0) {
				Font2.pendingCount--;
			}
			// The system update countdown stops at 0:00 (1) until the server logs the player out.
			if (SceneTile.updateTimer > 1) {
				SceneTile.updateTimer--;
			}
			sendMouseSamples();
			// This compares with ==, not >=, so the idle logout request goes out once, on the tick
			// the count reaches IDLE_TICKS, and not again on each later tick.
			if (++Vertex.idleTicks == Protocol.IDLE_TICKS) {
				MusicDevice.outBuffer.startPacket(0, Protocol.IDLE_LOGOUT);
			}
			// Because of short-circuiting, quietTicks only grows on ticks with nothing queued; any
			// tick that writes resets it below.
			if (MusicDevice.outBuffer.position == 0 && ++quietTicks >= Protocol.KEEP_ALIVE_TICKS) {
				MusicDevice.outBuffer.startPacket(0, Protocol.KEEP_ALIVE);
			}
			if (MusicDevice.outBuffer.position > 0) {
				Font2.connection.write(MusicDevice.outBuffer.position, 27132, 0, MusicDevice.outBuffer.data);
				// Resetting the position empties the buffer, so next tick's packets start at
				// offset 0.
				MusicDevice.outBuffer.position = 0;
				quietTicks = 0;
			}
			// silentTicks goes back to 0 only when a whole packet is read; while Display.ready is
			// set, every tick ends here on the lost-connection path.
			if (Display.ready || ++silentTicks > Protocol.SILENCE_TICKS) {
				throw new IOException();
			}
		} catch (IOException e) {
			// A new connection starts with the full silence allowance.
			silentTicks = 0;
			ItemAction.processClick((byte) 95);
		}
	}

	/**
	 * Once every Protocol.MOUSE_SAMPLE_TICKS, sends the mouse positions the recorder
	 * (Projectile.pending) took since the last time: [size u8][(x u16, y u16) per sample], at
	 * most 63 a packet; the rest wait.
	 */
	static final void sendMouseSamples() {
		MouseRecorder recorder = Projectile.pending;
		// Samples go out only on ticks where worldOffset is a multiple of MOUSE_SAMPLE_TICKS; the
		// recorder keeps queueing in between.
		if (recorder == null || MouseRecorder.worldOffset % Protocol.MOUSE_SAMPLE_TICKS != 0) {
			return;
		}
		synchronized (recorder.queueLock) {
			// The size byte holds 4 bytes per sample, so 63 is the most that fits: 63 * 4 = 252,
			// while 64 would need 256.
			int count = Math.min(recorder.queueIndex, 63);
			if (count == 0) {
				return;
			}
			MusicDevice.outBuffer.startPacket(0, Protocol.MOUSE_SAMPLES);
			MusicDevice.outBuffer.writeByte(0, 4 * count);
			for (int i = 0; i < count; i++) {
				MusicDevice.outBuffer.writeShort(recorder.queuedTypes[i], 0);
				MusicDevice.outBuffer.writeShort(recorder.queuedArgs[i], 0);
			}
			// The unsent samples move to the front, oldest first, and queueIndex is lowered first
			// so it gives the copy length. Example: 70 queued, 63 sent, 7 moved to slots 0 to 6.
			recorder.queueIndex -= count;
			System.arraycopy(recorder.queuedTypes, count, recorder.queuedTypes, 0, recorder.queueIndex);
			System.arraycopy(recorder.queuedArgs, count, recorder.queuedArgs, 0, recorder.queueIndex);
		}
	}

	/**
	 * Reads one packet into Node.buffer and handles it, once all of it has arrived; returns false
	 * while it has not. SceneTile.mode holds the opcode and ClipMixer.timerCount the size of a
	 * packet read in part.
	 */
	private static boolean readPacket() throws IOException {
		int available = Font2.connection.available((byte) -123);
		if (SceneTile.mode == -1) {
			if (available == 0) {
				return false;
			}
			// This branch runs only when no opcode is pending. The byte is consumed, so available
			// drops by one.
			Font2.connection.readFully(1, Node.buffer.data, 0, 46);
			Node.buffer.position = 0;
			SceneTile.mode = Node.buffer.readOpcode(true);
			ClipMixer.timerCount = Protocol.SIZES[SceneTile.mode];
			available--;
		}
		// A negative size means the size travels before the body: -1 for a byte, -2 for a short.
		if (ClipMixer.timerCount < 0) {
			int sizeBytes = -ClipMixer.timerCount;
			// The opcode stays in SceneTile.mode and the size stays negative, so the size field is
			// read again once enough bytes are there.
			if (available < sizeBytes) {
				return false;
			}
			Font2.connection.readFully(sizeBytes, Node.buffer.data, 0, 46);
			Node.buffer.position = 0;
			ClipMixer.timerCount = sizeBytes == 1 ? Node.buffer.readUnsignedByte(10260) : Node.buffer.readUnsignedShort(true);
			available -= sizeBytes;
			// A body longer than the buffer could not be read into it, so it counts as a lost
			// connection.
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
		int opcode = SceneTile.mode;
		// Clearing the opcode before handle means the next read starts with a fresh opcode even if
		// the handler ends the loop by changing the state.
		SceneTile.mode = -1;
		handle(opcode);
		return true;
	}

	/**
	 * Handles a packet whose body is in Node.buffer (ClipMixer.timerCount bytes from 0). Every
	 * incoming packet has its case here; an opcode with no case ends the connection, as the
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
		case Protocol.TAB_INTERFACE: {
			int tab = Node.buffer.readUnsignedByte(10260);
			int id = Node.buffer.readUnsignedShort(true);
			// 65535 clears the tab (-1).
			LoginScreen.pressedKeys[tab] = id == 65535 ? -1 : id;
			Entity.redrawTabs = true;
			SceneState.redrawSidebar = true;
			break;
		}
		case Protocol.PLAYER_OPTION_TEXT: {
			int slot = Node.buffer.readUnsignedByte(10260);
			Entity.playerOptionsLowPriority[slot] = Node.buffer.readUnsignedByte(10260) == 1;
			Sprite2 text = Node.buffer.readString(62);
			// Empty text removes the option.
			Entity.playerOptions[slot] = text.length((byte) 0) == 0 ? null : text;
			break;
		}
		case Protocol.FLASH_TAB:
			WidgetCache.lastIndex = Node.buffer.readUnsignedByte(10260);
			break;

		case Protocol.LIST_STATUS:
			TileRenderer.menuOffset = Node.buffer.readUnsignedByte(10260);
			SceneState.redrawSidebar = true;
			break;
		case Protocol.FRIEND_STATUS:
			ContactList.setWorld(Node.buffer.readLong(-1), Node.buffer.readUnsignedShort(true));
			break;
		case Protocol.IGNORE_LIST:
			// Reads 8-byte names until the body ends; the count is left in SessionState.lastIndex.
			for (SessionState.lastIndex = 0; Node.buffer.position < ClipMixer.timerCount; SessionState.lastIndex++) {
				AssetQueue.timestamps[SessionState.lastIndex] = Node.buffer.readLong(-1);
			}
			SceneState.redrawSidebar = true;
			break;
		case Protocol.PRIVATE_MESSAGE:
		case Protocol.PRIVATE_MESSAGE_SENT: {
			// As the chat mask names its speakers: a crown tag before the name of rights 1 or more.
			Sprite2 name = SceneLoader.encodeBase37((byte) -92, Node.buffer.readLong(-1)).toTitleCase((byte) -97);
			// Only a received message carries the sender's rights byte; for a sent one rights
			// stays 0.
			int rights = opcode == Protocol.PRIVATE_MESSAGE ? Node.buffer.readUnsignedByte(10260) : 0;
			if (rights > 0) {
				name = TileShading.concatBuffers(-55, new Sprite2[] {rights == 1 ? Session.textCrown : PacketBuffer.hoverText, name});
			}
			Sprite2 text = InterfaceComponent.decodeText(3, Node.buffer).toCapitalized(90);
			// Chat type 6 is a sent message, 7 one from a sender with rights, and 3 any other
			// received one.
			EntityRegistry.addMessage(80, opcode == Protocol.PRIVATE_MESSAGE_SENT ? 6 : rights > 0 ? 7 : 3, text, name);
			break;
		}
		case Protocol.INPUT_DIALOG:
			TimingController.mode = Node.buffer.readUnsignedByte(10260);
			InputState.dialogInput = ChatInput.defaultValue;
			SceneLoader.debugMode = false;
			Font2.redrawChatbox = true;
			break;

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

		case Protocol.VARP_SMALL:
		case Protocol.VARP_LARGE: {
			int id = Node.buffer.readUnsignedShort(true);
			// The small form sends a signed byte, the large form a 4-byte int.
			Messages.indexBuffer[id] = opcode == Protocol.VARP_SMALL ? Node.buffer.readSignedByte(0) : Node.buffer.readInt(true);
			Sprite2.handleNumericKey(id, 48);
			redrawPanels();
			break;
		}
		case Protocol.SOUND_EFFECT: {
			int id = Node.buffer.readUnsignedShort(true);
			int times = Node.buffer.readUnsignedByte(0);
			int delay = Node.buffer.readUnsignedShort(true);
			int slot = AudioQueue.count;
			// A sound arriving while every slot is taken is dropped.
			if (slot < Session.soundIds.length) {
				Session.soundIds[slot] = id;
				SoundSettings.repeatCounts[slot] = times;
				SoundTimers.delays[slot] = delay;
				EffectCache.effects[slot] = null;
				AudioQueue.count++;
			}
			break;
		}
		case Protocol.SONG: {
			int track = readId();
			// A jingle playing (AudioState.musicFade) starts the song once it is over.
			if (track == -1) {
				SessionHandler.handleDisconnect(-20005);
			} else if (track != Entity.currentTarget && LocDefinition.alphaMask != 0 && AudioState.musicFade == 0) {
				SessionHandler.startSession(SceneTile.loginState, track, LocDefinition.alphaMask, false, -1, 0, 0);
			}
			Entity.currentTarget = track;
			break;
		}
		case Protocol.JINGLE: {
			int jingle = Node.buffer.readUnsignedShort(true);
			int length = Node.buffer.readUnsignedShort(true);
			if (LocDefinition.alphaMask != 0) {
				SessionHandler.startSession(InterfaceController.activePanel, jingle, LocDefinition.alphaMask, false, -1, 0, 0);
				AudioState.musicFade = length;
			}
			break;
		}
		case Protocol.SKILL: {
			// Current levels, base levels (from the experience table) and experience.
			int skill = Node.buffer.readUnsignedByte(0);
			SceneRenderer.counts[skill] = Node.buffer.readUnsignedByte(0);
			int experience = DiskWorker.slotValues[skill] = Node.buffer.readInt(true);
			VisibilityMap.slotIds[skill] = 1;
			// The base level starts at 1 and rises by one for each threshold reached. The loop
			// stops after index 97, so 99 is the most. Experience between levelThresholds[0] and
			// levelThresholds[1] gives 2.
			for (int level = 0; level < 98 && experience >= DiskWorker.levelThresholds[level]; level++) {
				VisibilityMap.slotIds[skill] = level + 2;
			}
			redrawPanels();
			break;
		}
		case Protocol.RUN_ENERGY:
			Entity.runEnergy = Node.buffer.readUnsignedByte(0);
			redrawPanels();
			break;
		case Protocol.WEIGHT:
			Entity.weight = Node.buffer.readSignedShort(0);
			redrawPanels();
			break;
		case Protocol.SYSTEM_UPDATE:
			// The u16 is multiplied by 50 into the ticks that tick() counts down; 60 becomes 3000.
			SceneTile.updateTimer = Node.buffer.readUnsignedShort(true) * 50;
			break;
		case Protocol.GAME_MESSAGE:
			EntityRegistry.addMessage(0, 0, Node.buffer.readString(0), null);
			break;
		case Protocol.TRADE_REQUEST:
			EntityRegistry.addMessage(0, 4, TileRenderer.tradeRequestText, Node.buffer.readString(0));
			break;
		case Protocol.DUEL_REQUEST:
			EntityRegistry.addMessage(0, 8, NpcDefinition.duelInviteText, Node.buffer.readString(0));
			break;
		case Protocol.OPEN_MAIN:
			InterfaceScreen.clickState = openInterface();
			break;
		case Protocol.OPEN_SIDE:
			ScreenRenderer.selectedIndex = openInterface();
			Entity.redrawTabs = true;
			redrawPanels();
			break;
		case Protocol.OPEN_CHAT:
			Huffman.chatInterface = openInterface();
			redrawPanels();
			break;
		case Protocol.OPEN_FULL_SCREEN:
			ItemDefinition.lastInteraction = openInterface();
			// The second id uses 65535 for none.
			TileShading.lastIndex = readId();
			if (TileShading.lastIndex != -1) {
				GameText.clearObjectGroup(TileShading.lastIndex, 0);
			}
			// State 35 is playing with a full-screen interface.
			AssetQueue.changeState(35, 23626);
			break;
		case Protocol.CLOSE_INTERFACES:
			InterfaceController.closeAllInterfaces((byte) -11);
			break;
		case Protocol.INTERFACE_TEXT:
		case Protocol.INTERFACE_ITEMS:
		case Protocol.INTERFACE_MODEL:
		case Protocol.INTERFACE_ANIMATION:
		case Protocol.INTERFACE_SCROLL: {
			InterfaceComponent component = ItemDefinition.getComponent(Node.buffer.readInt(true), (byte) 0);
			// For an unknown component the rest of the body is skipped. Its size is fixed by the
			// header, so the next packet is read correctly anyway.
			if (component != null) {
				setComponent(opcode, component);
			}
			redrawPanels();
			break;
		}
		case Protocol.WELCOME: {
			ComponentContext.baseTick = Node.buffer.readUnsignedShort(true);
			int address = Node.buffer.readInt(true);
			GameText.loginAddress = null;
			if (address != 0) {
				GameText.loginAddress = new LoginAddress();
				GameText.loginAddress.address = address;
			}
			SceneRenderer.deadline = Node.buffer.readUnsignedShort(true);
			LocDefinition.messageCount = Node.buffer.readUnsignedShort(true);
			StatusInfo.recentTick = Node.buffer.readUnsignedShort(true);
			SettingsPanel.status = Node.buffer.readUnsignedByte(0);
			Scene.waitSeconds = Node.buffer.readUnsignedShort(true);
			GameState.remainingDays = Node.buffer.readUnsignedShort(true);
			AccountInfo.flagged = Node.buffer.readUnsignedByte(0) == 1;
			// Today in the days Flags.formatNumber counts.
			InterfaceScreen.currentTick = (int) (System.currentTimeMillis() / 86400000L) - 11745;
			break;
		}
		case Protocol.CAMERA_MOVE:
			ChatSettings.offset = Node.buffer.readUnsignedByte(0);
			MouseHandler.cameraCount = Node.buffer.readUnsignedByte(0);
			Entity.lastMouseX = Node.buffer.readUnsignedShort(true);
			FriendServerMessages.fadeStep = Node.buffer.readUnsignedByte(0);
			ScreenRenderer.unusedIndex = Node.buffer.readUnsignedShort(true);
			ResourceRequest.serverCamera = true;
			break;
		case Protocol.CAMERA_LOOK:
			Assets.stateB = Node.buffer.readUnsignedByte(0);
			ComponentContext.tileX = Node.buffer.readUnsignedByte(0);
			MouseRecorder.spareInt = Node.buffer.readUnsignedShort(true);
			Cache.minStep = Node.buffer.readUnsignedByte(0);
			EntityList.smoothing = Node.buffer.readUnsignedShort(true);
			ResourceRequest.serverCamera = true;
			break;
		case Protocol.CAMERA_RESET:
			ResourceRequest.serverCamera = false;
			break;
		case Protocol.MINIMAP_STATE:
			ItemDefinition.minimapState = Node.buffer.readUnsignedByte(0);
			break;

		default:
			throw new IOException();
		}
	}

	/** The side panel and the chat box show what a packet changed (the game view is drawn each frame). */
	private static void redrawPanels() {
		SceneState.redrawSidebar = true;
		Font2.redrawChatbox = true;
	}

	/** Reads an id u16, 65535 standing for none (-1) as in the cache's records (InterfaceComponent.decode). */
	private static int readId() {
		int id = Node.buffer.readUnsignedShort(true);
		return id == 65535 ? -1 : id;
	}

	/** Reads an interface id and makes the interface ready to show, its animations from their start. */
	private static int openInterface() {
		int id = Node.buffer.readUnsignedShort(true);
		GameText.clearObjectGroup(id, 0);
		return id;
	}

	/** A component's text, item slots, model, animation or scroll position from the rest of the packet. */
	private static void setComponent(int opcode, InterfaceComponent component) {
		if (opcode == Protocol.INTERFACE_TEXT) {
			component.text = Node.buffer.readString(0);
		} else if (opcode == Protocol.INTERFACE_ITEMS) {
			int count = Node.buffer.readUnsignedShort(true);
			// Slots at count or past it are set to 0, so an item left over from the last update
			// never stays on show.
			for (int slot = 0; slot < component.itemIds.length; slot++) {
				int item = 0;
				int amount = 0;
				if (slot < count) {
					item = Node.buffer.readUnsignedShort(true);
					amount = Node.buffer.readUnsignedByte(0);
					// An amount byte of 255 means an int follows. 300 items are sent as 255, then
					// 300.
					amount = amount == 255 ? Node.buffer.readInt(true) : amount;
				}
				component.itemIds[slot] = item;
				component.slotAmounts[slot] = amount;
			}
		} else if (opcode == Protocol.INTERFACE_MODEL) {
			component.modelType = 1;
			component.modelValue = readId();
		} else if (opcode == Protocol.INTERFACE_ANIMATION) {
			component.animationId = readId();
			// The frame and timer are reset so the new animation starts from its first frame.
			component.animationFrame = 0;
			component.animationTimer = 0;
		} else {
			component.scrollPosition = Node.buffer.readUnsignedShort(true);
		}
	}
}
