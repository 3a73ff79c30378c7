/**
 * Shared statics: the chat history writer, the loc definition lookup with its caches, the
 * animation definition cache and the login block buffer.
 */
final class EntityRegistry {

	/** Animation definitions by id, filled by ExceptionWrapper.getCachedDefinition. */
	static WidgetCache cache = new WidgetCache(64);

	/** Animated loc models (LocDefinition.getAnimatedModel): the 30-entry cache that CachedFile.resetCaches empties. */
	static WidgetCache cacheRegistry = ListCache.cacheRegistry;

	/** Loc definitions by id, filled by getDefinition: Map.cache, which CachedFile.resetCaches empties. */
	static WidgetCache definitions = Map.cache;

	/** The login block: Node.processLogin builds it and then adds the RSA block to it. */
	static ByteBuffer loginBuffer = new ByteBuffer(5000);

	/** "You have 3 unread messages in your message centre.": the end of the welcome screen line. */
	static Sprite2 messagesSuffix = Assets.fromText("@whi@ in your message centre)3", true);

	/** Prefetch requests handed back to the queue when the update connection is reset. */
	static int registryCount;

	/**
	 * Adds a line to the chat history: the 100 lines (text Flags.messages, type Huffman.levelFlags,
	 * sender InterfaceScreen.optionTexts, newest at 0, as ScreenRenderer.drawScreen reads them)
	 * move down one and the oldest drops off. Type 0 is a game message, 1 and 2 public chat, 3 and
	 * 7 private messages received, 4 trade and 8 challenge requests, 5 private notices and 6
	 * private messages sent. The chat box is redrawn unless an interface replaces it. The check
	 * argument is not used.
	 */
	static final void addMessage(int check, int type, Sprite2 text, Sprite2 name) {
		for (int index = 99; index > 0; index--) {
			Flags.messages[index] = Flags.messages[index - 1];
			Huffman.levelFlags[index] = Huffman.levelFlags[index - 1];
			InterfaceScreen.optionTexts[index] = InterfaceScreen.optionTexts[index - 1];
		}
		Flags.messages[0] = text;
		Huffman.levelFlags[0] = type;
		InterfaceScreen.optionTexts[0] = name;
		// While a chat interface is open, the chat box is not flagged for redraw.
		if (Huffman.chatInterface == -1) {
			Font2.redrawChatbox = true;
		}
	}

	/**
	 * The loc definition id: cached, else decoded from file id of group 6 in the config archive
	 * (LocDefinition.cache). A loc without data keeps the defaults and is cached too. The id is
	 * kept in the definition's rotation field, which keys its model caches. The check argument is
	 * not used.
	 */
	static final LocDefinition getDefinition(int id, int check) {
		LocDefinition definition = (LocDefinition) definitions.findEntry(-1, (long) id);
		if (definition != null) {
			return definition;
		}
		byte[] data = LocDefinition.cache.getFile(id, 6, 127);
		definition = new LocDefinition();
		// The id is stored before readData so decoding and the model caches see it.
		definition.rotation = id;
		if (data != null) {
			definition.readData((byte) -50, new ByteBuffer(data));
		}
		// Flags are set up even for a loc without data.
		definition.initFlags((byte) -102);
		// A loc without data is cached too, so later lookups of that id return the default
		// definition without reading the archive again.
		definitions.releaseEntry(definition, id, 0);
		return definition;
	}
}
