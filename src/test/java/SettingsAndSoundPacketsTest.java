import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The server's settings, music, sound effects, skills, messages and interfaces as the client
 * handles them in game (GamePackets): a varp packet applied by Sprite2.handleNumericKey to the
 * brightness and both volumes, the song packet played through the music device (MidiPlayer) to
 * the MIDI receiver, the sound-effect packet mixed into the sound output's samples, a skill and
 * the run energy read by the interfaces' value scripts, game messages and requests in the chat
 * lines, and interfaces opened, filled and closed. The cache is the stand-in's placeholder
 * cache; the MIDI receiver is RecordingMidiDevice.
 */
class SettingsAndSoundPacketsTest {

	private static final int[] SEEDS = {5, 6, 7, 8};
	private static PlaceholderCache cache;

	private ServerSocket server;
	private Socket peer;
	private DataOutputStream out;
	private IsaacRandom encoder;

	/** An index of the placeholder cache, its reference table and groups delivered as the update connection delivers them. */
	private static ResourceRequest archive(int index) {
		ResourceRequest archive = new ResourceRequest(null, null, index, false, false, false);
		archive.storeBlock(-1, index, cache.get(PlaceholderCache.TABLE_ARCHIVE, index), false, true);
		for (int group = 0; group < archive.pendingCounts.length; group++) {
			byte[] container = cache.get(index, group);
			if (container != null) {
				// Two extra bytes stand where a delivered group carries its version trailer.
				archive.storeBlock(-1, group, Arrays.copyOf(container, container.length + 2), true, false);
			}
		}
		return archive;
	}

	@BeforeEach
	void inGame() throws IOException {
		if (cache == null) {
			cache = new PlaceholderCache();
		}
		LocDefinition.cache = archive(Protocol.CONFIG_INDEX);
		SceneTile.loginState = archive(6);
		AudioState.soundArchive = archive(Protocol.SOUND_INDEX);
		server = new ServerSocket(0);
		TextureProvider.loader = new HostLink(null, 0);
		Font2.connection = new Session(new Socket("localhost", server.getLocalPort()), TextureProvider.loader);
		peer = server.accept();
		out = new DataOutputStream(peer.getOutputStream());
		// The server-to-client stream is keyed with SEEDS + 50 (5 becomes 55, and so on) and the
		// client's outgoing stream with SEEDS. The encoder here and Node.buffer share the incoming
		// keys, and each gets its own copy of them.
		int[] incoming = SEEDS.clone();
		for (int i = 0; i < 4; i++) {
			incoming[i] += 50;
		}
		Node.buffer.writeKeys(27, incoming.clone());
		MusicDevice.outBuffer.writeKeys(27, SEEDS.clone());
		encoder = new IsaacRandom(incoming);
		SceneTile.mode = -1;
		Display.ready = false;
		GameLoader.initCount = 30;
	}

	@AfterEach
	void close() throws IOException {
		GameLoader.initCount = 0;
		if (Session.table != null) {
			Session.table.release((byte) 0);
			Session.table = null;
		}
		Font2.connection.close(-32130);
		server.close();
	}

	/** Sends a packet (with its size byte where Protocol.SIZES says so) and lets one tick read it. */
	private void send(int opcode, int... body) throws Exception {
		// The opcode goes out offset by the next ISAAC value, as the client's incoming buffer
		// expects.
		out.writeByte(opcode + encoder.nextValue((byte) 64));
		// -1 marks a 1-byte size and -2 a 2-byte size; any other value is a fixed size with no
		// size field.
		if (Protocol.SIZES[opcode] == -1) {
			out.writeByte(body.length);
		} else if (Protocol.SIZES[opcode] == -2) {
			out.writeShort(body.length);
		}
		for (int value : body) {
			out.writeByte(value);
		}
		out.flush();
		// The wait lasts until the whole packet is readable: 1 opcode byte plus 1 or 2 size bytes
		// (0 when the size is fixed) plus the body. Only then can a single tick handle all of it.
		while (Font2.connection.available((byte) -123) < 1 + Math.max(0, -Protocol.SIZES[opcode]) + body.length) {
			Thread.sleep(1);
		}
		GamePackets.tick();
	}

	private void setVarp(int id, int value) throws Exception {
		// The id goes as two bytes, high first, and the value as one byte, so values above 255 do
		// not fit.
		send(Protocol.VARP_SMALL, id >> 8, id, value);
		assertEquals(value, Messages.indexBuffer[id]);
	}

	@Test
	void varpsSetTheBrightnessAndBothVolumes() throws Exception {
		Rasterizer.setTextureSource(new TextureProvider(archive(Protocol.TEXTURE_INDEX), archive(8), 20, 0.8D, 128));
		setVarp(Protocol.VARP_BRIGHTNESS, 1);
		// The sum of every palette colour's low (blue) byte; it should rise by more than 10% from
		// brightness 1 to 4.
		int dark = Arrays.stream(Rasterizer.palette).map(colour -> colour & 0xff).sum();
		setVarp(Protocol.VARP_BRIGHTNESS, 4);
		int bright = Arrays.stream(Rasterizer.palette).map(colour -> colour & 0xff).sum();
		assertTrue(bright > dark * 11 / 10, dark + " then " + bright);

		setVarp(Protocol.VARP_MUSIC_VOLUME, 3);
		assertEquals(64, LocDefinition.alphaMask);
		setVarp(Protocol.VARP_SOUND_VOLUME, 2);
		assertEquals(64, VisibilityMap.maxSlot);
		setVarp(Protocol.VARP_MUSIC_VOLUME, 0);
		setVarp(Protocol.VARP_SOUND_VOLUME, 0);
		assertEquals(255, LocDefinition.alphaMask);
		assertEquals(127, VisibilityMap.maxSlot);
	}

	@Test
	void theSongPacketPlaysTheTrackOnTheMidiDevice() throws Exception {
		RecordingMidiDevice.MESSAGES.clear();
		Session.table = new MidiPlayer();
		// "scape calm" (group 1) starts with note 57.
		send(Protocol.SONG, 0, 1);
		assertEquals(1, Entity.currentTarget);
		for (int tick = 0; tick < 100 && noteOns().length == 0; tick++) {
			SessionHandler.processPending(73);
			Thread.sleep(20);
		}
		assertArrayEquals(new int[] {57}, noteOns());
	}

	/** The keys of the note-on messages received, in order. */
	private static int[] noteOns() {
		// A note-on with velocity 0 counts as a note-off in MIDI, so only non-zero velocities are
		// kept.
		return RecordingMidiDevice.MESSAGES.stream().filter(message -> (message[0] & 0xf0) == 0x90 && message[2] != 0)
				.mapToInt(message -> message[1]).toArray();
	}

	@Test
	void aSoundEffectPacketIsMixedIntoTheOutput() throws Exception {
		// The mixer and the rate of the output it is mixed for (client.load, HostSoundOutput).
		SpotAnimation.audioBuffer = new AudioMixer();
		VisibilityMap.decodeCount = 22050;
		AudioQueue.count = 0;
		// Effect 0 played once, after 2 ticks.
		send(Protocol.SOUND_EFFECT, 0, 0, 1, 0, 2);
		assertEquals(1, AudioQueue.count);
		int[] samples = new int[256];
		for (int tick = 0; tick < 3; tick++) {
			SceneRenderer.processLoadQueue(-37);
			Flags.fillBuffer(samples, 256);
			// The effect was queued with a delay of 2 ticks, so ticks 0 and 1 must be silent and
			// tick 2 must not.
			assertTrue(tick < 2 == Arrays.stream(samples).allMatch(sample -> sample == 0), "tick " + tick);
		}
	}

	@Test
	void skillsAndRunEnergyReachTheValueScripts() throws Exception {
		// Skill 3 at level 7 with 1200 experience (base level 10); run energy 57.
		send(Protocol.SKILL, 3, 7, 0, 0, 1200 >> 8, 1200 & 0xff);
		send(Protocol.RUN_ENERGY, 57);
		InterfaceComponent text = new InterfaceComponent();
		text.valueScripts = new int[][] {{1, 3, 0}, {2, 3, 0}, {3, 3, 0}, {11, 0}, {6, 3, 0}};
		int[] values = new int[5];
		for (int script = 0; script < 5; script++) {
			values[script] = Entity.computeValue(text, script, (byte) 0);
		}
		assertArrayEquals(new int[] {7, 10, 1200, 57, 1358}, values);
	}

	@Test
	void messagesAndRequestsGoIntoTheChatLines() throws Exception {
		send(Protocol.GAME_MESSAGE, bytes("Welcome"));
		send(Protocol.TRADE_REQUEST, bytes("Bob"));
		send(Protocol.DUEL_REQUEST, bytes("Al"));
		assertArrayEquals(new int[] {8, 4, 0}, Arrays.copyOf(Huffman.levelFlags, 3));
		assertEquals("Al", text(InterfaceScreen.optionTexts[0]));
		assertSame(TileRenderer.tradeRequestText, Flags.messages[1]);
		assertEquals("Welcome", text(Flags.messages[2]));
	}

	@Test
	void interfacesOpenWithTheirContentsAndClose() throws Exception {
		Flags.interfaceArchive = archive(Protocol.INTERFACE_INDEX);
		int screen = Protocol.INTERFACE_SERVER;
		send(Protocol.OPEN_MAIN, 0, screen);
		send(Protocol.OPEN_CHAT, 0, Protocol.INTERFACE_CHAT_DIALOGUE);
		send(Protocol.OPEN_SIDE, 0, Protocol.TAB_INTERFACES[1]);
		assertEquals(screen, InterfaceScreen.clickState);
		assertEquals(Protocol.INTERFACE_CHAT_DIALOGUE, Huffman.chatInterface);
		assertEquals(Protocol.TAB_INTERFACES[1], ScreenRenderer.selectedIndex);
		// Child 1 is a text, 2 a model, 3 an item grid of 10 slots: items 4 (5 of them) and 0 (300).
		int[] text = bytes("Hi");
		// The component id goes as 4 bytes (0, screen, 0, child) to make screen << 16 | child.
		// This holds only while screen fits in one byte.
		send(Protocol.INTERFACE_TEXT, 0, screen, 0, 1, text[0], text[1], text[2]);
		send(Protocol.INTERFACE_MODEL, 0, screen, 0, 2, 0, 0);
		// Count 2, then per slot an id + 1 short and an amount byte, where 255 means an int
		// follows. Slot 0 is 5 → item 4 with 5; slot 1 is 1 → item 0 with 300. That is why itemIds
		// holds id + 1.
		send(Protocol.INTERFACE_ITEMS, 0, screen, 0, 3, 0, 2, 0, 5, 5, 0, 1, 255, 0, 0, 300 >> 8, 300 & 0xff);
		assertEquals("Hi", text(ItemDefinition.getComponent(screen << 16 | 1, (byte) 0).text));
		assertEquals(0, ItemDefinition.getComponent(screen << 16 | 2, (byte) 0).modelValue);
		InterfaceComponent grid = ItemDefinition.getComponent(screen << 16 | 3, (byte) 0);
		assertArrayEquals(new int[] {5, 1, 0}, Arrays.copyOf(grid.itemIds, 3));
		assertArrayEquals(new int[] {5, 300, 0}, Arrays.copyOf(grid.slotAmounts, 3));

		send(Protocol.CLOSE_INTERFACES);
		assertEquals(-1, Huffman.chatInterface);
		assertEquals(-1, ScreenRenderer.selectedIndex);
	}

	/** A text's bytes and the 10 that ends it. */
	private static int[] bytes(String text) {
		int[] bytes = new int[text.length() + 1];
		for (int i = 0; i < text.length(); i++) {
			// writeByte keeps only the low 8 bits, so the texts must be single-byte characters.
			bytes[i] = text.charAt(i);
		}
		bytes[text.length()] = 10;
		return bytes;
	}

	private static String text(Sprite2 text) {
		return new String(text.bytes, 0, text.length, java.nio.charset.StandardCharsets.ISO_8859_1);
	}
}
