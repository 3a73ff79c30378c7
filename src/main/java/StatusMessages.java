final class StatusMessages {

	/** Welcome screen text for one day (content types 660 and 661). */
	static Sprite2 singleUnitText = Assets.fromText("Yesterday", true);
}
