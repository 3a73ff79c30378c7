final class SceneLists {

	/** The projectiles in flight (DisplayHost), aimed and moved by FriendServerMessages.updateMessages. */
	static LinkedNodeList loader = new LinkedNodeList();
}
