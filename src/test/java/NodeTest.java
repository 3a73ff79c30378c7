import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The login exchange of Node.processLogin, stepped as the game loop steps it in state 20, against
 * a server socket the test opens: [14][name bits] / [0][server key]; the login block with the
 * RSA block inside (the test's key leaves it plain: exponent 1); the reply, and after reply 2 the
 * player's rights and index and the first packet, the map region.
 */
class NodeTest {

	private ServerSocket server;
	private final ExecutorService serverThread = Executors.newSingleThreadExecutor();

	@BeforeEach
	void loggingIn() throws IOException {
		server = new ServerSocket(0);
		TextureProvider.loader = new HostLink(null, 0);
		// All three ports point at the test's server.
		EntityList.modeIndex = MouseRecorder.mode = SceneState.sceneMark = server.getLocalPort();
		Frame.keyHolder = BigInteger.ONE;
		// Exponent 1 with modulus 2^1024 leaves any block shorter than 128 bytes unchanged.
		ExceptionWrapper.rsaModulus = BigInteger.ONE.shiftLeft(1024);
		// One index with no reference table stands for the twelve; its CRC is 0.
		ResourceRequest index = new ResourceRequest(null, null, 5, false, false, false);
		GameLoader.activeScene = index;
		LabelHolder.primary = index;
		LabelHolder.secondary = index;
		SceneLoader.worldSource = index;
		InterfaceComponent.sharedTable = index;
		DiskWorker.spareBuffer = index;
		SceneTile.loginState = index;
		ComponentContext.labelSource = index;
		ConnectionState.current = index;
		ByteBuffer.stringSource = index;
		DiskWorker.activeBuffer = index;
		InterfaceController.activePanel = index;
		ChatSettings.username = Assets.fromText("Tester", true);
		ChatSettings.password = Assets.fromText("secret", true);
		// The title screen and the game screen images are made; the loading box draws blank.
		CachedFile.closed = true;
		Projectile.imagesLoaded = true;
		Assets.resourceHandle = ComponentContext.createSurface(334, null, 3, 512);
		DataBlock.graphics = new BufferedImage(765, 503, BufferedImage.TYPE_INT_RGB).getGraphics();
		byte[][] glyphs = new byte[256][0];
		Fonts.main = new FontRenderer(new int[256], new int[256], new int[256], new int[256], glyphs);
		// State 20 is logging in.
		GameLoader.initCount = 20;
		ChatSettings.loginStage = 0;
	}

	@AfterEach
	void close() throws IOException {
		GameLoader.initCount = 0;
		server.close();
		serverThread.shutdownNow();
	}

	/** Runs the server side while the login is stepped once a tick, until it leaves its state (20 or 40). */
	private <T> T login(Callable<T> serverSide) throws Exception {
		Future<T> result = serverThread.submit(serverSide);
		int state = GameLoader.initCount;
		for (int tick = 0; tick < 500 && GameLoader.initCount == state; tick++) {
			Node.processLogin(16666);
			Thread.sleep(5);
		}
		return result.get();
	}

	/** Reads the client's part up to the login block; returns the session seeds of its RSA block. */
	private static int[] readLogin(DataInputStream in, DataOutputStream out, int type) throws IOException {
		// 14 opens the exchange; the name-bits byte that follows is not checked.
		assertEquals(14, in.readUnsignedByte());
		in.readUnsignedByte();
		out.writeByte(0);
		out.writeLong(0x1234567890abcdefL);
		// 16 for a new login, 18 for a reconnect.
		assertEquals(type, in.readUnsignedByte());
		byte[] block = new byte[in.readUnsignedByte()];
		in.readFully(block);
		DataInputStream outer = new DataInputStream(new java.io.ByteArrayInputStream(block));
		assertEquals(412, outer.readInt());
		// Skips one byte and the twelve CRCs.
		outer.skipBytes(1 + 12 * 4);
		// The RSA block starts after its own length byte, at 1 + 4 + 1 + 48 = 54.
		DataInputStream plain = new DataInputStream(new java.io.ByteArrayInputStream(block, 1 + 4 + 1 + 48, 200));
		assertEquals(10, plain.readUnsignedByte());
		int[] seeds = {plain.readInt(), plain.readInt(), plain.readInt(), plain.readInt()};
		// The last two seeds are the server key sent above.
		assertEquals(0x1234567890abcdefL, (long) seeds[2] << 32 | seeds[3] & 0xffffffffL);
		plain.readInt();
		assertEquals(Assets.fromText("tester", true).encodeBase37(37), plain.readLong());
		byte[] password = new byte[7];
		plain.readFully(password);
		// The password ends with byte 10.
		assertEquals("secret\n", new String(password, "ISO-8859-1"));
		return seeds;
	}

	@Test
	void replyTwoEntersTheWorldAtTheRegionsTile() throws Exception {
		Socket client = login(() -> {
			Socket socket = server.accept();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			int[] seeds = readLogin(in, out, 16);
			for (int i = 0; i < 4; i++) {
				// Replies use the seeds plus 50, as in GamePacketsTest.
				seeds[i] += 50;
			}
			// Reply 2, rights 2; the 7 goes to IsaacRandom.sentinel.
			out.write(new byte[] {2, 2, 0, 0, 7, 1});
			out.writeByte(Protocol.REGION + new IsaacRandom(seeds).nextValue((byte) 64));
			// Chunk 400, 400 lists 4 regions: [chunk x][4 keys each][plane][chunk y][local x][local y].
			out.writeShort(2 + 4 * 16 + 1 + 6);
			out.writeShort(400);
			out.write(new byte[4 * 16]);
			out.writeByte(0);
			out.writeShort(400);
			out.writeShort(50);
			out.writeShort(60);
			return socket;
		});
		// State 25 follows the region packet.
		assertEquals(25, GameLoader.initCount);
		assertEquals(2, ConnectionState.playerRights);
		assertEquals(7, IsaacRandom.sentinel);
		assertEquals(Flags.regionIds.length, 4);
		assertEquals(50, ComponentContext.localPlayer.pathX[0]);
		assertEquals(60, ComponentContext.localPlayer.pathY[0]);
		assertEquals(-1, SceneTile.mode);
		assertNotNull(Font2.connection);
		client.close();
	}

	@Test
	void aRefusalShowsItsMessageAndClosesTheConnection() throws Exception {
		int end = login(() -> {
			Socket socket = server.accept();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			readLogin(in, new DataOutputStream(socket.getOutputStream()), 16);
			socket.getOutputStream().write(3);
			// -1 shows that the client closed its side after reply 3.
			return in.read();
		});
		assertEquals(-1, end);
		assertEquals(10, GameLoader.initCount);
		assertNull(Font2.connection);
		Sprite2 invalid = Assets.fromText("Invalid username or password)3", true);
		assertArrayEquals(invalid.bytes, java.util.Arrays.copyOf(ChatSettings.messageLine2.bytes, ChatSettings.messageLine2.length));
	}

	@Test
	void aReconnectAcceptedWithFifteenResumesTheGame() throws Exception {
		Session lost = Font2.connection;
		Display.stream = lost;
		// State 40 is a lost connection; the login then sends type 18.
		GameLoader.initCount = 40;
		SceneTile.mode = 3;
		Socket client = login(() -> {
			Socket socket = server.accept();
			readLogin(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()), 18);
			socket.getOutputStream().write(15);
			return socket;
		});
		// Reply 15 goes straight back to state 30 on a new connection.
		assertEquals(30, GameLoader.initCount);
		assertEquals(-1, SceneTile.mode);
		assertNotNull(Font2.connection);
		assertNotSame(lost, Font2.connection);
		client.close();
	}
}
