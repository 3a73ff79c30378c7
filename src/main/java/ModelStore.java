final class ModelStore {

	/** Dropped with the other shared tables by SceneTileHelper.clearCaches. */
	static Model[] models;

	/** Dropped with the other shared tables by SceneTileHelper.clearCaches. */
	static int[] modelIds;
}
