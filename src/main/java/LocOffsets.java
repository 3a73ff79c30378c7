final class LocOffsets {

	/**
	 * Where a loc of a map chunk lands on y when the chunk is copied turned by rotation quarter
	 * turns: x and y are the loc's tile within the 8 x 8 chunk, sizeX and sizeY its size, and an
	 * odd locRotation turns the loc itself a quarter, which swaps the size. The x counterpart is
	 * AnimationDefinition.rotateOrientation. guard is the check value 127.
	 */
	static final int computeOffset(int x, int sizeY, int sizeX, int rotation, int guard, int y, int locRotation) {
		// Only the low two bits count, so rotation 5 acts as 1.
		rotation &= 3;
		if ((locRotation & 1) == 1) {
			int swap = sizeX;
			sizeX = sizeY;
			sizeY = swap;
		}
		if (rotation == 0) {
			return y;
		}
		if (rotation == 1) {
			// For example, x 2 and sizeX 3 at rotation 1 give 7 - 2 - 2 = 3: the loc's far edge
			// becomes its new near edge.
			return 7 - x - (sizeX - 1);
		}
		if (rotation == 2) {
			return 7 - y - (sizeY - 1);
		}
		return x;
	}
}
