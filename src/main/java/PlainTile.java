/**
 * The plain paint of a scene tile (see Scene), along with shared UI texts and minimap projection.
 */
final class PlainTile {
	static boolean enabled = false;
	int height;
	static int loadCounter = 0;
	static Sprite2 loadingTitleText;
	static Sprite2 useText;
	boolean visible = true;
	int offsetY;
	int offsetX;
	int width;
	int id;
	int originX;
	static Sprite2 monthText;
	static int initCounter;
	static int showCounter;
	static {
		// Built once when the class loads; clearTexts later drops all three references.
		useText = Assets.fromText("Use @lre@", true);
		monthText = Assets.fromText("Nov", true);
		loadingTitleText = Assets.fromText("Loading title screen )2 ", true);
	}

	static final void setRedrawFlags(int guard) {
		try {
			Scene.pending = true;
			OverlayState.hidden = true;
			int uselessCheck = 101 / ((62 - guard) / 63);
			showCounter++;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "je.C(" + guard + ')');
		}
	}

	public static void clearTexts(int guard) {
		try {
			monthText = null;
			loadingTitleText = null;
			if (guard > -22) {
				loadingTitleText = null;
			}
			useText = null;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "je.B(" + guard + ')');
		}
	}

	/**
	 * Projects the point (x, z) through the current camera yaw and pitch and stores its screen
	 * position in GroundItem.minimapX and Map.minimapY, with -1 in both meaning the point is not
	 * drawn.
	 */
	static final void updateMinimapTarget(int x, int z, int guard, int heightOffset) {
		try {
			initCounter++;
			// ~x > -129 is x < 128 and ~x < -13057 is x > 13056, so both coordinates must lie in
			// 128..13056 inclusive or the result is -1.
			if (z < 128 || ~x > -129 || z > 13056 || ~x < -13057) {
				GroundItem.minimapX = -1;
				Map.minimapY = -1;
				return;
			}
			// Height of the terrain at the point, minus heightOffset and SceneLoader.mapSeed.
			int height = -heightOffset + WallObject.interpolateHeight(z, InterfaceScreen.lastOpenedId, x, (byte) -111) - SceneLoader.mapSeed;
			int pitchSin = Rasterizer.sinTable[PlayerSlot.callsX];
			z -= SceneState.pendingCount3;
			int yawSin = Rasterizer.sinTable[Session.counterG];
			int yawCos = Rasterizer.cosTable[Session.counterG];
			int pitchCos = Rasterizer.cosTable[PlayerSlot.callsX];
			int dx = x - ConnectionState.cameraX;
			// Yaw rotation; the >> 16 drops the fixed-point scale of the table values, and z is
			// then reused for the rotated lateral coordinate.
			int rotatedX = dx * yawSin + yawCos * z >> 16;
			int rotatedZ = dx * yawCos - z * yawSin >> 16;
			z = rotatedX;
			int rotatedY = pitchCos * height - rotatedZ * pitchSin >> 16;
			// Pitch rotation; x is reused from here on for the depth along the view direction.
			x = pitchSin * height + rotatedZ * pitchCos >> 16;
			// Points closer than 50 units of depth are dropped rather than divided by a tiny
			// value.
			if (x >= 50) {
				// Perspective divide around the centre (256, 167): a lateral value of 100 at depth
				// 512 gives 256 + 51200 / 512 = 356.
				GroundItem.minimapX = 256 + (z << 9) / x;
				Map.minimapY = 167 + (rotatedY << 9) / x;
				if (client.flowFlag) {
					Map.minimapY = -1;
					GroundItem.minimapX = -1;
				}
			} else {
				Map.minimapY = -1;
				GroundItem.minimapX = -1;
			}
			int uselessCheck = 1 / ((guard - 45) / 56);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "je.A(" + x + ',' + z + ',' + guard + ',' + heightOffset + ')');
		}
	}

	PlainTile(int originX, int offsetY, int id, int height, int width, int offsetX, boolean visible) {
		try {
			this.height = height;
			this.offsetX = offsetX;
			this.visible = visible;
			this.offsetY = offsetY;
			this.id = id;
			this.width = width;
			this.originX = originX;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "je.<init>(" + originX + ',' + offsetY + ',' + id + ',' + height + ',' + width + ',' + offsetX + ',' + visible + ')');
		}
	}
}
