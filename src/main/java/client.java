/**
 * The client's main class. The obfuscator placed its always-false branch flags and a few texts
 * here; the start (main, window, loop) comes with the start issue.
 */
final class client {

	// Always-false flags the obfuscator inserted into branches and loops.
	static boolean flowFlag;
	static boolean controlFlag;
	static boolean loopFlag;
	static boolean flagValue;
	static boolean flag;
	static boolean clientFlag;
	static boolean kbFlag;
	static boolean debugMode;
	static boolean flowGuard;
	static boolean debugFlag;
	static boolean branchFlag;
	static boolean altMode;
	static boolean aborted;
	static boolean lowDetail;
	static boolean controlFlowFlag;
	static boolean altPath;
	static boolean keepBuffer;
	static boolean callCount;

	// The build argument: 0 live, 1 rc, 2 wip.
	static int buildType;
	// Mouse y where an item drag started, moved by the scroll while dragging.
	static int dragStartY;

	// Scrollbar thumb fill and its dark edge.
	static int scrollbarThumb = 0x4d4233;
	static int scrollbarShadow = 0x332d25;

	static Sprite2 statusOnText = Assets.fromText("On", true);
	static Sprite2 nameSeparator = Assets.fromText(": ", true);
	static Sprite2 timeSeparator = Assets.fromText(":", true);
	static Sprite2 thousandsPrefix = Assets.fromText("@cya@", true);
	static Sprite2 countSuffix = Assets.fromText(" unread messages", true);

	/**
	 * Sets the two message lines of the login screen.
	 */
	static final void setLoginMessages(Sprite2 line1, Sprite2 line2, int check) {
		ChatSettings.messageLine1 = line1;
		ChatSettings.messageLine2 = line2;
	}

	/**
	 * Fills the search prompt's result rows with the names of the items whose name holds the
	 * typed text; notes are left out. An empty text or more than 250 matches gives no rows.
	 */
	static final void updateSearch(Sprite2 text, int check) {
		SearchState.loadCount = 0;
		if (text.length((byte) 6) == 0) {
			return;
		}
		Sprite2 lowered = text.toLowerCase(-125);
		int itemCount = ActorDefinition.cache.getStatus(0, 10);
		Sprite2[] names = new Sprite2[16];
		int count = 0;
		for (int id = 0; id < itemCount; id++) {
			EntityDef item = VisibilityMap.loadDefinition(true, id);
			if (item.coverId != -1 || item.text.toLowerCase(-125).indexOf(lowered, true) == -1) {
				continue;
			}
			if (count >= 250) {
				return;
			}
			if (count == names.length) {
				Sprite2[] grown = new Sprite2[count * 2];
				System.arraycopy(names, 0, grown, 0, count);
				names = grown;
			}
			names[count++] = item.text;
		}
		SearchList.entries = names;
		SearchState.loadCount = count;
	}
}
