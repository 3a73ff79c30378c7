final class SessionState {

	/** The archive the NPC models are read from (NpcDefinition). */
	static ComponentContext activeScreen;

	/** Number of names on the ignore list (AssetQueue.timestamps), at most 100. */
	static int lastIndex;

	/**
	 * Called after a request was queued on LockHolder.bufferPool: starts the disk worker
	 * (DiskWorker) when it is not running, and gives it another 600 idle passes (about 60
	 * seconds) before it stops. The check is not used.
	 */
	static final void refreshTimeout(int check) {
		// Check and reset share one lock, so two callers cannot both see 0 and start two workers.
		synchronized (ScreenRenderer.lock) {
			if (ByteBuffer.idleTimer == 0) {
				TextureProvider.loader.startThread(new DiskWorker(), 0, 5);
			}
			// Each call restarts the count at 600.
			ByteBuffer.idleTimer = 600;
		}
	}
}
