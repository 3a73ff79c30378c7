final class StateHandler {

	/**
	 * Logs out: closes the game connection, empties the caches, the scene and the collision
	 * maps, stops the mouse recorder and the music (SessionHandler.handleDisconnect) and returns to the title screen
	 * (state 10). The check is not used.
	 */
	static final void advance(byte check) {
		if (Font2.connection != null) {
			Font2.connection.close(-32130);
			// Set to null so later code sees no open connection.
			Font2.connection = null;
		}
		GameState.resetAll(16279);
		InterfaceController.scene.clear();
		for (int plane = 0; plane < 4; plane++) {
			NpcEntity.sceneBuffers[plane].resetFlagGrid(-1);
		}
		// Requests a collection once the caches, scene and collision maps are emptied.
		System.gc();
		if (Projectile.pending != null) {
			Projectile.pending.running = false;
		}
		ClipMixer.clearPending(12800);
		SessionHandler.handleDisconnect(-20005);
		AssetQueue.changeState(10, 23626);
	}
}
