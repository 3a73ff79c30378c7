/**
 * Scattered statics: the list of pending loc changes, some caches and title-screen pieces, and
 * the report of a failed login (reportCode).
 */
final class Cache {

	/**
	 * The pending loc changes (TileShading nodes): locs to be added or removed on a tile once
	 * their delay has passed, and the original locs to be restored afterwards. The four names
	 * are one list, walked from the tail.
	 */
	static LinkedNodeList dataCache = new LinkedNodeList();
	/**
	 * These are aliases of one list, not copies: clearing any of the four names clears them all.
	 */
	static LinkedNodeList entries = dataCache;
	static LinkedNodeList pool = dataCache;
	static LinkedNodeList shadings = dataCache;

	/** Colour of a combat level more than 9 above the local player's. */
	static Sprite2 levelTagLowest = Assets.fromText("@red@", true);

	/** Smallest step of a camera move to its target, added to the proportional step. */
	static int minStep;

	/** Counts the menu builds for a loc (IsaacRandom.renderObjects). */
	static int misses;

	/** Models of the items, keyed by item id. */
	static WidgetCache models = new WidgetCache(50);

	/** The top piece of the title screen, 509 x 171 at (128, 0), with the logo. */
	static SpriteCanvas panelSprite;

	/** Start of the welcome-screen line for 2 days of member credit or less. */
	static Sprite2 shortPrefix = Assets.fromText("You have @lre@", true);

	/** A cache emptied by TileShading.flushCaches. */
	static WidgetCache table = new WidgetCache(64);

	private static Sprite2 messageCentre = Assets.fromText("Please check your message)2centre for details)3", true);
	private static Sprite2 waitSeconds = Assets.fromText("Try again in 60 secs)3)3)3", true);
	private static Sprite2 reloadPage = Assets.fromText("Please reload this page)3", true);
	private static Sprite2 useOtherWorld = Assets.fromText("Please use a different world)3", true);
	private static Sprite2 tooManyConnections = Assets.fromText("Too many connections from your address)3", true);
	private static Sprite2 badSession = Assets.fromText("Bad session id)3", true);
	private static Sprite2 subscribe = Assets.fromText("Please subscribe)1 or use a different world)3", true);
	private static Sprite2 tryOtherWorld = Assets.fromText("Please try using a different world)3", true);
	private static Sprite2 serverUpdating = Assets.fromText("The server is being updated)3", true);
	private static Sprite2 waitMinute = Assets.fromText("Please wait 1 minute and try again)3", true);
	private static Sprite2 membersArea = Assets.fromText("You are standing in a members)2only area)3", true);
	private static Sprite2 accountLocked = Assets.fromText("Account locked as we suspect it has been stolen)3", true);
	private static Sprite2 profileError = Assets.fromText("Error loading your profile)3", true);
	private static Sprite2 contactSupport = Assets.fromText("Please contact customer support)3", true);
	private static Sprite2 loginServerResponse = Assets.fromText("Unexpected loginserver response)3", true);

	/**
	 * Closes the connection of a failed login, shows why it failed on the title screen's two
	 * message lines and returns to the title screen (state 10), which also closes a connection
	 * lost in game (Display.stream). code is the login server's reply byte, or -3 when it did not
	 * answer in time and -2 when the connection failed; while reconnecting (state 40) those two
	 * start the attempt again instead. The check is not used.
	 */
	static final void reportCode(int code, int check) {
		// The connection is closed on every path, including the reconnect path, and set to null so
		// it is not closed twice.
		if (Font2.connection != null) {
			Font2.connection.close(-32130);
			Font2.connection = null;
		}
		// Any negative code takes this path, not only -2 and -3: the exchange restarts from stage
		// 0 and no text is shown.
		if (GameLoader.initCount == 40 && code < 0) {
			ChatSettings.loginStage = 0;
			SceneState.frameSerial = 0;
			return;
		}
		Sprite2 line1;
		Sprite2 line2;
		if (code == -3) {
			line1 = Messages.timeoutMessage;
			line2 = tryOtherWorld;
		} else if (code == -2) {
			line1 = ChatSettings.emptyText;
			line2 = CachedFile.connectionErrorText;
		} else if (code == 3) {
			line1 = ChatSettings.emptyText;
			line2 = ClipMixer.invalidLoginText;
		} else if (code == 4) {
			line1 = WidgetCache.fontDisabled;
			line2 = messageCentre;
		} else if (code == 5) {
			line1 = LinkedNodeList.loggedInText;
			line2 = waitSeconds;
		} else if (code == 6) {
			line1 = Assets.updatedText;
			line2 = reloadPage;
		} else if (code == 7) {
			line1 = MouseRecorder.fullWorldText;
			line2 = useOtherWorld;
		} else if (code == 8) {
			line1 = GameLoader.connectError;
			line2 = DataBlock.offlineText;
		} else if (code == 9) {
			line1 = SessionHandler.pendingPacket;
			line2 = tooManyConnections;
		} else if (code == 10) {
			line1 = GameLoader.connectError;
			line2 = badSession;
		} else if (code == 11) {
			line1 = Messages.passwordHint;
			line2 = SceneCollisionMap.passwordText;
		} else if (code == 12) {
			line1 = ResourceRequest.membersMessage;
			line2 = subscribe;
		} else if (code == 13) {
			line1 = GameState.loginFailedText;
			line2 = tryOtherWorld;
		} else if (code == 14) {
			line1 = serverUpdating;
			line2 = waitMinute;
		} else if (code == 16) {
			line1 = GameWindow.loginLimitMessage;
			line2 = waitMinute;
		} else if (code == 17) {
			line1 = membersArea;
			line2 = PlayerSlot.tutorialText;
		} else if (code == 18) {
			line1 = accountLocked;
			line2 = DiskWorker.warningText;
		} else if (code == 20) {
			line1 = GameState.invalidLoginText;
			line2 = tryOtherWorld;
		} else if (code == 22) {
			line1 = DiskWorker.errorMessage;
			line2 = BaseWidget.retryLabel;
		} else if (code == 23) {
			line1 = AssetQueue.noReplyText;
			line2 = waitMinute;
		} else if (code == 24) {
			line1 = profileError;
			line2 = contactSupport;
		} else if (code == 25) {
			line1 = loginServerResponse;
			line2 = tryOtherWorld;
		} else if (code == 26) {
			line1 = WidgetCache.addressBlockedText;
			line2 = Sprite2.rulesMessage;
		} else {
			// Codes with no branch, such as 1, 2, 15, 19, 21 or -1 outside state 40, show their
			// number after the unexpected-response text.
			line1 = TileShading.concatBuffers(-38, new Sprite2[] { ScreenRenderer.unexpectedResponseText,
					SceneRenderer.loadLabel(code, -36) });
			line2 = tryOtherWorld;
		}
		client.setLoginMessages(line1, line2, 126);
		AssetQueue.changeState(10, 23626);
	}
}
