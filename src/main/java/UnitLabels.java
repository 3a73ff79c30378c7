/**
 * Holds a shared text label built once at class load.
 */
final class UnitLabels {

	/** Unit of the memory use in the debug overlay. */
	static Sprite2 kilobytes = Assets.fromText("k", true);
}
