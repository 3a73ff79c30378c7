final class CameraPosition {

	/** Fine y (1/128 tile) of the camera. */
	static int tileY;
}
