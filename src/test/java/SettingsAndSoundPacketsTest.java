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
 * The server's settings, music and sound effects as the client handles them in game
 * (GamePackets): a varp packet applied by Sprite2.handleNumericKey to the brightness and both
 * volumes, the song packet played through the music device (MidiPlayer) to the MIDI receiver,
 * and the sound-effect packet mixed into the sound output's samples. The cache is the stand-in's
 * placeholder cache; the MIDI receiver is RecordingMidiDevice.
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
		ActorDefinition.cache = archive(Protocol.CONFIG_INDEX);
		GameScreen.loginState = archive(6);
		AudioState.soundArchive = archive(Protocol.SOUND_INDEX);
		server = new ServerSocket(0);
		SoundPlayer.loader = new SourceFactory(null, 0);
		Font2.connection = new Session(new Socket("localhost", server.getLocalPort()), SoundPlayer.loader);
		peer = server.accept();
		out = new DataOutputStream(peer.getOutputStream());
		int[] incoming = SEEDS.clone();
		for (int i = 0; i < 4; i++) {
			incoming[i] += 50;
		}
		Node.buffer.writeKeys(27, incoming.clone());
		GameShell.outBuffer.writeKeys(27, SEEDS.clone());
		encoder = new IsaacRandom(incoming);
		GameScreen.mode = -1;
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

	/** Sends a packet of a fixed size and lets one tick read it. */
	private void send(int opcode, int... body) throws Exception {
		out.writeByte(opcode + encoder.nextValue((byte) 64));
		for (int value : body) {
			out.writeByte(value);
		}
		out.flush();
		while (Font2.connection.available((byte) -123) < 1 + body.length) {
			Thread.sleep(1);
		}
		GamePackets.tick();
	}

	private void setVarp(int id, int value) throws Exception {
		send(Protocol.VARP_SMALL, id >> 8, id, value);
		assertEquals(value, Messages.indexBuffer[id]);
	}

	@Test
	void varpsSetTheBrightnessAndBothVolumes() throws Exception {
		Rasterizer.setTextureSource(new SoundPlayer(archive(Protocol.TEXTURE_INDEX), archive(8), 20, 0.8D, 128));
		setVarp(Protocol.VARP_BRIGHTNESS, 1);
		int dark = Arrays.stream(Rasterizer.palette).map(colour -> colour & 0xff).sum();
		setVarp(Protocol.VARP_BRIGHTNESS, 4);
		int bright = Arrays.stream(Rasterizer.palette).map(colour -> colour & 0xff).sum();
		assertTrue(bright > dark * 11 / 10, dark + " then " + bright);

		setVarp(Protocol.VARP_MUSIC_VOLUME, 3);
		assertEquals(64, ActorDefinition.alphaMask);
		setVarp(Protocol.VARP_SOUND_VOLUME, 2);
		assertEquals(64, VisibilityMap.maxSlot);
		setVarp(Protocol.VARP_MUSIC_VOLUME, 0);
		setVarp(Protocol.VARP_SOUND_VOLUME, 0);
		assertEquals(255, ActorDefinition.alphaMask);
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
		return RecordingMidiDevice.MESSAGES.stream().filter(message -> (message[0] & 0xf0) == 0x90 && message[2] != 0)
				.mapToInt(message -> message[1]).toArray();
	}

	@Test
	void aSoundEffectPacketIsMixedIntoTheOutput() throws Exception {
		// The mixer and the rate of the output it is mixed for (client.load, SoundPlayer2).
		InterfaceWidget.audioBuffer = new AudioStreamBuffer();
		VisibilityMap.decodeCount = 22050;
		AudioQueue.count = 0;
		// Effect 0 played once, after 2 ticks.
		send(Protocol.SOUND_EFFECT, 0, 0, 1, 0, 2);
		assertEquals(1, AudioQueue.count);
		int[] samples = new int[256];
		for (int tick = 0; tick < 3; tick++) {
			SceneRenderer.processLoadQueue(-37);
			Flags.fillBuffer(samples, 256);
			assertTrue(tick < 2 == Arrays.stream(samples).allMatch(sample -> sample == 0), "tick " + tick);
		}
	}
}
