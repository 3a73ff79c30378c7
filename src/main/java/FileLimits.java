/**
 * Holds the size limit of unpacked cache files.
 */
final class FileLimits {

	/** Largest packed or unpacked length SceneObject.decompressData accepts; 0 means no limit. */
	static int maxSize;
}
