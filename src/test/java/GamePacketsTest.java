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
 * The game connection in state 30, stepped once a tick by GamePackets.tick: packets the test
 * sends ISAAC-coded with a size short are read and dispatched, the player update among them
 * (SceneCollisionMap.releaseSceneModels and the readers it calls); a connection that fails is
 * lost (state 40).
 */
class GamePacketsTest {

	private static final int[] SEEDS = {11, 22, 33, 44};

	private ServerSocket server;
	private Socket peer;
	private DataOutputStream out;
	private IsaacRandom encoder;

	@BeforeEach
	void inGame() throws IOException {
		server = new ServerSocket(0);
		TextureProvider.loader = new HostLink(null, 0);
		Font2.connection = new Session(new Socket("localhost", server.getLocalPort()), TextureProvider.loader);
		peer = server.accept();
		out = new DataOutputStream(peer.getOutputStream());
		// Packets from the server use the login seeds plus 50 (as in NodeTest). The client's input
		// cipher and the test's encoder start from the same words.
		int[] incoming = SEEDS.clone();
		for (int i = 0; i < 4; i++) {
			incoming[i] += 50;
		}
		Node.buffer.writeKeys(27, incoming.clone());
		MusicDevice.outBuffer.writeKeys(27, SEEDS.clone());
		encoder = new IsaacRandom(incoming);
		BzipTables.init(-22);
		SceneTile.mode = -1;
		Display.ready = false;
		Projectile.imagesLoaded = true;
		// State 30 is in game; close() sets it back to 0 for the next test.
		GameLoader.initCount = 30;
		byte[] lengths = new byte[256];
		// Every byte gets an 8-bit code length.
		Arrays.fill(lengths, (byte) 8);
		UiAssets.fontBold = new Huffman(lengths);
	}

	@AfterEach
	void close() throws IOException {
		GameLoader.initCount = 0;
		Font2.connection.close(-32130);
		server.close();
	}

	/** Sends an update once the last was handled, and lets one tick read it; the cycle then moves on. */
	private void send(Bits body) throws Exception {
		send(Protocol.PLAYER_UPDATE, body);
	}

	/** Sends a packet (with its size when Protocol.SIZES says so) and lets one tick read it. */
	private void send(int opcode, Bits body) throws Exception {
		// Only the low 8 bits of opcode plus the next ISAAC value go out.
		out.writeByte(opcode + encoder.nextValue((byte) 64));
		// A size of -1 or -2 means a 1- or 2-byte length comes first; any other size gives 0 here.
		int sizeBytes = -Math.min(0, Protocol.SIZES[opcode]);
		if (sizeBytes == 2) {
			out.writeShort(body.length());
		} else if (sizeBytes == 1) {
			out.writeByte(body.length());
		}
		out.write(body.bytes, 0, body.length());
		out.flush();
		// The wait lasts until the whole packet is readable, so that the one tick that follows
		// handles it completely.
		while (Font2.connection.available((byte) -123) < 1 + sizeBytes + body.length()) {
			Thread.sleep(1);
		}
		GamePackets.tick();
		// Advances the cycle count as the game loop would between ticks.
		MouseRecorder.worldOffset++;
	}

	/** Places the local player on scene tile (50, 60) with no other players. */
	private void placeLocalPlayer() throws Exception {
		// Type 3 with x 50 and y 60 in 7 bits each, then 8 bits of 0 known players.
		send(new Bits().bits(1, 1).bits(2, 3).bits(7, 50).bits(2, 0).bits(1, 0).bits(1, 1).bits(7, 60).bits(8, 0).end());
	}

	@Test
	void npcUpdatesAddMoveHitAndRemoveAnNpc() throws Exception {
		placeLocalPlayer();
		NpcDefinition definition = new NpcDefinition();
		SpriteCanvas.spriteCache.releaseEntry(definition, 3, 0);
		// NPC 7 (id 3) comes into view 2 tiles up and 3 to the left with an update block: overhead
		// text and a hit (masks 0x10 and 0x200, so the second flag byte is used).
		Bits added = new Bits().bits(8, 0).bits(14, 7).bits(14, 3).bits(1, 1).bits(1, 1).bits(5, 2).bits(5, -3 & 31);
		// Index 16383 ends the list. Each hit byte is offset by 128: 4 + 128 gives damage 4, 1 +
		// 128 gives type 1, 128 - 6 gives health 6, then a max of 10.
		added.bits(14, 16383).end().bytes(0x10 | 0x04, 0x02).bytes('h', 'i', 10).bytes(4 + 128, 1 + 128, 128 - 6, 10);
		send(Protocol.NPC_UPDATE, added);
		NpcEntity npc = Sprite2.entryTable[7];
		assertSame(definition, npc.definitionSource);
		assertEquals(1, NpcDefinition.defaultIdx);
		assertEquals(47, npc.pathX[0]);
		assertEquals(62, npc.pathY[0]);
		// A tile is 128 fine units, and the NPC stands at its middle: 47 * 128 + 64.
		assertEquals(47 * 128 + 64, npc.fineX);
		assertArrayEquals(new byte[] {'h', 'i'}, npc.overheadText.bytes);
		assertEquals(4, npc.hitDamages[0]);
		assertEquals(1, npc.hitTypes[0]);
		assertEquals(6, npc.currentHealth);
		assertEquals(10, npc.maxHealth);

		// It walks east (direction 4), then it is removed.
		send(Protocol.NPC_UPDATE, new Bits().bits(8, 1).bits(1, 1).bits(2, 1).bits(3, 4).bits(1, 0).bits(14, 16383).end());
		assertEquals(48, npc.pathX[0]);
		assertEquals(1, npc.pathLength);
		// Type 3 removes the known NPC.
		send(Protocol.NPC_UPDATE, new Bits().bits(8, 1).bits(1, 1).bits(2, 3).bits(14, 16383).end());
		assertNull(Sprite2.entryTable[7]);
		assertEquals(0, NpcDefinition.defaultIdx);
	}

	@Test
	void groundItemsAppearOnTheirTileAndGo() throws Exception {
		InterfaceController.scene = new Scene(4, 104, 104, NpcEntity.lightingGrid);
		PacketBuffer.definitionCache.releaseEntry(new ItemDefinition(), 2, 0);
		// Chunk base (48, 56); item 2, 5 of them, on its tile (3, 1): scene tile (51, 57).
		send(Protocol.CHUNK_BASE, new Bits().bytes(48, 56));
		// The tile byte packs local x in the high nibble and y in the low one: (3, 1) plus base
		// (48, 56) gives (51, 57). Then the item id and the amount follow as shorts.
		send(Protocol.GROUND_ITEM_ADD, new Bits().bytes(3 << 4 | 1, 0, 2, 0, 5));
		GroundItem item = (GroundItem) WorldScene.viewRadius[0][51][57].getFirst(0);
		assertEquals(2, item.objectId);
		assertEquals(5, item.amount);
		assertSame(item, InterfaceController.scene.tiles[0][51][57].settings.pointA);
		send(Protocol.GROUND_ITEM_REMOVE, new Bits().bytes(3 << 4 | 1, 0, 2));
		assertNull(WorldScene.viewRadius[0][51][57]);
		assertNull(InterfaceController.scene.tiles[0][51][57].settings);
	}

	@Test
	void playerUpdatesMoveTheLocalPlayerAndAddUpdateAndRemoveAnother() throws Exception {
		Bits placed = new Bits();
		// Local player placed at 50, 60 (reset), no update; no known players; player 5 comes into
		// view 2 tiles up and 3 to the left with its appearance.
		placed.bits(1, 1).bits(2, 3).bits(7, 50).bits(2, 0).bits(1, 0).bits(1, 1).bits(7, 60);
		placed.bits(8, 0);
		placed.bits(11, 5).bits(1, 1).bits(1, 1).bits(5, 2).bits(5, -3 & 31).bits(11, 2047).end();
		// 45 bytes. Bytes 20 to 33 are set to -1, and the name's 8 bytes start at 3 + 12 + 5 + 14
		// = 34.
		byte[] look = new byte[3 + 12 + 5 + 14 + 8 + 3];
		Arrays.fill(look, 3 + 12 + 5, 3 + 12 + 5 + 14, (byte) -1);
		long name = Assets.fromText("other", true).encodeBase37(37);
		for (int i = 0; i < 8; i++) {
			look[34 + i] = (byte) (name >> 56 - 8 * i);
		}
		// Mask 0x40 carries the appearance block, after its length byte.
		placed.bytes(0x40, look.length).bytes(look);
		send(placed);
		assertEquals(50, ComponentContext.localPlayer.pathX[0]);
		assertEquals(60, ComponentContext.localPlayer.pathY[0]);
		PlayerEntity other = EntityList.entries[5];
		assertEquals(47, other.pathX[0]);
		assertEquals(62, other.pathY[0]);
		assertEquals(name, other.spriteRef.encodeBase37(37));
		assertEquals(1, ClipMixer.initCount);

		// The local player steps east (direction 4); player 5 gets an update block with overhead text,
		// public chat and a hit (masks 0x10, 0x01 and 0x200, so the second flag byte is used).
		Bits chat = new Bits();
		// The local player walks (type 1) east, from x 50 to 51.
		chat.bits(1, 1).bits(2, 1).bits(3, 4).bits(1, 0);
		// Player 5 stays with type 0 and only its update block.
		chat.bits(8, 1).bits(1, 1).bits(2, 0).bits(11, 2047).end();
		// Overhead text ends at byte 10. The public chat comes after it and replaces it, so the
		// overhead text reads "Hello", capitalised.
		chat.bytes(0x10 | 0x04 | 0x01, 0x02).bytes('h', 'i', 10);
		ByteBuffer text = new ByteBuffer(new byte[100]);
		Projectile.writeEncoded(text, (byte) 0, Assets.fromText("hello", true));
		chat.bytes(0, 0, 0, text.position).bytes(Arrays.copyOf(text.data, text.position));
		// Damage 7, type 1, health 128 - 20 = 20, max 30.
		chat.bytes(7 + 128, 1 + 128, 128 - 20, 30);
		send(chat);
		assertEquals(51, ComponentContext.localPlayer.pathX[0]);
		assertEquals(60, ComponentContext.localPlayer.pathY[0]);
		byte[] hello = Assets.fromText("Hello", true).bytes;
		assertArrayEquals(hello, Arrays.copyOf(other.overheadText.bytes, other.overheadText.length));
		assertArrayEquals(hello, Arrays.copyOf(Flags.messages[0].bytes, Flags.messages[0].length));
		assertEquals(7, other.hitDamages[0]);
		assertEquals(1, other.hitTypes[0]);
		assertEquals(20, other.currentHealth);
		assertEquals(30, other.maxHealth);

		// Player 5 is removed.
		Bits removed = new Bits();
		// The local player stays put; its one known player (type 3) is removed.
		removed.bits(1, 0).bits(8, 1).bits(1, 1).bits(2, 3).end();
		send(removed);
		assertNull(EntityList.entries[5]);
		assertEquals(0, ClipMixer.initCount);
		assertEquals(30, GameLoader.initCount);
	}

	@Test
	void aNewSessionForgetsThePlayersOfTheLast() throws Exception {
		// Player 5 comes into view beside the local player; then a new session starts, as at a
		// login, and its first update lists no players.
		send(new Bits().bits(1, 0).bits(8, 0).bits(11, 5).bits(1, 0).bits(1, 1).bits(5, 0).bits(5, 1).end());
		assertEquals(1, ClipMixer.initCount);
		// The new session takes effect only with the next update, which resets the player count to
		// 0.
		BzipTables.init(-22);
		placeLocalPlayer();
		assertEquals(0, ClipMixer.initCount);
		assertEquals(30, GameLoader.initCount);
	}

	@Test
	void aClosedConnectionIsLost() throws Exception {
		// Even when the last session's logout button left its countdown running.
		Font2.pendingCount = 250;
		BzipTables.init(-22);
		peer.close();
		// The closed socket is noticed within some ticks; 2000 is the bound.
		for (int tick = 0; tick < 2000 && GameLoader.initCount == 30; tick++) {
			GamePackets.tick();
			Thread.sleep(1);
		}
		assertEquals(40, GameLoader.initCount);
		// The lost connection is kept for the reconnect (see NodeTest).
		assertSame(Font2.connection, Display.stream);
	}

	/** A packet body: bit fields most significant bit first, then whole bytes. */
	private static final class Bits {

		/**
		 * Bodies longer than 200 bytes do not fit.
		 */
		final byte[] bytes = new byte[200];
		private int bitPosition;

		Bits bits(int count, int value) {
			for (int bit = count - 1; bit >= 0; bit--, bitPosition++) {
				if ((value >> bit & 1) != 0) {
					bytes[bitPosition >> 3] |= (byte) (0x80 >> (bitPosition & 7));
				}
			}
			return this;
		}

		Bits end() {
			// Rounds up to a byte boundary (13 bits become 16). It must come before bytes(), and
			// at the end of a bit-only body, or length() drops the partial byte.
			bitPosition = (bitPosition + 7) & ~7;
			return this;
		}

		Bits bytes(int... values) {
			for (int value : values) {
				// The mask keeps negative values to their low 8 bits.
				bits(8, value & 0xff);
			}
			return this;
		}

		Bits bytes(byte[] values) {
			for (byte value : values) {
				bits(8, value & 0xff);
			}
			return this;
		}

		int length() {
			return bitPosition >> 3;
		}
	}
}
