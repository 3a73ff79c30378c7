/**
 * Reading PlayerList.players runs PlayerList's static set-up before this field is set.
 */
final class PlayerTable {

	/** The players by index; the same array as PlayerList.players. */
	static PlayerEntity[] players = PlayerList.players;
}
