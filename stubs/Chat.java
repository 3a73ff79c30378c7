import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the game server's chat and friend server: public chat into the speaker's update
 * block (GameServer.Player.said), private messages to the recipient when its private chat mode
 * lets them through and it ignores no sender (else a game message tells the sender that the name
 * is not online), the friend and ignore lists of each name kept for
 * the run (sent at login, with the list status), friends told when one comes online or goes,
 * the chat modes (packet 132), the :: commands logged, and the operator command
 * `dialog NAME MODE` that opens a player's input dialogue (3 the item search, 0 none).
 * A friend online is shown on the world in the setting stub.world (1).
 */
final class Chat {

	private static final int WORLD = Integer.getInteger("stub.world", 1);
	private static final String NOT_ONLINE = " is not online.";

	/** A name's lists and its private chat mode (0 on, 1 friends only, 2 off). */
	private static final class Lists {
		final List<Long> friends = new ArrayList<>();
		final List<Long> ignores = new ArrayList<>();
		int privateMode;
	}

	private static final Map<Long, Lists> LISTS = new HashMap<>();
	/** Sends to players one at a time, each under its own lock, so no handler waits on another player. */
	private static final ExecutorService OUT = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		return thread;
	});

	static void register() {
		GameServer.HANDLERS.put(40, (player, body) -> {
			GameServer.Packet said = new GameServer.Packet();
			said.writeShort(body.readByte() << 8 | body.readByte());
			said.writeByte(GameServer.admin(player.name) ? 2 : 0);
			said.writeByte(body.length - 2);
			said.writeBytes(Arrays.copyOfRange(body.data, 2, body.length), body.length - 2);
			player.said = said;
		});
		GameServer.HANDLERS.put(22, (player, body) -> {
			long to = body.readLong();
			byte[] text = Arrays.copyOfRange(body.data, 8, body.length);
			GameServer.Player recipient = online(to);
			if (recipient == null || worldSeen(recipient, player.name) == 0 || lists(to).ignores.contains(player.name)) {
				try {
					ServerCommands.message(player, name(to) + NOT_ONLINE);
				} catch (java.io.IOException e) {
					// The reading thread sees the closed connection.
				}
				return;
			}
			GameServer.Packet received = named(player.name);
			received.writeByte(GameServer.admin(player.name) ? 2 : 0);
			received.writeBytes(text, text.length);
			send(recipient, Protocol.PRIVATE_MESSAGE, received);
			GameServer.Packet sent = named(to);
			sent.writeBytes(text, text.length);
			send(player, Protocol.PRIVATE_MESSAGE_SENT, sent);
		});
		GameServer.HANDLERS.put(92, (player, body) -> System.out.println("game: " + name(player.name) + " command ::" + body.readString()));
		GameServer.HANDLERS.put(132, (player, body) -> {
			body.readByte();
			lists(player.name).privateMode = body.readByte();
			tellFriends(player.name);
		});
		GameServer.HANDLERS.put(Protocol.ADD_FRIEND, (player, body) -> {
			long friend = body.readLong();
			List<Long> friends = lists(player.name).friends;
			if (!friends.contains(friend) && friends.size() < 200) {
				friends.add(friend);
				sendStatus(player, friend);
				tellFriends(player.name);
			}
		});
		GameServer.HANDLERS.put(30, (player, body) -> {
			lists(player.name).friends.remove(body.readLong());
			tellFriends(player.name);
		});
		GameServer.HANDLERS.put(Protocol.ADD_IGNORE, (player, body) -> {
			long name = body.readLong();
			List<Long> ignores = lists(player.name).ignores;
			if (!ignores.contains(name) && ignores.size() < 100) {
				ignores.add(name);
			}
		});
		GameServer.HANDLERS.put(168, (player, body) -> lists(player.name).ignores.remove(body.readLong()));
		GameServer.ON_LOGIN.add(player -> {
			GameServer.Packet ignores = new GameServer.Packet();
			for (long name : lists(player.name).ignores) {
				ignores.writeLong(name);
			}
			send(player, Protocol.IGNORE_LIST, ignores);
			for (long friend : lists(player.name).friends) {
				sendStatus(player, friend);
			}
			GameServer.Packet loaded = new GameServer.Packet();
			loaded.writeByte(2);
			send(player, Protocol.LIST_STATUS, loaded);
			// A client starts with every chat mode on and tells the server each change.
			lists(player.name).privateMode = 0;
			tellFriends(player.name);
		});
		GameServer.ON_LOGOUT.add(player -> tellFriends(player.name));
		// What was said since the last tick goes into this tick's updates.
		GameServer.ON_TICK.add(player -> {
			player.chat = player.said;
			player.said = null;
		});
		Console.COMMANDS.put("dialog", words -> {
			GameServer.Player player = online(Assets.fromText(words[1], true).encodeBase37(37));
			if (player != null) {
				GameServer.Packet mode = new GameServer.Packet();
				mode.writeByte(Integer.parseInt(words[2]));
				send(player, Protocol.INPUT_DIALOG, mode);
			}
		});
	}

	/** Sends each player online with the name on its friend list the world it now sees the name on. */
	private static synchronized void tellFriends(long name) {
		for (GameServer.Player other : GameServer.players) {
			if (other != null && lists(other.name).friends.contains(name)) {
				sendStatus(other, name);
			}
		}
	}

	/** The world a player shows to the name: 0 when offline or when its private chat mode hides it from the name. */
	private static synchronized int worldSeen(GameServer.Player player, long viewer) {
		Lists lists = player == null ? null : lists(player.name);
		return lists != null && (lists.privateMode == 0 || lists.privateMode == 1 && lists.friends.contains(viewer)) ? WORLD : 0;
	}

	private static synchronized Lists lists(long name) {
		return LISTS.computeIfAbsent(name, key -> new Lists());
	}

	private static GameServer.Player online(long name) {
		for (GameServer.Player player : GameServer.players) {
			if (player != null && player.name == name) {
				return player;
			}
		}
		return null;
	}

	/** Tells a player the world it sees a friend on. */
	private static void sendStatus(GameServer.Player player, long friend) {
		GameServer.Packet status = named(friend);
		status.writeShort(worldSeen(online(friend), player.name));
		send(player, Protocol.FRIEND_STATUS, status);
	}

	private static GameServer.Packet named(long name) {
		GameServer.Packet packet = new GameServer.Packet();
		packet.writeLong(name);
		return packet;
	}

	private static String name(long name) {
		Sprite2 text = SceneLoader.encodeBase37((byte) -92, name).toTitleCase((byte) -97);
		return new String(text.bytes, 0, text.length);
	}

	private static void send(GameServer.Player player, int opcode, GameServer.Packet body) {
		OUT.execute(() -> {
			synchronized (player) {
				try {
					player.send(opcode, body);
				} catch (java.io.IOException e) {
					// The reading thread sees the closed connection.
				}
			}
		});
	}
}
