final class NetSession {

	/**
	 * Id of the report abuse interface, -1 when unknown; while it is the open interface
	 * (InterfaceScreen.clickState), typed keys go to its name field (PacketWorker.pollInputState).
	 */
	static int openScreen = -1;
}
