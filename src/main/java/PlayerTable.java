final class PlayerTable {

	/** The players by index; the same array as PlayerList.players. */
	static CameraControl[] players = PlayerList.players;
}
