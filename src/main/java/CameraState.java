final class CameraState {

	/** Zoom of the minimap, added to 256. */
	static int minimapZoom;
}
