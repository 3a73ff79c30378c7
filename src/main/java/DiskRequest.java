/**
 * A disk request for the file worker. Node.enqueue queues a read (requestType 1) and
 * NpcEntity.queueMessage a write (requestType 0) on LockHolder.bufferPool; DiskWorker.run serves
 * them in order. A served read goes on to ListCache.registry as a PendingUpdate, and
 * FileCache.requestLoad takes the data of a write still in the queue instead of reading the disk.
 * The class also holds some of the client's shared statics.
 */
final class DiskRequest extends PendingUpdate {

	/** 0 writes data to the store, 1 reads entryId from it. Any other type is dropped. */
	int requestType;

	/** Prefix of a chat line that is sent as a command (packet 92) instead of chat. */
	static Sprite2 commandPrefix = Assets.fromText("::", true);

	/**
	 * Loaded interfaces: the components of each interface id, null while the interface is not
	 * loaded.
	 */
	static InterfaceComponent[][] interfaceComponents;

	/** Progress counter of the title-screen setup, zeroed when the flame buffers are built. */
	static int loadIndex;

	/**
	 * The title screen's page: 0 the welcome buttons, 2 the login form, 3 the new-user notice.
	 */
	static int loginScreen = 0;

	/** Name of the title box sprite in the title archive. */
	static Sprite2 loginTitle = Assets.fromText("titlebox", true);

	/** 256-entry table of the title-screen flames. */
	static int[] lookup256;

	/** Tile y of the walk destination flag (see FriendServerMessages.targetX). */
	static int targetY;

	/**
	 * Empties the model cache of the NPC definitions and the item definition cache; part of
	 * GameState.resetAll. It hides Node.reset, which would drop Node's statics (among them the
	 * incoming packet stream).
	 */
	public static void reset(int check) {
		// Being static, this hides Node.reset rather than overriding it: a call written as
		// Node.reset still runs Node's version. The check is not used.
		AssetQueue.loadingCache.releaseAll(-17);
		// Second, the item definition cache. The item sprite cache is emptied by
		// ItemDefinition.clearCaches, not here.
		SpriteCanvas.spriteCache.releaseAll(-17);
	}
}
