final class ModelStore {

	/** Dropped with the other shared tables by SceneTileHelper.clearCaches. */
	static WidgetCache models;

	/** Dropped with the other shared tables by SceneTileHelper.clearCaches. */
	static int[] modelIds;
}
