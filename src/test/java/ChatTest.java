import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Chat through the client's own code: a typed line goes out as the chat packet and a :: line as
 * the command packet (DiskWorker.pollInputState); a chat block of the player update reaches
 * the speaker's overhead text and the chat box unless the speaker is ignored
 * (MouseRecorder.applyEntityUpdate); the friend server's packets fill the lists and a private
 * message reaches the chat box (GamePackets); the item search lists the items whose names hold
 * the text (client.updateSearch). The chat text is coded with the client's own Huffman code.
 */
class ChatTest {

	private static final int[] SEEDS = {5, 6, 7, 8};

	@BeforeEach
	void huffman() {
		byte[] lengths = new byte[256];
		// Every byte value gets the same code length; the tests only need encoding and decoding to
		// agree.
		Arrays.fill(lengths, (byte) 8);
		UiAssets.fontBold = new Huffman(lengths);
		Flags.messages = new Sprite2[100];
		SessionState.lastIndex = 0;
		CachedFile.friendCount = 0;
	}

	@AfterEach
	void leave() {
		GameLoader.initCount = 0;
		ConnectionState.playerRights = 0;
	}

	private static Sprite2 text(String text) {
		return Assets.fromText(text, true);
	}

	private static String string(Sprite2 text) {
		return new String(text.bytes, 0, text.length);
	}

	/** Types the line into the key ring and presses enter (code 84), as KeyHandler queues keys. */
	private static void type(String line) {
		for (char c : (line + '\n').toCharArray()) {
			Assets.lookupTable[Config.queueLength] = c == '\n' ? 84 : -1;
			Tables.states[Config.queueLength] = c;
			// The key queue is a ring of 128 entries, so the index wraps with the mask.
			Config.queueLength = Config.queueLength + 1 & 0x7f;
		}
		DiskWorker.pollInputState(104);
	}

	@Test
	void typedLinesGoOutAsChatWithColourAndEffectOrAsCommands() {
		// Seeds the outgoing cipher; the decoder below starts from the same seeds and must draw
		// its values in the same order.
		MusicDevice.outBuffer.writeKeys(27, SEEDS.clone());
		MusicDevice.outBuffer.position = 0;
		Font2.publicChatMode = 0;
		type("purple:wave2:Hi there");
		ConnectionState.playerRights = 2;
		// Cleared so the check at the end shows that ::fpson set it.
		LockHolder.ready = false;
		type("::fpson");
		IsaacRandom decoder = new IsaacRandom(SEEDS.clone());
		ByteBuffer sent = new ByteBuffer(MusicDevice.outBuffer.data);
		sent.position = 0;
		// Each opcode goes out with the next cipher value added, so subtracting that value and
		// masking to a byte recovers it.
		assertEquals(40, sent.data[0] - decoder.nextValue((byte) 64) & 0xff);
		sent.position = 1;
		// The size byte counts the body after itself; the check below expects the opcode byte, the
		// size byte and the body.
		int size = sent.readUnsignedByte(0);
		// The "purple:" and "wave2:" prefixes come out as colour 4 and effect 2 and are cut from
		// the text.
		assertEquals(4, sent.readUnsignedByte(0));
		assertEquals(2, sent.readUnsignedByte(0));
		assertEquals("Hi there", string(InterfaceComponent.decodeText(0, sent)));
		assertEquals(2 + size, sent.position);
		// The command packet follows the chat packet directly and uses the next cipher value.
		assertEquals(92, sent.data[sent.position] - decoder.nextValue((byte) 64) & 0xff);
		sent.position++;
		assertEquals(6, sent.readUnsignedByte(0));
		assertEquals("fpson", string(sent.readString(0)));
		assertEquals(sent.position, MusicDevice.outBuffer.position);
		assertTrue(LockHolder.ready);
		assertEquals(0, InputState.chatInput.length);
	}

	@Test
	void aChatBlockShowsOverTheHeadAndInTheChatBoxUnlessTheSpeakerIsIgnored() {
		PlayerEntity speaker = new PlayerEntity();
		speaker.spriteRef = text("Bob");
		// The high byte of 0x0b03 is the colour (11) and the low byte is the effect (3). The text
		// comes back with its first letter capitalised.
		chat(speaker, 0x0b03, 0, "hello");
		assertEquals("Hello", string(speaker.overheadText));
		assertEquals(11, speaker.textColor);
		assertEquals(3, speaker.textEffect);
		assertEquals("Hello", string(Flags.messages[0]));
		assertEquals(2, Huffman.levelFlags[0]);
		assertEquals("Bob", string(InterfaceScreen.optionTexts[0]));

		// Puts the speaker's name on the ignore list, so his next plain chat leaves the chat box
		// unchanged.
		AssetQueue.timestamps[SessionState.lastIndex++] = speaker.spriteRef.encodeBase37(37);
		chat(speaker, 0, 0, "still there");
		assertEquals("Hello", string(Flags.messages[0]));
		// Staff are heard all the same, with the crown tag before the name (chat type 1).
		chat(speaker, 0, 2, "staff");
		assertEquals("Staff", string(Flags.messages[0]));
		assertEquals(1, Huffman.levelFlags[0]);
		assertEquals(string(PacketBuffer.hoverText) + "Bob", string(InterfaceScreen.optionTexts[0]));
	}

	/** Applies an update block of the chat mask alone: [colour and effect u16][rights u8][length u8][text]. */
	private static void chat(PlayerEntity speaker, int colourAndEffect, int rights, String said) {
		ByteBuffer text = new ByteBuffer(new byte[100]);
		Projectile.writeEncoded(text, (byte) 0, text(said));
		Node.buffer.position = 0;
		Node.buffer.writeShort(colourAndEffect, 0);
		Node.buffer.writeByte(0, rights);
		Node.buffer.writeByte(0, text.position);
		Node.buffer.writeBlock(true, text.position, text.data, 0);
		Node.buffer.position = 0;
		MouseRecorder.applyEntityUpdate(-4, 0x01, 1, speaker);
		// The whole block is read: two bytes of colour and effect, one of rights, one of length,
		// then the encoded text.
		assertEquals(4 + text.position, Node.buffer.position);
	}

	@Test
	void theFriendServerFillsTheListsAndAPrivateMessageReachesTheChatBox() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			TextureProvider.loader = new HostLink(null, 0);
			Font2.connection = new Session(new Socket("localhost", server.getLocalPort()), TextureProvider.loader);
			Socket peer = server.accept();
			DataOutputStream out = new DataOutputStream(peer.getOutputStream());
			// The incoming cipher's seeds are the outgoing ones plus 50; the client gets them
			// through writeKeys and the test's encoder gets the same values.
			int[] incoming = SEEDS.clone();
			for (int i = 0; i < 4; i++) {
				incoming[i] += 50;
			}
			Node.buffer.writeKeys(27, incoming.clone());
			IsaacRandom encoder = new IsaacRandom(incoming);
			SceneTile.mode = -1;
			Display.ready = false;
			GameLoader.initCount = 30;
			Sprite2.currentWorld = 1;
			long bob = text("bob").encodeBase37(37);
			// As at login: Bob offline, Eve on world 1, the ignore list (Cat), the list loaded;
			// then Bob comes online and sends a private message.
			ByteBuffer body = new ByteBuffer(new byte[100]);
			// Each friend status is a base-37 name and a world short (0 for offline), 10 bytes in
			// all, and these make up the bounds listed below.
			body.writeLong((byte) 0, bob);
			body.writeShort(0, 0);
			body.writeLong((byte) 0, text("eve").encodeBase37(37));
			body.writeShort(1, 0);
			body.writeLong((byte) 0, text("cat").encodeBase37(37));
			// The list status byte, then the private message: the sender, a rights byte and the
			// encoded text.
			body.writeByte(0, 2);
			body.writeLong((byte) 0, bob);
			body.writeShort(1, 0);
			body.writeLong((byte) 0, bob);
			body.writeByte(0, 0);
			Projectile.writeEncoded(body, (byte) 0, text("hi you"));
			// Opcode, whether a size short comes first, and the body's bounds.
			int[][] packets = {{Protocol.FRIEND_STATUS, 0, 0, 10}, {Protocol.FRIEND_STATUS, 0, 10, 20}, {Protocol.IGNORE_LIST, 1, 20, 28},
					{Protocol.LIST_STATUS, 0, 28, 29}, {Protocol.FRIEND_STATUS, 0, 29, 39}, {Protocol.PRIVATE_MESSAGE, 1, 39, body.position}};
			for (int[] packet : packets) {
				// The opcode goes out with the next cipher value added, as the client expects, and
				// only the sized packets carry a u16 length.
				out.writeByte(packet[0] + encoder.nextValue((byte) 64));
				if (packet[1] == 1) {
					out.writeShort(packet[3] - packet[2]);
				}
				out.write(body.data, packet[2], packet[3] - packet[2]);
			}
			out.flush();
			// Stops as soon as two chat lines are there, or after 500 ticks.
			for (int tick = 0; tick < 500 && Flags.messages[1] == null; tick++) {
				GamePackets.tick();
				Thread.sleep(2);
			}
			peer.close();
		}
		// Bob's second status updates his entry, so there are two friends and not three.
		assertEquals(2, CachedFile.friendCount);
		assertEquals(1, SessionState.lastIndex);
		// Only Bob's login notice and his message reached the chat box; the statuses sent at login
		// added no line.
		assertNull(Flags.messages[2]);
		assertEquals("Hi you", string(Flags.messages[0]));
		assertEquals(3, Huffman.levelFlags[0]);
		assertEquals("Bob", string(InterfaceScreen.optionTexts[0]));
		assertEquals("Bob" + string(PlayerSlot.loggedInLabel), string(Flags.messages[1]));
		assertEquals(5, Huffman.levelFlags[1]);
		// The friends tab's rows: Bob's name and his world (the current one), Eve's; the ignore row.
		assertEquals("Bob", string(row(1)));
		// The rows for Bob's and Eve's worlds both read the current world label and 1.
		assertEquals(string(LabelTexts.currentWorldLabel) + "1", string(row(101)));
		assertEquals(string(LabelTexts.currentWorldLabel) + "1", string(row(102)));
		assertEquals("Cat", string(row(401)));
	}

	private static Sprite2 row(int contentType) {
		InterfaceComponent component = new InterfaceComponent();
		component.contentType = contentType;
		InterfaceScreen.updateWidgetText((byte) 0, component);
		return component.text;
	}

	@Test
	void theItemSearchListsTheItemsWhoseNamesHoldTheText() {
		String[] names = {"Cup", "Bowl", "Stone", "Stick", "Cloth", "Stone"};
		LocDefinition.cache = new ResourceRequest(null, null, Protocol.CONFIG_INDEX, false, false, false);
		LocDefinition.cache.pendingCounts = new int[11];
		// The search goes through this many item ids, one for each name.
		LocDefinition.cache.pendingCounts[10] = names.length;
		for (int id = 0; id < names.length; id++) {
			ItemDefinition item = new ItemDefinition();
			item.text = text(names[id]);
			// The last is the note of a stone, which the search leaves out.
			item.coverId = id == 5 ? 2 : -1;
			PacketBuffer.definitionCache.releaseEntry(item, id, 0);
		}
		// Matching ignores case: "sT" finds Stone and Stick, and the noted stone is left out.
		client.updateSearch(text("sT"), 0);
		assertEquals(2, SearchState.loadCount);
		assertEquals("Stone", string(SearchList.entries[0]));
		assertEquals("Stick", string(SearchList.entries[1]));
		client.updateSearch(text("x"), 0);
		assertEquals(0, SearchState.loadCount);
	}
}
