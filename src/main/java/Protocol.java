/**
 * The project's own protocol numbers: the opcodes and sizes that the client needs and its code
 * does not hold. The first commit's opcodes stay at their call sites (the second argument of
 * Engine.startPacket); every number here is chosen apart from them. The stand-in server in
 * stubs/ reads this class too, so both sides speak the same numbers.
 */
final class Protocol {

	// Outgoing (client to server).

	/** Keep-alive, no body (Frame.poll). */
	static final int KEEP_ALIVE = 1;
	/** Walk packets by click type: a tile of the game view, the minimap, an entity or loc (PathFinder.walkTo). */
	static final int[] WALK = {2, 3, 4};
	/** Add a friend: long base-37 name (ContactList.add). */
	static final int ADD_FRIEND = 5;
	/** Add a name to the ignore list: long base-37 name (TimingController.handleEvent). */
	static final int ADD_IGNORE = 6;
}
