/**
 * Static holder whose two fields start null until assigned elsewhere.
 */
final class ModelStore {

	/** Dropped with the other shared tables by WallObject.clearCaches. */
	static WidgetCache models;

	/** Dropped with the other shared tables by WallObject.clearCaches. */
	static int[] modelIds;
}
