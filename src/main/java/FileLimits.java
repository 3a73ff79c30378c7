/**
 * Holds the size limit of unpacked cache files.
 */
final class FileLimits {

	/** Largest packed or unpacked length TextureLoader.decompressData accepts; 0 means no limit. */
	static int maxSize;
}
