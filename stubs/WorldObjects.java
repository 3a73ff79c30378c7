import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Stand-in for the game server's NPCs and world objects, part of the stand-in program:
 * NPCs that stroll a tile at a time around where they were put, sent to each player in the NPC
 * update after its player update; ground items, locs, projectiles, spot animations, hint arrows
 * and the multi-combat icon, each put by an operator console command and sent to the players in
 * the world; an NPC's menu option turns the NPC to the player, and Take takes a ground item away
 * for everyone. Coordinates in the commands are
 * absolute tiles; nothing is saved.
 */
final class WorldObjects {

	/** Health of every NPC and player before it is hit. */
	static final int MAX_HEALTH = 10;
	/** Tiles an NPC strolls from where it was put, and that a client sees around its player. */
	private static final int STROLL = 3;
	private static final int VIEW = 15;
	/** Steps by direction (Entity.step): north-west, north, north-east, west, east, south-west, south, south-east. */
	private static final int[] STEP_X = {-1, 0, 1, -1, 1, -1, 0, 1};
	private static final int[] STEP_Y = {1, 1, 1, 0, 0, -1, -1, -1};
	/** The spot animation that projectiles fly as. */
	private static final int PROJECTILE_SPOT_ANIM = 0;
	/** The ground item option that takes the item: its third (the placeholder items' "Take"). */
	private static final int TAKE = 3;

	/** An NPC of the world and its one-tick masks. */
	private static final class Npc {
		final int index;
		final int id;
		final int homeX;
		final int homeY;
		int x;
		int y;
		int step = -1;
		String text;
		int hit = -1;
		int health = MAX_HEALTH;
		int face = -1;

		Npc(int index, int id, int x, int y) {
			this.index = index;
			this.id = id;
			homeX = this.x = x;
			homeY = this.y = y;
		}
	}

	/** The NPCs by index (16383 ends the client's list, so it is not used). */
	private static final Npc[] npcs = new Npc[16383];
	/** The NPCs each player's client has, in its order. */
	private static final Map<GameServer.Player, List<Npc>> known = new WeakHashMap<>();
	/** The ground items: {item id, x, y, amount}. */
	private static final List<int[]> items = new java.util.concurrent.CopyOnWriteArrayList<>();
	private static final Random random = new Random();

	static void register() {
		GameServer.AFTER_TICK.add(WorldObjects::tick);
		// After the actions' own handlers (which log them): an NPC's option turns the NPC to the
		// player; Take takes the ground item away for everyone. The lock order (the game server's,
		// then a player's) is kept by taking the item on a thread of its own.
		BiConsumer<GameServer.Player, GameServer.Packet> npcOption = GameServer.HANDLERS.get(Protocol.NPC_OPTION);
		GameServer.HANDLERS.put(Protocol.NPC_OPTION, (player, body) -> {
			npcOption.accept(player, body);
			body.position = 1;
			Npc npc = npcs[Walking.readShort(body)];
			if (npc != null) {
				npc.face = player.index + 32768;
			}
		});
		BiConsumer<GameServer.Player, GameServer.Packet> itemOption = GameServer.HANDLERS.get(Protocol.GROUND_ITEM_OPTION);
		GameServer.HANDLERS.put(Protocol.GROUND_ITEM_OPTION, (player, body) -> {
			itemOption.accept(player, body);
			body.position = 0;
			if (body.readByte() == TAKE) {
				int[] taken = {Walking.readShort(body), Walking.readShort(body), Walking.readShort(body)};
				new Thread(() -> take(taken[0], taken[1], taken[2])).start();
			}
		});
		GameServer.ON_LOGIN.add(player -> {
			for (int[] item : items) {
				sendLocal(player, Protocol.GROUND_ITEM_ADD, item[1], item[2], packet -> {
					packet.writeShort(item[0]);
					packet.writeShort(item[3]);
				});
			}
		});
		command("npc", words -> {
			int index = 0;
			while (npcs[index] != null) {
				index++;
			}
			npcs[index] = new Npc(index, number(words[1]), number(words[2]), number(words[3]));
			System.out.println("console: NPC " + index + " put");
		});
		command("say", words -> {
			String text = String.join(" ", java.util.Arrays.copyOfRange(words, 2, words.length));
			Npc npc = npc(words[1]);
			if (npc != null) {
				npc.text = text;
			} else {
				player(words[1]).overheadText = text;
			}
		});
		command("hit", words -> {
			int damage = number(words[2]);
			Npc npc = npc(words[1]);
			if (npc != null) {
				npc.hit = damage;
				npc.health = Math.max(0, npc.health - damage);
			} else {
				GameServer.Player player = player(words[1]);
				player.hit = damage;
				player.health = Math.max(0, player.health - damage);
			}
		});
		command("hint", words -> {
			GameServer.Packet packet = new GameServer.Packet();
			if (words[1].equals("off")) {
				packet.writeByte(0);
			} else if (words.length > 2) {
				packet.writeByte(2);
				packet.writeShort(number(words[1]));
				packet.writeShort(number(words[2]));
				packet.writeByte(64);
				packet.writeByte(64);
				packet.writeByte(0);
			} else if (npc(words[1]) != null) {
				packet.writeByte(1);
				packet.writeShort(npc(words[1]).index);
			} else {
				packet.writeByte(10);
				packet.writeShort(player(words[1]).index);
			}
			sendAll(player -> packet, Protocol.HINT_ARROW);
		});
		command("multi", words -> {
			GameServer.Packet packet = new GameServer.Packet();
			packet.writeByte(number(words[1]));
			sendAll(player -> packet, Protocol.MULTI_COMBAT_AREA);
		});
		command("item", words -> {
			int[] item = {number(words[1]), number(words[2]), number(words[3]), number(words[4])};
			items.add(item);
			for (GameServer.Player player : GameServer.players) {
				sendLocal(player, Protocol.GROUND_ITEM_ADD, item[1], item[2], packet -> {
					packet.writeShort(item[0]);
					packet.writeShort(item[3]);
				});
			}
		});
		command("loc", words -> loc(Protocol.LOC_ADD, number(words[2]), number(words[3]), number(words[1])));
		command("unloc", words -> loc(Protocol.LOC_REMOVE, number(words[1]), number(words[2]), -1));
		command("locanim", words -> loc(Protocol.LOC_ANIMATION, number(words[1]), number(words[2]), number(words[3])));
		command("projectile", words -> {
			int[] from = position(words[1]);
			int[] to = position(words[2]);
			Npc npc = npc(words[2]);
			int target = npc != null ? npc.index + 1 : -(player(words[2]).index + 1);
			int duration = 40 + 10 * Math.max(Math.abs(to[0] - from[0]), Math.abs(to[1] - from[1]));
			for (GameServer.Player player : GameServer.players) {
				sendLocal(player, Protocol.PROJECTILE, from[0], from[1], packet -> {
					packet.writeShort(target);
					packet.writeShort(PROJECTILE_SPOT_ANIM);
					packet.writeByte(60);
					packet.writeByte(60);
					packet.writeShort(0);
					packet.writeShort(duration);
					packet.writeByte(16);
					packet.writeByte(64);
				});
			}
		});
		command("spot", words -> {
			for (GameServer.Player player : GameServer.players) {
				sendLocal(player, Protocol.TILE_SPOT_ANIM, number(words[2]), number(words[3]), packet -> {
					packet.writeShort(number(words[1]));
					packet.writeByte(0);
					packet.writeShort(0);
				});
			}
		});
	}

	/** Registers a console command that runs under the game server's lock. */
	private static void command(String name, java.util.function.Consumer<String[]> action) {
		Console.COMMANDS.put(name, words -> {
			synchronized (GameServer.class) {
				action.accept(words);
			}
		});
	}

	private static int number(String word) {
		return Integer.parseInt(word);
	}

	/** The NPC a word names by its index, or null when the word is not a number. */
	private static Npc npc(String word) {
		return word.matches("[0-9]+") ? npcs[number(word)] : null;
	}

	/** The player in the world a word names. */
	private static GameServer.Player player(String word) {
		for (GameServer.Player player : GameServer.players) {
			if (player != null && player.name == Assets.fromText(word, true).encodeBase37(37)) {
				return player;
			}
		}
		throw new IllegalArgumentException("no NPC or player " + word);
	}

	/** The tile of the NPC or player a word names. */
	private static int[] position(String word) {
		Npc npc = npc(word);
		if (npc != null) {
			return new int[] {npc.x, npc.y};
		}
		GameServer.Player player = player(word);
		return new int[] {player.x, player.y};
	}

	/** Takes the item of this id off tile (x, y), if it is there, for every player. */
	private static void take(int id, int x, int y) {
		synchronized (GameServer.class) {
			for (int[] item : items) {
				if (item[0] == id && item[1] == x && item[2] == y) {
					items.remove(item);
					for (GameServer.Player player : GameServer.players) {
						sendLocal(player, Protocol.GROUND_ITEM_REMOVE, x, y, packet -> packet.writeShort(id));
					}
					return;
				}
			}
		}
	}

	/** Sends a loc change (type 10, an object turned 0) on tile (x, y) to every player. */
	private static void loc(int opcode, int x, int y, int value) {
		for (GameServer.Player player : GameServer.players) {
			sendLocal(player, opcode, x, y, packet -> {
				packet.writeByte(10 << 2);
				if (value >= 0) {
					packet.writeShort(value);
				}
			});
		}
	}

	/** Moves the NPCs, sends each player its NPC update, then clears the NPCs' one-tick masks. */
	private static void tick() {
		for (Npc npc : npcs) {
			if (npc != null && random.nextInt(3) == 0) {
				int direction = random.nextInt(8);
				int x = npc.x + STEP_X[direction];
				int y = npc.y + STEP_Y[direction];
				if (Math.abs(x - npc.homeX) <= STROLL && Math.abs(y - npc.homeY) <= STROLL) {
					npc.x = x;
					npc.y = y;
					npc.step = direction;
				}
			}
		}
		for (GameServer.Player player : GameServer.players) {
			if (player != null && player.placed) {
				send(player, Protocol.NPC_UPDATE, update(player));
			}
		}
		for (Npc npc : npcs) {
			if (npc != null) {
				npc.step = -1;
				npc.text = null;
				npc.hit = -1;
				npc.face = -1;
			}
		}
	}

	/** Whether the NPC has an update block this tick: the entity it faces, an overhead text or a hit. */
	private static boolean masked(Npc npc) {
		return npc.face >= 0 || npc.text != null || npc.hit >= 0;
	}

	/** The NPC update of one player as NpcUpdate.read reads it (Protocol.NPC_UPDATE). */
	private static GameServer.Packet update(GameServer.Player player) {
		List<Npc> has = known.computeIfAbsent(player, key -> new ArrayList<>());
		List<Npc> blocks = new ArrayList<>();
		GameServer.Packet packet = new GameServer.Packet();
		packet.startBits();
		packet.writeBits(8, has.size());
		for (Npc npc : new ArrayList<>(has)) {
			boolean masked = masked(npc);
			if (npcs[npc.index] != npc || !inView(player, npc)) {
				packet.writeBits(1, 1);
				packet.writeBits(2, 3);
				has.remove(npc);
			} else if (npc.step >= 0) {
				packet.writeBits(1, 1);
				packet.writeBits(2, 1);
				packet.writeBits(3, npc.step);
				packet.writeBits(1, masked ? 1 : 0);
			} else if (masked) {
				packet.writeBits(1, 1);
				packet.writeBits(2, 0);
			} else {
				packet.writeBits(1, 0);
			}
			if (masked && has.contains(npc)) {
				blocks.add(npc);
			}
		}
		for (Npc npc : npcs) {
			if (npc != null && !has.contains(npc) && inView(player, npc) && has.size() < 255) {
				boolean masked = masked(npc);
				packet.writeBits(14, npc.index);
				packet.writeBits(14, npc.id);
				packet.writeBits(1, masked ? 1 : 0);
				packet.writeBits(1, 1);
				packet.writeBits(5, npc.y - player.y);
				packet.writeBits(5, npc.x - player.x);
				has.add(npc);
				if (masked) {
					blocks.add(npc);
				}
			}
		}
		packet.writeBits(14, 16383);
		packet.endBits();
		for (Npc npc : blocks) {
			writeFlags(packet, (npc.face >= 0 ? 0x80 : 0) | (npc.text != null ? 0x10 : 0) | (npc.hit >= 0 ? 0x200 : 0));
			if (npc.face >= 0) {
				packet.writeShort(npc.face);
			}
			writeTextAndHit(packet, npc.text, npc.hit, npc.health);
		}
		return packet;
	}

	private static boolean inView(GameServer.Player player, Npc npc) {
		return Math.abs(npc.x - player.x) <= VIEW && Math.abs(npc.y - player.y) <= VIEW;
	}

	/** An update block's flags: one byte, or two with 0x04 set in the first when a mask is above 0xff. */
	static void writeFlags(GameServer.Packet packet, int mask) {
		if (mask > 0xff) {
			mask |= 0x04;
		}
		packet.writeByte(mask);
		if (mask > 0xff) {
			packet.writeByte(mask >> 8);
		}
	}

	/**
	 * The overhead text (mask 0x10, unless null) and hit (mask 0x200, unless -1) of an update
	 * block, as MouseRecorder.applyEntityUpdate and NpcUpdate read them: the text, then damage
	 * + 128, type + 128 (1 a hit, 0 a miss), 128 - health and the maximum health.
	 */
	static void writeTextAndHit(GameServer.Packet packet, String text, int hit, int health) {
		if (text != null) {
			writeString(packet, text);
		}
		if (hit >= 0) {
			packet.writeByte(hit + 128);
			packet.writeByte((hit > 0 ? 1 : 0) + 128);
			packet.writeByte(128 - health);
			packet.writeByte(MAX_HEALTH);
		}
	}

	private static void writeString(GameServer.Packet packet, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		packet.writeBytes(bytes, bytes.length);
		packet.writeByte(10);
	}

	/** Sends a packet to a player in the world, if it still is. */
	static void send(GameServer.Player player, int opcode, GameServer.Packet body) {
		synchronized (player) {
			try {
				player.send(opcode, body);
			} catch (IOException e) {
				// The reading thread sees the closed connection and removes the player.
			}
		}
	}

	private static void sendAll(Function<GameServer.Player, GameServer.Packet> body, int opcode) {
		for (GameServer.Player player : GameServer.players) {
			if (player != null && player.entered) {
				send(player, opcode, body.apply(player));
			}
		}
	}

	/**
	 * Sends a local update on absolute tile (x, y) to a player whose map holds it: the chunk base
	 * in its scene, then the update with the tile in the chunk and the rest of the body.
	 */
	private static void sendLocal(GameServer.Player player, int opcode, int x, int y, java.util.function.Consumer<GameServer.Packet> rest) {
		if (player == null || !player.entered) {
			return;
		}
		int localX = x - player.baseX;
		int localY = y - player.baseY;
		if (localX < 0 || localY < 0 || localX >= 104 || localY >= 104) {
			return;
		}
		GameServer.Packet base = new GameServer.Packet();
		base.writeByte(localX & ~7);
		base.writeByte(localY & ~7);
		send(player, Protocol.CHUNK_BASE, base);
		GameServer.Packet packet = new GameServer.Packet();
		packet.writeByte((localX & 7) << 4 | localY & 7);
		rest.accept(packet);
		send(player, opcode, packet);
	}
}
