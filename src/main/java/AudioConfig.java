/**
 * Holder class only; the resampler is built once at class load.
 */
final class AudioConfig {

	/** Converts sound effects to the output rate; 22050 on both sides, so they pass unchanged. */
	static ScreenRenderer resampler = new ScreenRenderer(22050, 22050);
}
