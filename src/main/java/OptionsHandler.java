/**
 * Holds the single shared look, which is null until something assigns it.
 */
final class OptionsHandler {

	/**
	 * The look being edited on the character design screen (WallObject.handlePacket):
	 * toggleOption steps a body part's kit, setOption steps a body colour, setAll picks the
	 * gender and sendPacket writes the chosen look into the accept packet. It is the local
	 * player's look (PlayerEntity.decode), which the screen's model shows.
	 */
	static ArrayPool settings;
}
