import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Stand-in for the game server (the login and the world), part of the stand-in program
 * (StandIn). It takes the client's login on the ports client.gamePort and client.gamePortAlt,
 * decrypts the login block with its own RSA key (the client is run with
 * -Dclient.rsaModulus=MODULUS), registers an unknown name with its password for this run, seeds
 * ISAAC from the block, places the player on Protocol's start tile and sends a player update
 * every 600 ms. The names in the setting stub.admins (comma separated) get rights 2. Nothing is
 * saved; the players move as stubs/Walking moves them.
 */
final class GameServer {

	/** The public half of the stand-in's login key; the exponent is 65537. */
	static final BigInteger MODULUS = new BigInteger("10453341101611741559448106731405218794926918235625197637873413146580140335163708006280470266123299019749267612222565809626608340678324959736364790477875093");
	private static final BigInteger PRIVATE_EXPONENT = new BigInteger("2456105298581997992022241962609568054895435409787976346594957845760628209271330832800132955472550693764517800057645230997012289882742976427022140329356353");

	// Login replies, as Node.processLogin and Cache.reportCode read them.
	private static final int OK = 2;
	private static final int INVALID_PASSWORD = 3;
	private static final int ALREADY_ONLINE = 5;
	private static final int GAME_UPDATED = 6;
	private static final int BAD_SESSION = 10;
	private static final int RECONNECTED = 15;

	/**
	 * Body size of each client packet by opcode (the client sends no sizes it knows): -1 a size
	 * byte comes first, -3 an opcode the stand-in does not know, -4 a text ended by byte 10 and
	 * then TEXT_TAILS bytes. From the startPacket calls.
	 */
	static final int[] CLIENT_SIZES = new int[256];
	static {
		java.util.Arrays.fill(CLIENT_SIZES, -3);
		int[][] sizes = {{Protocol.KEEP_ALIVE, 0}, {Protocol.WALK[0], -1}, {Protocol.WALK[1], -1}, {Protocol.WALK[2], -1},
				{Protocol.ADD_FRIEND, 8}, {Protocol.ADD_IGNORE, 8}, {Protocol.IDLE_LOGOUT, 0}, {12, 13}, {22, -1}, {30, 8},
				{40, -1}, {51, 8}, {91, 0}, {92, -1}, {122, 4}, {132, 3}, {145, 1}, {153, 4}, {168, 8}, {255, 0}};
		for (int[] entry : sizes) {
			CLIENT_SIZES[entry[0]] = entry[1];
		}
	}

	/** The bytes after the text of each packet of size -4. */
	static final Map<Integer, Integer> TEXT_TAILS = new HashMap<>();

	/** Worn slot of each body part (hair, jaw, torso, arms, hands, legs, feet), as ArrayPool's. */
	private static final int[] BODY_SLOTS = {8, 11, 4, 6, 9, 7, 10};

	/** Passwords of the names that logged in during this run. */
	private static final Map<Long, String> passwords = new HashMap<>();
	/** Players in the world by index (1 to 2046). */
	static final Player[] players = new Player[2047];
	/**
	 * What the other parts of the stand-in do with a client packet, by opcode (the body read,
	 * position 0); a packet with none is logged.
	 */
	static final Map<Integer, BiConsumer<Player, Packet>> HANDLERS = new HashMap<>();
	/** What the other parts send a player once it is in the world (the player's lock held). */
	static final List<Consumer<Player>> ON_LOGIN = new ArrayList<>();
	/** What the other parts do with each player at the start of a tick, before the updates (its lock held). */
	static final List<Consumer<Player>> ON_TICK = new ArrayList<>();
	/** What the other parts do once a tick, after the player updates are out (GameServer's lock held). */
	static final List<Runnable> AFTER_TICK = new ArrayList<>();
	/** What the other parts do once a player has left the world. */
	static final List<Consumer<Player>> ON_LOGOUT = new ArrayList<>();
	private static final SecureRandom random = new SecureRandom();

	/** Opens both game ports and starts the 600 ms world tick. */
	static void start() throws IOException {
		for (String port : new String[] {"client.gamePort", "client.gamePortAlt"}) {
			ServerSocket server = new ServerSocket(Integer.getInteger(port, port.endsWith("Alt") ? Protocol.GAME_PORT_ALT : Protocol.GAME_PORT));
			Thread acceptor = new Thread(() -> {
				while (true) {
					try {
						Socket socket = server.accept();
						new Thread(() -> serve(socket)).start();
					} catch (IOException e) {
						return;
					}
				}
			});
			acceptor.start();
		}
		Thread ticker = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(600);
				} catch (InterruptedException e) {
					return;
				}
				tick();
			}
		});
		ticker.setDaemon(true);
		ticker.start();
	}

	/** One connection: the login exchange, then the client's packets until it goes. */
	private static void serve(Socket socket) {
		Player player = null;
		try (socket) {
			socket.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			if (in.readUnsignedByte() != 14) {
				return;
			}
			in.readUnsignedByte();
			long serverKey = random.nextLong();
			Packet hello = new Packet();
			hello.writeByte(0);
			hello.writeLong(serverKey);
			out.write(hello.data, 0, hello.length);

			int type = in.readUnsignedByte();
			byte[] block = new byte[in.readUnsignedByte()];
			in.readFully(block);
			Packet login = new Packet(block);
			int revision = login.readInt();
			login.position += 1 + 12 * 4;
			byte[] rsa = new byte[login.readByte()];
			System.arraycopy(block, login.position, rsa, 0, rsa.length);
			// The block: [10][4 seeds, the last two the server key][uid int][name long][password, 10-ended].
			byte[] decrypted = new BigInteger(rsa).modPow(PRIVATE_EXPONENT, MODULUS).toByteArray();
			Packet plain = new Packet(decrypted);
			boolean readable = decrypted.length >= 30 && plain.readByte() == 10;
			int[] seeds = new int[4];
			for (int i = 0; readable && i < 4; i++) {
				seeds[i] = plain.readInt();
			}
			plain.position += 4;
			long name = readable ? plain.readLong() : 0;
			String password = readable ? plain.readString() : "";
			int reply;
			synchronized (GameServer.class) {
				Player online = find(name);
				if (revision != 412) {
					reply = GAME_UPDATED;
				} else if (!readable || ((long) seeds[2] << 32 | seeds[3] & 0xffffffffL) != serverKey) {
					reply = BAD_SESSION;
				} else if (name == 0 || !password.equals(passwords.getOrDefault(name, password))) {
					reply = INVALID_PASSWORD;
				} else if (online != null && type != 18) {
					reply = ALREADY_ONLINE;
				} else {
					reply = type == 18 ? RECONNECTED : OK;
					if (online != null) {
						players[online.index].socket.close();
						players[online.index] = null;
					}
					passwords.put(name, password);
					player = new Player(socket, name, seeds);
					players[player.index] = player;
				}
			}
			Sprite2 shown = SceneLoader.encodeBase37((byte) -63, name);
			String shownName = shown == null ? "?" : new String(shown.bytes, 0, shown.length);
			if (player == null) {
				System.out.println("game: " + shownName + " refused with reply " + reply);
				out.write(reply);
				return;
			}
			Packet accepted = new Packet();
			accepted.writeByte(reply);
			if (reply == OK) {
				accepted.writeByte(admin(name) ? 2 : 0);
				accepted.writeByte(MouseSamples.recorded(name) ? 1 : 0);
				accepted.writeShort(player.index);
				accepted.writeByte(0);
			}
			synchronized (player) {
				out.write(accepted.data, 0, accepted.length);
				player.send(Protocol.REGION, player.region());
				player.entered = true;
				for (Consumer<Player> hook : ON_LOGIN) {
					hook.accept(player);
				}
			}
			System.out.println("game: " + shownName + (reply == OK ? " logged in" : " reconnected") + " as player " + player.index);
			while (true) {
				int opcode = in.readUnsignedByte() - player.decoder.nextValue((byte) 64) & 0xff;
				int size = CLIENT_SIZES[opcode];
				if (size == -3) {
					System.out.println("game: client packet " + opcode + " is not known; connection closed");
					return;
				}
				Packet body;
				if (size == -4) {
					java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
					for (int b = 0; b != 10; text.write(b)) {
						b = in.readUnsignedByte();
					}
					for (int i = 0; i < TEXT_TAILS.get(opcode); i++) {
						text.write(in.readUnsignedByte());
					}
					body = new Packet(text.toByteArray());
				} else {
					body = new Packet(new byte[size == -1 ? in.readUnsignedByte() : size]);
					in.readFully(body.data);
				}
				BiConsumer<Player, Packet> handler = HANDLERS.get(opcode);
				if (handler != null) {
					synchronized (player) {
						handler.accept(player, body);
					}
				} else if (opcode != Protocol.KEEP_ALIVE && opcode != Protocol.IDLE_LOGOUT) {
					System.out.println("game: " + shownName + " sent packet " + opcode + " (" + body.length + " bytes)");
				}
				if (opcode == Protocol.IDLE_LOGOUT) {
					synchronized (player) {
						player.send(Protocol.LOGOUT, new Packet());
					}
					return;
				}
			}
		} catch (IOException e) {
			// The client went away.
		} finally {
			if (player != null) {
				synchronized (GameServer.class) {
					if (players[player.index] == player) {
						players[player.index] = null;
						System.out.println("game: player " + player.index + " left");
					}
				}
				for (Consumer<Player> hook : ON_LOGOUT) {
					hook.accept(player);
				}
			}
		}
	}

	private static Player find(long name) {
		for (Player player : players) {
			if (player != null && player.name == name) {
				return player;
			}
		}
		return null;
	}

	static boolean admin(long name) {
		for (String admin : System.getProperty("stub.admins", "").split(",")) {
			if (!admin.isBlank() && Assets.fromText(admin.trim(), true).encodeBase37(37) == name) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the tick hooks of every player, sends every player its update, runs the after-tick
	 * hooks, then clears the players' one-tick masks.
	 */
	private static synchronized void tick() {
		for (Player player : players) {
			if (player != null && player.entered) {
				synchronized (player) {
					for (Consumer<Player> hook : ON_TICK) {
						hook.accept(player);
					}
				}
			}
		}
		for (Player player : players) {
			if (player == null) {
				continue;
			}
			synchronized (player) {
				try {
					if (player.entered) {
						player.send(Protocol.PLAYER_UPDATE, player.update());
					}
				} catch (IOException e) {
					// The reading thread sees the closed connection and removes the player.
				}
			}
		}
		for (Runnable hook : AFTER_TICK) {
			hook.run();
		}
		for (Player player : players) {
			if (player != null) {
				player.overheadText = null;
				player.hit = -1;
			}
		}
	}

	/** A player in the world and its connection. */
	static final class Player {

		final Socket socket;
		final long name;
		final int index;
		/** Keys the opcodes the client sends (its seeds) and those sent to it (seeds + 50). */
		final IsaacRandom decoder;
		final IsaacRandom encoder;
		int x = Protocol.START_X;
		int y = Protocol.START_Y;
		/** This tick's steps (Walking), as the client's Entity.step numbers directions; -1 for none. */
		int walkDirection = -1;
		int runDirection = -1;
		/** The login reply and the region have gone out; updates may follow. */
		boolean entered;
		/** The client has yet to be told where the player stands and how it looks. */
		boolean placed;
		/** Public chat for the next tick's update blocks and for this tick's (the chat mask 0x01's body), or null. */
		Packet said;
		Packet chat;
		/** Indexes of the other players the client has, in its order. */
		final List<Integer> known = new ArrayList<>();
		/** This tick's overhead text (null: none) and hit (-1: none) for the update blocks; health after the hits. */
		String overheadText;
		int hit = -1;
		int health = WorldObjects.MAX_HEALTH;
		/** The south-west tile of the region last sent (region()): the origin of the client's scene. */
		int baseX;
		int baseY;

		Player(Socket socket, long name, int[] seeds) {
			this.socket = socket;
			this.name = name;
			int free = 1;
			while (players[free] != null) {
				free++;
			}
			index = free;
			decoder = new IsaacRandom(seeds.clone());
			int[] incoming = seeds.clone();
			for (int i = 0; i < 4; i++) {
				incoming[i] += 50;
			}
			encoder = new IsaacRandom(incoming);
		}

		void send(int opcode, Packet body) throws IOException {
			Packet packet = new Packet();
			packet.writeByte(opcode + encoder.nextValue((byte) 64));
			if (Protocol.SIZES[opcode] == -2) {
				packet.writeShort(body.length);
			} else if (Protocol.SIZES[opcode] == -1) {
				packet.writeByte(body.length);
			}
			packet.writeBytes(body.data, body.length);
			socket.getOutputStream().write(packet.data, 0, packet.length);
		}

		/**
		 * The region packet as Frame.configure reads it: [chunk x u16][a 4-int key per region,
		 * all 0][plane u8][chunk y u16][local x u16][local y u16], the regions being those within
		 * 6 chunks of the centre.
		 */
		Packet region() {
			Packet packet = new Packet();
			int chunkX = x >> 3;
			int chunkY = y >> 3;
			baseX = (chunkX - 6) * 8;
			baseY = (chunkY - 6) * 8;
			packet.writeShort(chunkX);
			int regions = ((chunkX + 6) / 8 - (chunkX - 6) / 8 + 1) * ((chunkY + 6) / 8 - (chunkY - 6) / 8 + 1);
			for (int i = 0; i < regions * 4; i++) {
				packet.writeInt(0);
			}
			packet.writeByte(Protocol.START_PLANE);
			packet.writeShort(chunkY);
			packet.writeShort(x - (chunkX - 6) * 8);
			packet.writeShort(y - (chunkY - 6) * 8);
			return packet;
		}

		/**
		 * The player update as SceneCollisionMap.releaseSceneModels reads it: the local player's
		 * movement, the players the client has (kept or removed), the players that came into
		 * view, then an update block for each flagged player (the appearance of the new ones, overhead text, chat, hits).
		 */
		Packet update() {
			Packet packet = new Packet();
			List<Player> blocks = new ArrayList<>();
			Set<Player> looks = new HashSet<>();
			packet.startBits();
			if (!placed) {
				placed = true;
				packet.writeBits(1, 1);
				packet.writeBits(2, 3);
				packet.writeBits(7, x - baseX);
				packet.writeBits(2, Protocol.START_PLANE);
				packet.writeBits(1, 1);
				packet.writeBits(1, 1);
				packet.writeBits(7, y - baseY);
				blocks.add(this);
				looks.add(this);
			} else {
				writeMovement(packet);
				if (masked()) {
					blocks.add(this);
				}
			}
			packet.writeBits(8, known.size());
			for (Integer other : new ArrayList<>(known)) {
				if (inView(players[other])) {
					players[other].writeMovement(packet);
					if (players[other].masked()) {
						blocks.add(players[other]);
					}
				} else {
					packet.writeBits(1, 1);
					packet.writeBits(2, 3);
					known.remove(other);
				}
			}
			Set<Integer> listed = new HashSet<>(known);
			for (Player other : players) {
				if (other != null && other != this && !listed.contains(other.index) && inView(other) && known.size() < 255) {
					packet.writeBits(11, other.index);
					packet.writeBits(1, 1);
					packet.writeBits(1, 1);
					packet.writeBits(5, other.y - y);
					packet.writeBits(5, other.x - x);
					known.add(other.index);
					blocks.add(other);
					looks.add(other);
				}
			}
			if (!blocks.isEmpty()) {
				packet.writeBits(11, 2047);
			}
			packet.endBits();
			// Each block's masks in the order MouseRecorder.applyEntityUpdate reads them.
			for (Player flagged : blocks) {
				WorldObjects.writeFlags(packet, (looks.contains(flagged) ? 0x40 : 0) | (flagged.overheadText != null ? 0x10 : 0) | (flagged.chat != null ? 0x01 : 0) | (flagged.hit >= 0 ? 0x200 : 0));
				if (looks.contains(flagged)) {
					Packet look = flagged.appearance();
					packet.writeByte(look.length);
					packet.writeBytes(look.data, look.length);
				}
				WorldObjects.writeTextAndHit(packet, flagged.overheadText, -1, 0);
				if (flagged.chat != null) {
					packet.writeBytes(flagged.chat.data, flagged.chat.length);
				}
				WorldObjects.writeTextAndHit(packet, null, flagged.hit, flagged.health);
			}
			return packet;
		}

		/**
		 * [moved or masked u1], then [1 u2][direction u3] for a step or [2 u2][direction u3][direction
		 * u3] for a run, or [0 u2] for a block alone; after a step or run, [masked u1].
		 */
		private void writeMovement(Packet packet) {
			packet.writeBits(1, walkDirection == -1 && !masked() ? 0 : 1);
			if (walkDirection != -1) {
				packet.writeBits(2, runDirection == -1 ? 1 : 2);
				packet.writeBits(3, walkDirection);
				if (runDirection != -1) {
					packet.writeBits(3, runDirection);
				}
				packet.writeBits(1, masked() ? 1 : 0);
			} else if (masked()) {
				packet.writeBits(2, 0);
			}
		}

		/** Whether the player has an update block this tick beside its appearance. */
		boolean masked() {
			return overheadText != null || chat != null || hit >= 0;
		}

		private boolean inView(Player other) {
			return other != null && Math.abs(other.x - x) <= 15 && Math.abs(other.y - y) <= 15;
		}

		/**
		 * The appearance block as PlayerEntity.decode reads it: gender, two head icons (none),
		 * the 12 worn slots (identity kit k, the male body part k, in slot BODY_SLOTS[k]; the
		 * others empty), 5 colours, 7 animations (none), the name, combat and skill level.
		 */
		private Packet appearance() {
			Packet packet = new Packet();
			packet.writeByte(0);
			packet.writeByte(-1);
			packet.writeByte(-1);
			int[] kits = new int[12];
			for (int kit = 0; kit < BODY_SLOTS.length; kit++) {
				kits[BODY_SLOTS[kit]] = 256 + kit;
			}
			for (int slot = 0; slot < 12; slot++) {
				if (kits[slot] != 0) {
					packet.writeShort(kits[slot]);
				} else {
					packet.writeByte(0);
				}
			}
			for (int colour = 0; colour < 5; colour++) {
				packet.writeByte(0);
			}
			for (int anim = 0; anim < 7; anim++) {
				packet.writeShort(65535);
			}
			packet.writeLong(name);
			packet.writeByte(3);
			packet.writeShort(0);
			return packet;
		}
	}

	/** Bytes built or read big-endian, and bit fields written most significant bit first. */
	static final class Packet {

		byte[] data;
		int length;
		int position;
		private int bitPosition;

		Packet() {
			data = new byte[5000];
		}

		Packet(byte[] data) {
			this.data = data;
			length = data.length;
		}

		void writeByte(int value) {
			data[length++] = (byte) value;
		}

		void writeShort(int value) {
			writeByte(value >> 8);
			writeByte(value);
		}

		void writeInt(int value) {
			writeShort(value >> 16);
			writeShort(value);
		}

		void writeLong(long value) {
			writeInt((int) (value >> 32));
			writeInt((int) value);
		}

		void writeBytes(byte[] bytes, int count) {
			System.arraycopy(bytes, 0, data, length, count);
			length += count;
		}

		int readByte() {
			return data[position++] & 0xff;
		}

		int readInt() {
			return readByte() << 24 | readByte() << 16 | readByte() << 8 | readByte();
		}

		long readLong() {
			return (long) readInt() << 32 | readInt() & 0xffffffffL;
		}

		/** Text up to the byte 10 that ends it. */
		String readString() {
			int start = position;
			while (position < length && data[position] != 10) {
				position++;
			}
			return new String(data, start, position++ - start, java.nio.charset.StandardCharsets.ISO_8859_1);
		}

		void startBits() {
			bitPosition = length * 8;
		}

		void writeBits(int count, int value) {
			for (int bit = count - 1; bit >= 0; bit--) {
				int index = bitPosition >> 3;
				if ((value >> bit & 1) != 0) {
					data[index] |= (byte) (0x80 >> (bitPosition & 7));
				}
				bitPosition++;
			}
		}

		void endBits() {
			length = (bitPosition + 7) / 8;
		}
	}
}
