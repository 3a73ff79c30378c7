final class PlayerList {

	/** The players by index; the same array as EntityList.entries and PlayerTable.players. */
	static PlayerEntity[] players = EntityList.entries;

	/**
	 * Indexes into players of the players in view, in update order (ClipMixer.initCount counts
	 * the entries in use): the same array as Indices.entityIndices, and indices,
	 * PlayerIndexList.playerIndices and PlayerIndexTable.playerIndices are it too.
	 */
	static int[] playerIndices = Indices.entityIndices;
	/**
	 * indices copies playerIndices once at set-up. Assigning either field later does not change
	 * the other.
	 */
	static int[] indices = playerIndices;

	/** Dropped with the other shared tables by WallObject.clearCaches. */
	static Object cachedData;
}
