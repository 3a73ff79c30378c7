/**
 * The walk path search: a breadth-first search over the collision flags of the plane the player
 * stands on (NpcEntity.sceneBuffers), from the player's tile to a tile, a loc's footprint or the
 * face of a wall or wall decoration. The path found is sent as a walk packet.
 */
final class PathFinder {

	/** Size of the loaded region in tiles. */
	private static final int SIZE = 104;

	/**
	 * Step that reached each tile, as the direction to go back toward the start: bit 1 north,
	 * 2 east, 4 south, 8 west; 99 marks the start and 0 a tile not reached.
	 */
	private static final int[][] via = new int[SIZE][SIZE];

	/** Steps from the start to each tile reached. */
	private static final int[][] cost = new int[SIZE][SIZE];

	/** Ring of tiles to visit, then the waypoints of the path found. */
	private static final int[] queueX = new int[4000];
	private static final int[] queueY = new int[4000];

	/** Most waypoints one walk packet carries. */
	private static final int MAX_WAYPOINTS = 25;

	/**
	 * Finds a path from (srcX, srcY) and sends it. The target is (destX, destY) itself, or, for
	 * a target of sizeX x sizeY tiles (a loc's footprint), any tile from which that rectangle
	 * is reached: inside it or beside it on a side whose bit in surroundings is clear (1 north,
	 * 2 east, 4 south, 8 west) and not walled off. A wall or wall decoration (type = loc type +
	 * 1, 0 for none) is reached from the sides its type and rotation allow
	 * (SceneCollisionMap.isStepBlocked for types 0-3 and 9, isDiagonalBlocked for types 6-8).
	 * When the target cannot be reached and nearest is set, the walk goes to the reachable tile
	 * within 10 tiles that comes closest to the target, the shorter path winning a tie. Tiles
	 * are local to the loaded region.
	 *
	 * The walk packet, opcode by clickType (see Protocol.WALK): [size u8][first x u16][(dx s8,
	 * dy s8) per further waypoint][first y u16][run u8]. The first waypoint is the path's first
	 * turn from the player, in world coordinates; the others are relative to it; at most 25
	 * waypoints are sent. size counts the bytes that follow it, plus 14 for a minimap click,
	 * whose caller appends 14 more bytes. run is 1 while Ctrl (key code 82) is held. The end of
	 * the path gets the minimap flag (FriendServerMessages.targetX, DiskRequest.targetY). Nothing
	 * is sent, and false returned, when no path is found. guard is the check value -24465.
	 */
	static final boolean walkTo(int rotation, int sizeX, int srcX, int surroundings, int guard, int srcY, int type,
			int destX, int clickType, int destY, int sizeY, boolean nearest) {
		for (int x = 0; x < SIZE; x++) {
			for (int y = 0; y < SIZE; y++) {
				via[x][y] = 0;
				// 99999999 marks a tile as not reached. It is far above the limit of 100 that the
				// nearest-tile search uses.
				cost[x][y] = 99999999;
			}
		}
		SceneCollisionMap map = NpcEntity.sceneBuffers[InterfaceScreen.lastOpenedId];
		int[][] flags = map.flags;
		int x = srcX;
		int y = srcY;
		// Any non-zero mark keeps the start from being queued again. The walk back stops at the
		// start before reading this mark.
		via[srcX][srcY] = 99;
		cost[srcX][srcY] = 0;
		int head = 0;
		int tail = 0;
		queueX[tail] = srcX;
		queueY[tail++] = srcY;
		boolean found = false;
		// Tiles are queued at most once, because via is set as each tile is queued.
		int capacity = queueX.length;
		while (head != tail) {
			x = queueX[head];
			y = queueY[head];
			head = (head + 1) % capacity;
			// A tile counts as the target only when it is taken from the queue, so the path is a
			// shortest one.
			if (x == destX && y == destY) {
				found = true;
				break;
			}
			// type is the loc type plus 1, so 0 means there is no wall to test.
			if (type != 0) {
				if ((type < 5 || type == 10) && map.isStepBlocked(x, y, type - 1, 127, destY, destX, rotation)) {
					found = true;
					break;
				}
				if (type < 10 && map.isDiagonalBlocked(rotation, destY, type - 1, 127, x, destX, y)) {
					found = true;
					break;
				}
			}
			if (sizeX != 0 && sizeY != 0 && map.isReachable(y, sizeX, destX, surroundings, x, true, destY, sizeY)) {
				found = true;
				break;
			}
			int next = cost[x][y] + 1;
			// west, east, south, north: the neighbour must be free of the loc, wall and
			// blocking bits that face this tile
			if (x > 0 && via[x - 1][y] == 0 && (flags[x - 1][y] & 0x1280108) == 0) {
				queueX[tail] = x - 1;
				queueY[tail] = y;
				tail = (tail + 1) % capacity;
				// via holds the way back to the parent, so a tile to the west stores 2, which is
				// east.
				via[x - 1][y] = 2;
				cost[x - 1][y] = next;
			}
			if (x < SIZE - 1 && via[x + 1][y] == 0 && (flags[x + 1][y] & 0x1280180) == 0) {
				queueX[tail] = x + 1;
				queueY[tail] = y;
				tail = (tail + 1) % capacity;
				via[x + 1][y] = 8;
				cost[x + 1][y] = next;
			}
			if (y > 0 && via[x][y - 1] == 0 && (flags[x][y - 1] & 0x1280102) == 0) {
				queueX[tail] = x;
				queueY[tail] = y - 1;
				tail = (tail + 1) % capacity;
				via[x][y - 1] = 1;
				cost[x][y - 1] = next;
			}
			if (y < SIZE - 1 && via[x][y + 1] == 0 && (flags[x][y + 1] & 0x1280120) == 0) {
				queueX[tail] = x;
				queueY[tail] = y + 1;
				tail = (tail + 1) % capacity;
				via[x][y + 1] = 4;
				cost[x][y + 1] = next;
			}
			// diagonals also need both straight neighbours open
			if (x > 0 && y > 0 && via[x - 1][y - 1] == 0 && (flags[x - 1][y - 1] & 0x128010e) == 0
					&& (flags[x - 1][y] & 0x1280108) == 0 && (flags[x][y - 1] & 0x1280102) == 0) {
				queueX[tail] = x - 1;
				queueY[tail] = y - 1;
				tail = (tail + 1) % capacity;
				via[x - 1][y - 1] = 3;
				cost[x - 1][y - 1] = next;
			}
			if (x < SIZE - 1 && y > 0 && via[x + 1][y - 1] == 0 && (flags[x + 1][y - 1] & 0x1280183) == 0
					&& (flags[x + 1][y] & 0x1280180) == 0 && (flags[x][y - 1] & 0x1280102) == 0) {
				queueX[tail] = x + 1;
				queueY[tail] = y - 1;
				tail = (tail + 1) % capacity;
				via[x + 1][y - 1] = 9;
				cost[x + 1][y - 1] = next;
			}
			if (x > 0 && y < SIZE - 1 && via[x - 1][y + 1] == 0 && (flags[x - 1][y + 1] & 0x1280138) == 0
					&& (flags[x - 1][y] & 0x1280108) == 0 && (flags[x][y + 1] & 0x1280120) == 0) {
				queueX[tail] = x - 1;
				queueY[tail] = y + 1;
				tail = (tail + 1) % capacity;
				via[x - 1][y + 1] = 6;
				cost[x - 1][y + 1] = next;
			}
			if (x < SIZE - 1 && y < SIZE - 1 && via[x + 1][y + 1] == 0 && (flags[x + 1][y + 1] & 0x12801e0) == 0
					&& (flags[x + 1][y] & 0x1280180) == 0 && (flags[x][y + 1] & 0x1280120) == 0) {
				queueX[tail] = x + 1;
				queueY[tail] = y + 1;
				tail = (tail + 1) % capacity;
				via[x + 1][y + 1] = 12;
				cost[x + 1][y + 1] = next;
			}
		}
		if (!found) {
			if (!nearest) {
				return false;
			}
			// the reached tile closest to the target rectangle, within 10 tiles of it
			int bestDistance = 1000;
			// Only tiles reached in fewer than 100 steps are considered.
			int bestCost = 100;
			int width = sizeX > 0 ? sizeX : 1;
			int height = sizeY > 0 ? sizeY : 1;
			for (int tileX = destX - 10; tileX <= destX + 10; tileX++) {
				for (int tileY = destY - 10; tileY <= destY + 10; tileY++) {
					if (tileX < 0 || tileY < 0 || tileX >= SIZE || tileY >= SIZE || cost[tileX][tileY] >= 100) {
						continue;
					}
					int dx = 0;
					if (tileX < destX) {
						dx = destX - tileX;
					} else if (tileX > destX + width - 1) {
						dx = tileX - (destX + width - 1);
					}
					int dy = 0;
					if (tileY < destY) {
						dy = destY - tileY;
					} else if (tileY > destY + height - 1) {
						dy = tileY - (destY + height - 1);
					}
					// This is the squared distance to the rectangle, 0 inside it. A tile 3 west of
					// and 4 south of the corner gives 25.
					int distance = dx * dx + dy * dy;
					if (distance < bestDistance || distance == bestDistance && cost[tileX][tileY] < bestCost) {
						bestDistance = distance;
						bestCost = cost[tileX][tileY];
						x = tileX;
						y = tileY;
					}
				}
			}
			// No tile within 10 of the target was reached.
			if (bestDistance == 1000) {
				return false;
			}
		}
		// Walk back to the start, keeping the tiles where the direction changes: the path's
		// end comes first and its first turn last.
		int count = 0;
		queueX[count] = x;
		queueY[count++] = y;
		int direction = via[x][y];
		int last = direction;
		while (x != srcX || y != srcY) {
			if (direction != last) {
				last = direction;
				queueX[count] = x;
				queueY[count++] = y;
			}
			if ((direction & 2) != 0) {
				x++;
			} else if ((direction & 8) != 0) {
				x--;
			}
			if ((direction & 1) != 0) {
				y++;
			} else if ((direction & 4) != 0) {
				y--;
			}
			direction = via[x][y];
		}
		// When there are more than 25 waypoints, the ones nearest the player are sent. The minimap
		// flag still marks the real end, queueX[0].
		int waypoints = count;
		if (waypoints > MAX_WAYPOINTS) {
			waypoints = MAX_WAYPOINTS;
		}
		// The last recorded waypoint is the first turn. The start tile itself is never recorded.
		count--;
		int firstX = queueX[count];
		int firstY = queueY[count];
		PacketBuffer out = MusicDevice.outBuffer;
		out.startPacket(0, Protocol.WALK[clickType]);
		// This is 2 * waypoints + 3. Three waypoints give 2 + 2 * 2 + 2 + 1 = 9 bytes, or 23 for a
		// minimap click.
		out.writeByte(0, waypoints + waypoints + 3 + (clickType == 1 ? 14 : 0));
		out.writeShort(firstX + LocDefinition.mapOffset, 0);
		FriendServerMessages.targetX = queueX[0];
		DiskRequest.targetY = queueY[0];
		for (int i = 1; i < waypoints; i++) {
			count--;
			// Offsets stay within -103..103 inside the region, so each fits in a signed byte.
			out.writeByte(0, queueX[count] - firstX);
			out.writeByte(0, queueY[count] - firstY);
		}
		out.writeShort(firstY + DataBlock.sumLight, 0);
		out.writeByte(0, InterfaceScreen.flags[82] ? 1 : 0);
		return true;
	}
}
