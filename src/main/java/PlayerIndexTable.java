/**
 * This field takes PlayerList's array once, when this class is first used.
 */
final class PlayerIndexTable {

	/** Indexes of the players in view; the same array as PlayerList.playerIndices. */
	static int[] playerIndices = PlayerList.playerIndices;
}
