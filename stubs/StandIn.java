/**
 * Stand-in for the game's servers, which cannot be had: one plain program that builds a
 * placeholder cache in code and serves it, and speaks the client's protocols on this machine.
 * It reads the ports from the client's own settings (client.updatePort, ...), so one set of -D
 * options serves both. Each part it starts stands in for one server.
 */
final class StandIn {

	public static void main(String[] args) throws Exception {
		PlaceholderCache cache = new PlaceholderCache();
		new UpdateServer(Integer.getInteger("client.updatePort", Protocol.UPDATE_PORT), cache).start();
		GameServer.start();
		ErrorReports.start();
		MouseSamples.register();
		Walking.register();
		Actions.register();
		WorldObjects.register();
		ServerCommands.register();
		Chat.register();
		Console.start();
	}
}
