final class TimeText {

	/** Separator of minutes and seconds below 10 seconds, e.g. 1:05. */
	static Sprite2 paddedSeparator = Assets.fromText(":0", true);
}
