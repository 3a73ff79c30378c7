final class ArrayUtil {

	/**
	 * Copies length bytes from src[srcOffset] to dst[dstOffset]; the ranges may overlap.
	 */
	static final void copy(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
		// Throws IndexOutOfBoundsException and copies nothing when either range runs past its
		// array.
		System.arraycopy(src, srcOffset, dst, dstOffset, length);
	}
}
