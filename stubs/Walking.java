import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game server's walking, part of the stand-in program (StandIn): it takes the
 * client's walk packets (Protocol.WALK, laid out as PathFinder.walkTo writes them) and moves
 * the player along the path, one tile a tick and two while it runs, straight or diagonally
 * toward each waypoint in turn; the player updates carry the steps (GameServer.Player
 * walkDirection and runDirection). A player that comes within 16 tiles of the loaded region's
 * edge gets the region around it. Each path received is logged. The map's walls are not known
 * here: the client found the path.
 */
final class Walking {

	/** Directions as the client's Entity.step reads them, by [dx + 1][dy + 1]. */
	private static final int[][] DIRECTIONS = {{5, 3, 0}, {6, -1, 1}, {7, 4, 2}};
	/** The bytes a minimap click adds to the walk packet (MenuActions.walkOnMinimap). */
	private static final int MINIMAP_BYTES = 14;

	/** A player's waypoints still to reach (world tiles), and whether it runs. */
	private static final class Path {
		final Deque<int[]> waypoints = new ArrayDeque<>();
		boolean run;
	}

	private static final Map<GameServer.Player, Path> paths = new ConcurrentHashMap<>();

	static void register() {
		for (int type = 0; type < Protocol.WALK.length; type++) {
			int clickType = type;
			GameServer.HANDLERS.put(Protocol.WALK[type], (player, body) -> walk(player, body, clickType));
		}
		GameServer.ON_TICK.add(Walking::step);
	}

	/** [first x u16][(dx s8, dy s8) per further waypoint][first y u16][run u8], then the minimap's 14 bytes. */
	private static void walk(GameServer.Player player, GameServer.Packet body, int clickType) {
		int extra = clickType == 1 ? MINIMAP_BYTES : 0;
		int steps = (body.length - 5 - extra) / 2;
		int firstX = readShort(body);
		int[][] offsets = new int[steps][2];
		for (int i = 0; i < steps; i++) {
			offsets[i][0] = (byte) body.readByte();
			offsets[i][1] = (byte) body.readByte();
		}
		int firstY = readShort(body);
		Path path = new Path();
		path.run = body.readByte() == 1;
		path.waypoints.add(new int[] {firstX, firstY});
		for (int[] offset : offsets) {
			path.waypoints.add(new int[] {firstX + offset[0], firstY + offset[1]});
		}
		paths.put(player, path);
		int[] end = path.waypoints.getLast();
		StringBuilder log = new StringBuilder("walk: " + Actions.name(player) + " from " + player.x + "," + player.y + " to "
				+ end[0] + "," + end[1] + " by " + path.waypoints.size() + " waypoints" + (path.run ? ", running" : "")
				+ (clickType == 0 ? " (game view)" : clickType == 1 ? " (minimap" : " (to an entity)"));
		if (clickType == 1) {
			log.append(": dx ").append((short) readShort(body)).append(", dy ").append((short) readShort(body)).append(", angle ")
					.append(readShort(body)).append(", yaw ").append(readShort(body)).append(", zoom ").append(readShort(body))
					.append(", from ").append(readShort(body)).append(",").append(readShort(body)).append(")");
		}
		System.out.println(log);
	}

	/** One tick: a step (two when running) toward the next waypoint; a new region near the edge. */
	private static void step(GameServer.Player player) {
		Path path = paths.get(player);
		player.walkDirection = path == null ? -1 : next(player, path);
		player.runDirection = path != null && path.run && player.walkDirection != -1 ? next(player, path) : -1;
		int localX = player.x - player.baseX;
		int localY = player.y - player.baseY;
		if (localX < 16 || localX >= 88 || localY < 16 || localY >= 88) {
			try {
				player.send(Protocol.REGION, player.region());
			} catch (java.io.IOException e) {
				return;
			}
			player.placed = false;
		}
	}

	/** Moves the player a tile toward its next waypoint and returns the direction, -1 at the path's end. */
	private static int next(GameServer.Player player, Path path) {
		int[] target = path.waypoints.peekFirst();
		while (target != null && target[0] == player.x && target[1] == player.y) {
			path.waypoints.pollFirst();
			target = path.waypoints.peekFirst();
		}
		if (target == null) {
			return -1;
		}
		int dx = Integer.signum(target[0] - player.x);
		int dy = Integer.signum(target[1] - player.y);
		player.x += dx;
		player.y += dy;
		return DIRECTIONS[dx + 1][dy + 1];
	}

	static int readShort(GameServer.Packet body) {
		return body.readByte() << 8 | body.readByte();
	}
}
