/**
 * Stand-in for the game server's side of the client's mouse recorder: the names in the setting
 * stub.recorded (comma separated) get the login's flag byte 1, which starts the client's
 * recorder, and the positions it sends (Protocol.MOUSE_SAMPLES) are logged.
 */
final class MouseSamples {

	static void register() {
		GameServer.CLIENT_SIZES[Protocol.MOUSE_SAMPLES] = -1;
		GameServer.HANDLERS.put(Protocol.MOUSE_SAMPLES, (player, body) -> {
			StringBuilder line = new StringBuilder("game: mouse of player " + player.index + ":");
			while (body.position < body.length) {
				int x = (short) (body.readByte() << 8 | body.readByte());
				int y = (short) (body.readByte() << 8 | body.readByte());
				line.append(" (").append(x).append(',').append(y).append(')');
			}
			System.out.println(line);
		});
	}

	/** Whether the name (base 37) is one whose mouse is recorded. */
	static boolean recorded(long name) {
		for (String recorded : System.getProperty("stub.recorded", "").split(",")) {
			if (!recorded.isBlank() && Assets.fromText(recorded.trim(), true).encodeBase37(37) == name) {
				return true;
			}
		}
		return false;
	}
}
