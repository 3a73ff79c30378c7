/**
 * Holder for one static array, one entry per scene region.
 */
final class RegionIndex {

	/** Group ids of the terrain ("m") map files of the regions of the scene, -1 when absent. */
	static int[] terrainFileIds;
}
