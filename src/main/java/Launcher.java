final class Launcher {

	/**
	 * The client's link to the host, set by the start code (the same HostLink as
	 * TextureProvider.loader); SceneTile.reportError opens its error report URL through it.
	 */
	static HostLink instance;
}
