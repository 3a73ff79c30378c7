final class ContactList {

	private static Sprite2 removeFirstText = Assets.fromText("Please remove ", true);

	/**
	 * Adds a name (base-37) to the friend list and tells the server; it starts as offline (world
	 * 0). The list holds 200 names, 100 on a free account (the members byte of the login reply,
	 * StateHolder.sequence). A full list, a name already on it or on the ignore list is refused
	 * with a game message; the player's own name is ignored. The check is not used.
	 */
	static final void add(boolean check, long name) {
		// A name of 0 is neither listed nor sent.
		if (name == 0L) {
			return;
		}
		// && binds tighter than ||, so non-members (sequence other than 1) stop at 100 and
		// everyone stops at 200.
		if (CachedFile.friendCount >= 100 && StateHolder.sequence != 1 || CachedFile.friendCount >= 200) {
			gameMessage(ItemDefinition.friendListSprite);
			return;
		}
		Sprite2 displayName = SceneLoader.encodeBase37((byte) -92, name).toTitleCase((byte) -97);
		for (int i = 0; i < CachedFile.friendCount; i++) {
			// Duplicates are found by the encoded value, not by the display text.
			if (WallDecoration.nameHashes[i] == name) {
				gameMessage(TileShading.concatBuffers(-55, new Sprite2[] { displayName, ProtocolException.friendListText }));
				return;
			}
		}
		for (int i = 0; i < SessionState.lastIndex; i++) {
			if (AssetQueue.timestamps[i] == name) {
				gameMessage(TileShading.concatBuffers(-55, new Sprite2[] { removeFirstText, displayName, SpotAnimationDefinition.ignoreText }));
				return;
			}
		}
		// Checked last, so the player's own name is dropped with no message and no packet.
		if (ComponentContext.localPlayer != null && displayName.equalsIgnoreCase(-16064, ComponentContext.localPlayer.spriteRef)) {
			return;
		}
		// The three parallel arrays are filled at index friendCount, which is only then
		// incremented.
		ItemDefinition.spriteCache[CachedFile.friendCount] = displayName;
		WallDecoration.nameHashes[CachedFile.friendCount] = name;
		TimingController.friendWorlds[CachedFile.friendCount] = 0;
		CachedFile.friendCount++;
		SceneState.redrawSidebar = true;
		MusicDevice.outBuffer.startPacket(0, Protocol.ADD_FRIEND);
		MusicDevice.outBuffer.writeLong((byte) 126, name);
	}

	/**
	 * The friend server's word on a friend: its world, 0 offline (Protocol.FRIEND_STATUS). A
	 * name not on the list is added (the list the server keeps, sent at login). Once the list is
	 * loaded (TileRenderer.menuOffset 2), a friend coming online is told in the private chat
	 * (type 5).
	 */
	static final void setWorld(long name, int world) {
		int index = 0;
		while (index < CachedFile.friendCount && WallDecoration.nameHashes[index] != name) {
			index++;
		}
		// Not found leaves index at friendCount, the next free slot. At 200 the status is dropped.
		if (index == CachedFile.friendCount) {
			if (index == 200) {
				return;
			}
			ItemDefinition.spriteCache[index] = SceneLoader.encodeBase37((byte) -92, name).toTitleCase((byte) -97);
			WallDecoration.nameHashes[index] = name;
			TimingController.friendWorlds[index] = 0;
			CachedFile.friendCount++;
		}
		// Reads the old world before it is overwritten below, so only a change from offline to
		// online is announced.
		if (world != 0 && TimingController.friendWorlds[index] == 0 && TileRenderer.menuOffset == 2) {
			EntityRegistry.addMessage(80, 5, TileShading.concatBuffers(-55, new Sprite2[] { ItemDefinition.spriteCache[index], PlayerSlot.loggedInLabel }), ChatSettings.emptyText);
		}
		TimingController.friendWorlds[index] = world;
		SceneState.redrawSidebar = true;
	}

	/**
	 * The Message option of a friend: opens the private message prompt (type 3) for the name,
	 * titled with the option's own text up to its colour tag (the prompt's title is drawn
	 * without reading tags), the name being the recipient the prompt sends to
	 * (WidgetCache.timestamp).
	 */
	static final void message(long name) {
		WidgetCache.timestamp = name;
		Sprite2 option = FriendServerMessages.messagePrefix;
		// The title keeps the option text before its first '@'.
		ChatInput.prompt = TileShading.concatBuffers(-55, new Sprite2[] { option.substring(0, (byte) -91, option.indexOfChar('@', (byte) -83)), SceneLoader.encodeBase37((byte) -92, name).toTitleCase((byte) -97) });
		NpcDefinition.lastOpcodeCode = 3;
		InputState.promptInput = ChatInput.defaultValue;
		TimingController.mode = 0;
		SceneLoader.debugMode = true;
		Font2.redrawChatbox = true;
	}

	/** Adds a game message (type 0, no sender) to the chat box. */
	private static void gameMessage(Sprite2 text) {
		EntityRegistry.addMessage(80, 0, text, ChatSettings.emptyText);
	}
}
