/**
 * Holder for one shared static list, used across the scene.
 */
final class SceneLists {

	/** The projectiles in flight (Projectile), aimed and moved by FriendServerMessages.updateMessages. */
	static LinkedNodeList loader = new LinkedNodeList();
}
