/**
 * Scattered statics: chat and privacy settings, the login form (name, password, the two message
 * lines and the stage of the login exchange), and the start of a forced movement
 * (applyEntity).
 */
final class ChatSettings {

	/** The mouse buttons setting (config type 5). */
	static int chatMode;

	/** The empty text. */
	static Sprite2 emptyText = Assets.fromText("", true);

	/** Empty file name, for the archive groups that hold a single unnamed file. */
	static Sprite2 ignored = Assets.fromText("", true);

	/** Step of the login exchange run by Node.processLogin, 0 to 10; zeroed when a login starts (states 20 and 40). */
	static int loginStage;

	/** The two message lines of the login box (client.setLoginMessages). */
	static Sprite2 messageLine1 = emptyText;
	static Sprite2 messageLine2 = emptyText;

	/** Start of the welcome screen's unread messages line; the count follows it. */
	static Sprite2 messagesPrefix = Assets.fromText("You have ", true);

	/** Tile y the camera is moved to by the camera packets (the x is MouseHandler.cameraCount). */
	static int offset;

	/** Password typed on the login screen, at most 20 characters. */
	static Sprite2 password = emptyText;

	/** Texts reset to empty when the title screen is set up. */
	static Sprite2 privateMode;
	static Sprite2 publicMode;

	/** Wall side flags by rotation: west, north, east, south. */
	static int[] rotationMasks = { 1, 2, 4, 8 };

	/** Name typed on the login screen, at most 12 characters. */
	static Sprite2 username = emptyText;

	/**
	 * Moves entity toward the start tile of its forced movement (the update-mask move) before
	 * that movement begins at moveStartCycle: each cycle it covers an equal share of the distance
	 * still left, and it faces faceDirection (0 north, 1 east, 2 south, 3 west). The check is not
	 * used.
	 */
	static final void applyEntity(Entity entity, int check) {
		// This must be above 0; at 0 the divisions below throw ArithmeticException.
		int remaining = entity.moveStartCycle - MouseRecorder.worldOffset;
		// Fine units are 128 per tile, plus half the size to reach the centre. Example: tile 10,
		// size 1 gives 1344.
		int startX = entity.startX * 128 + entity.size * 64;
		int startY = entity.startY * 128 + entity.size * 64;
		// Each step covers an equal share of what is left, so the entity arrives when remaining is
		// 1. Integer division truncates toward zero.
		entity.fineX += (startX - entity.fineX) / remaining;
		entity.fineY += (startY - entity.fineY) / remaining;
		entity.stepCounter = 0;
		// In this mapping 0 is south, 512 west, 1024 north and 1536 east. Any other faceDirection
		// leaves targetYaw unchanged.
		if (entity.faceDirection == 0) {
			entity.targetYaw = 1024;
		}
		if (entity.faceDirection == 1) {
			entity.targetYaw = 1536;
		}
		if (entity.faceDirection == 2) {
			entity.targetYaw = 0;
		}
		if (entity.faceDirection == 3) {
			entity.targetYaw = 512;
		}
	}
}
