final class ResourceSet {

	/** A cache index reset with the others by GameState.resetAll. */
	static ResourceRequest active;
}
