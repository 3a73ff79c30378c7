/*
 * Checks the client's argument parsing, then drives its update connection against a loopback
 * server thread that answers four-byte requests from a map keyed by archive << 16 | group. The
 * test resets the client's static caches and counters and points the client at the server through
 * the client.updatePort property. It then creates index 11 and calls client.processUpdates through
 * pump until a condition holds. The server thread records every request in a list that both
 * threads lock.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

/**
 * The start of the client: its five arguments, and the update connection (client.processUpdates)
 * with its queues and reader against a server socket the test opens, speaking Protocol's bytes.
 */
class ClientTest {

	@Test
	void argumentsAreCheckedAndRead() {
		// A well-formed call succeeds; the later calls show that a missing fifth argument, a
		// non-numeric world or "beta" in the third place each fail, and that the highmem form
		// clears BaseWidget.hidden.
		assertTrue(client.setArguments(new String[] {"7", "local", "wip", "lowmem", "members"}));
		assertEquals(7, Sprite2.currentWorld);
		assertEquals(2, client.buildType);
		assertTrue(BaseWidget.hidden);
		assertTrue(Node.isConnected);
		assertFalse(client.setArguments(new String[] {"7", "local", "wip", "lowmem"}));
		assertFalse(client.setArguments(new String[] {"x", "live", "live", "highmem", "free"}));
		assertFalse(client.setArguments(new String[] {"1", "live", "beta", "highmem", "free"}));
		assertTrue(client.setArguments(new String[] {"1", "live", "live", "highmem", "free"}));
		assertFalse(BaseWidget.hidden);
	}

	/**
	 * After the handshake and the logged-out message (state 0), the master table asks the index for its
	 * reference table; then an urgent group request goes out before a prefetch queued earlier,
	 * and both groups reach the index.
	 */
	@Test
	void requestsAndResponsesGoThroughTheQueues() throws Exception {
		byte[] zero = container("zero".getBytes(StandardCharsets.ISO_8859_1));
		byte[] one = container("one".getBytes(StandardCharsets.ISO_8859_1));
		ByteBuffer table = ByteBuffer.allocate(32);
		table.put((byte) 5).put((byte) 0).putShort((short) 2).putShort((short) 0).putShort((short) 1);
		// The reference table carries the CRC of each group container, so the groups served below
		// must match it.
		table.putInt(crc(zero)).putInt(crc(one)).putInt(3).putInt(7);
		table.putShort((short) 1).putShort((short) 1).putShort((short) 0).putShort((short) 0);
		byte[] reference = container(table.array());
		ByteBuffer master = ByteBuffer.allocate(48);
		// Offset 44 is the twelfth four-byte slot, 11 * 4, and it holds the CRC of the reference
		// table container for index 11.
		master.putInt(44, crc(reference));
		Map<Integer, byte[]> served = new HashMap<>();
		served.put(255 << 16 | 255, container(master.array()));
		served.put(255 << 16 | 11, reference);
		served.put(11 << 16, zero);
		served.put(11 << 16 | 1, one);
		List<String> requests = new ArrayList<>();

		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread thread = new Thread(() -> serve(server, served, requests));
			// Daemon, because the server thread stays blocked reading after the test ends.
			thread.setDaemon(true);
			thread.start();
			System.setProperty("client.updatePort", String.valueOf(server.getLocalPort()));
			TextureProvider.loader = new HostLink(null, 0);
			Entity.cacheFile = null;
			WidgetCache.widgetArray = new ResourceRequest[256];
			GameState.pool = new LinkedCache(4096);
			SpotAnimation.pendingNodes = new LinkedCache(4096);
			SceneLoader.intCache = new LinkedCache(4096);
			AnimationDefinition.modelCache = new LinkedCache(4096);
			Flags.pendingWriteQueue = new AssetQueue();
			// The second pump waits until these four counters sum to zero again, so they must
			// start at zero.
			FrameStats.tickCount = ItemDefinition.frameCounter = TileRenderer.tickCounter = EntityRegistry.registryCount = 0;
			GameLoader.initCount = 0;
			ResourceRequest index = InterfaceController.createIndex(false, 11, false, -9759, false);

			pump(() -> index.getStatus((byte) 88) == 100);
			Flags.notifyEntry((byte) 2, index, false, crc(one), 11, 1, -12381);
			// Group 0 is not loaded yet, so this call returns null and queues an urgent request,
			// which the expected log shows going out before the earlier prefetch of group 1.
			assertNull(index.getFile(0, 0, 127));
			pump(() -> FrameStats.tickCount + ItemDefinition.frameCounter + TileRenderer.tickCounter + EntityRegistry.registryCount == 0);

			assertArrayEquals("zero".getBytes(StandardCharsets.ISO_8859_1), index.getFile(0, 0, 127));
			assertArrayEquals("one".getBytes(StandardCharsets.ISO_8859_1), index.getFile(0, 1, 127));
			synchronized (requests) {
				// After the handshake, the recorded flags show the urgent request for 11/0 (flag
				// 1) sent ahead of the earlier prefetch for 11/1 (flag 0).
				assertEquals(List.of("handshake 9 412", "3 0/0", "1 255/255", "1 255/11", "1 11/0", "0 11/1"), requests);
			}
		}
	}

	/** Runs the client's update connection until done holds, for at most five seconds. */
	private static void pump(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			// Fails the test instead of looping forever when a condition never holds.
			assertTrue(System.currentTimeMillis() < end, "update connection stalled");
			client.processUpdates();
			Thread.sleep(2);
		}
	}

	/** One connection: the handshake, then each request answered with its container, if any. */
	private static void serve(ServerSocket server, Map<Integer, byte[]> served, List<String> requests) {
		try (Socket socket = server.accept()) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			int opcode = in.readUnsignedByte();
			synchronized (requests) {
				requests.add("handshake " + opcode + " " + in.readInt());
			}
			out.write(Protocol.UPDATE_OK);
			while (true) {
				int urgent = in.readUnsignedByte();
				int archive = in.readUnsignedByte();
				int group = in.readUnsignedShort();
				synchronized (requests) {
					requests.add(urgent + " " + archive + "/" + group);
				}
				// A key with no entry, such as 0/0, gets no reply.
				byte[] data = served.get(archive << 16 | group);
				if (data != null) {
					// Each reply is the archive as u8 and the group as a big-endian u16, followed
					// by the container.
					out.write(new byte[] {(byte) archive, (byte) (group >> 8), (byte) group});
					out.write(data);
				}
			}
		} catch (Exception closed) {
			// the test is over
		}
	}

	/** A plain (type 0) container. */
	private static byte[] container(byte[] raw) {
		return ByteBuffer.allocate(raw.length + 5).put((byte) 0).putInt(raw.length).put(raw).array();
	}

	private static int crc(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		// The int cast keeps the low 32 bits, the same value that putInt writes into the table.
		return (int) crc.getValue();
	}
}
