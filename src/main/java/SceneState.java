/**
 * A Node carrying a title text. The class statics hold a 104-by-104 int grid, 50 SoundEffect
 * slots, a header label and counters, and clearScene drops the grid, the slots and the label.
 */
final class SceneState extends Node {

	Sprite2 title;
	static int[][] tileGrid = new int[104][104];
	static SoundEffect[] pendingFrames = new SoundEffect[50];
	static Sprite2 headerLabel;
	static int frameSerial;
	static int lastIndex;
	static int frameLimit;
	static int sceneCount;
	static int pendingCount3;
	static int sceneMark;

	public static void clearScene(int code) {
		try {
			headerLabel = null;
			pendingFrames = null;
			if (code != 50)
				clearScene(92);
			tileGrid = null;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "ge.A(" + code + ')');
		}
	}

	public SceneState() {
	}

	static {
		frameSerial = 0;
		sceneCount = 0;
		headerLabel = Assets.fromText(")1", true);
	}

	/** Overhead texts collected this frame (at most MouseRecorder.capacity). */
	static int count;

	/** The side tab area must be drawn again. */
	static boolean redrawSidebar;
}
