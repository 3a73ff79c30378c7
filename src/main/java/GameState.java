/**
 * Holds static text sprites built at class load (login failure, invalid login server,
 * recovery-question instructions, a members label), a 4×13×13 int array and a 4096-sized linked
 * cache, plus two teardown routines. clearStrings drops all of these statics to null, so later
 * readers must expect null. resetAll resets the client's subsystems in a fixed order, then resets
 * a series of shared objects.
 */
final class GameState {

	static Sprite2 backVmidText = Assets.fromText("backvmid3", true);
	static int loadFlags = 0;
	static int[][][] tileData = new int[4][13][13];
	static IndexedSprite cacheSlot = null;
	static Sprite2 invalidLoginText = Assets.fromText("Invalid loginserver requested", true);
	static int resetTally = 0;
	static Sprite2 loginFailedText;
	static int stateLevel = 0;
	private static Sprite2 membersText;
	static int pendingCount = 0;
	static int unusedCount = 0;
	static Sprite2 recoveryText;
	static LinkedCache pool = new LinkedCache(4096);
	static Sprite2 membersAlias;
	static {
		recoveryText =
				Assets.fromText("To change your recovery questions:*6n1(Y Logout and "
						+ "return to the frontpage of this website)3*6n2(Y Choose (WSet new "
						+ "recovery questions(W)3", true);
		loginFailedText = Assets.fromText("Could not complete login)3", true);
		membersText = Assets.fromText("Members object", true);
		// Both fields point to the same text, so clearStrings has to null both for it to be
		// released.
		membersAlias = membersText;
	}
	/**
	 * Clears the static texts and caches held by this class.
	 *
	 * @param dummy check value
	 */
	public static void clearStrings(byte dummy) {
		try {
			recoveryText = null;
			if (dummy >= -58)
				recoveryText = null;
			backVmidText = null;
			membersAlias = null;
			membersText = null;
			tileData = null;
			cacheSlot = null;
			loginFailedText = null;
			pool = null;
			invalidLoginText = null;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "md.A(" + dummy + ')');
		}
	}
	/**
	 * Resets the client's subsystems, caches and shared objects.
	 *
	 * @param seed check value; anything but 16279 repeats the reset once with 16279
	 */
	static final void resetAll(int seed) {
		try {
			UiAssets.tick(82);
			SceneRenderer.resetLabel(true);
			GameLoader.processTick((byte) -105);
			// With the seed 16279 this passes -14712, the one value at which resetCaches does not
			// call itself again.
			CachedFile.resetCaches(seed - 30991);
			resetTally++;
			ItemDefinition.clearCaches(-100);
			TileShading.flushCaches(0);
			Map.reset(true);
			DiskRequest.reset(127);
			GameWindow.shutdownAudio(-24);
			SessionHandler.flushState(27250);
			// Any other seed runs the whole method once more with 16279, so every step before and
			// after this call runs twice in that case. The steps after the call run first inside
			// the nested call and then again in the outer call.
			if (seed != 16279)
				resetAll(16279);
			Frame.reset(0);
			// With seed 16279 this passes 0xffffc032 ^ 0x3f97, which is 0xffffffa5, or -91.
			ProtocolException.refreshUi(seed ^ 0xffffc032);
			((TextureProvider) Rasterizer.textureSource).reset((byte) 55);
			GameLoader.activeScene.reset((byte) 96);
			LabelHolder.primary.reset((byte) -118);
			SceneLoader.worldSource.reset((byte) 122);
			InterfaceComponent.sharedTable.reset((byte) 93);
			DiskWorker.spareBuffer.reset((byte) 120);
			SceneTile.loginState.reset((byte) -76);
			ComponentContext.labelSource.reset((byte) -44);
			ConnectionState.current.reset((byte) -94);
			ByteBuffer.stringSource.reset((byte) -73);
			DiskWorker.activeBuffer.reset((byte) 111);
			InterfaceController.activePanel.reset((byte) 119);
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "md.B(" + seed + ')');
		}
	}

	/** Days of member credit left, from the login reply (welcome screen contents 665 and 667). */
	static int remainingDays;

	/** Attack options added to an NPC menu (ProtocolException.drawMenuOptions). */
	static int renderCount;
}
