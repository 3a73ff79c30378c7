/**
 * A non-player entity whose buildModel makes the frame's model from its NpcDefinition, using the
 * action and movement animation definitions and, while a spot animation plays, a raised attachment
 * merged in. The static helpers queue a disk request on LockHolder.bufferPool, draw the minimap
 * pointer either as an edge arrow or as a sprite at the offset, and release the shared statics
 * that the static block sets up.
 */
final class NpcEntity extends Entity {
	static int modelCount;
	static int menuTick;
	static int animFrame = 0;
	static Sprite[] entityList;
	static Sprite2 promptText;
	static SceneCollisionMap[] sceneBuffers;
	static int queueCount;
	static int[][][] lightingGrid;
	NpcDefinition definitionSource;
	static int paintCount;
	static long lastTime;
	static int eventCount;
	static Sprite2 monthLabel;

	/**
	 * Returns null when there is no definition or when it yields no model. The primary definition
	 * is used only when animDelay is 0. The secondary is loaded when its id differs from
	 * standAnim or when no primary was loaded.
	 */
	final Model buildModel(boolean keepScene) {
		try {
			modelCount++;
			if (definitionSource == null)
				return null;
			AnimationDefinition animation = null;
			if (anim != -1 && animDelay == 0)
				animation = ExceptionWrapper.getCachedDefinition(-1, anim);
			// Passing false drops the shared sceneBuffers for every NpcEntity, not only this one.
			if (!keepScene)
				sceneBuffers = null;
			AnimationDefinition movement = null;
			if (movementAnim != -1 && (movementAnim != standAnim || animation == null))
				movement = ExceptionWrapper.getCachedDefinition(-1, movementAnim);
			Model model = definitionSource.buildModel(animation, super.animFrame, movementFrame, true, movement);
			if (model == null)
				return null;
			model.computeBounds();
			// modelHeight is taken before the spot animation is merged, so it measures only the
			// base model.
			modelHeight = model.lastHeight;
			if (spotAnimFrame != -1 && spotAnimId != -1) {
				Model attachment = NpcDefinition.loadSprite(64, spotAnimId).buildModel(553, spotAnimFrame);
				if (attachment != null) {
					// The attachment is raised by spotAnimHeight before merging, so it sits above the
					// base model.
					attachment.translate(0, -spotAnimHeight, 0);
					Model[] models = { model, attachment };
					model = new Model(models, 2, true);
				}
			}
			if (definitionSource.scale == 1)
				model.flagged = true;
			return model;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "ha.C(" + keepScene + ')');
		}
	}

	static final void queueMessage(int type, FileCache source, int limit, byte[] payload) {
		try {
			// Wraps payload as a type-0 request for entry type of source. The append holds the
			// pool's monitor, so it cannot interleave with other code that locks the same pool.
			DiskRequest request = new DiskRequest();
			request.store = source;
			request.entryId = type;
			request.requestType = 0;
			request.data = payload;
			queueCount++;
			synchronized (LockHolder.bufferPool) {
				LockHolder.bufferPool.addLast(request, 0);
			}
			SessionState.refreshTimeout(-10216);
			// A limit of 69 or less also drops the shared lightingGrid.
			if (limit <= 69)
				lightingGrid = null;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "ha.A(" + type + ','
					+ (source != null ? "{...}" : "null") + ',' + limit + ','
					+ (payload != null ? "{...}" : "null") + ')');
		}
	}

	public static void clearLists(boolean keepScene) {
		try {
			promptText = null;
			sceneBuffers = null;
			entityList = null;
			// With false, the method calls itself once with true, which clears every field. This
			// call then clears the same fields again, so both values end the same way.
			if (!keepScene)
				clearLists(true);
			lightingGrid = null;
			monthLabel = null;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "ha.D(" + keepScene + ')');
		}
	}

	final boolean isReady(byte b1) {
		try {
			// A b1 below 77 also drops promptText. The result depends only on whether a definition
			// is set.
			if (b1 < 77)
				promptText = null;
			paintCount++;
			if (definitionSource == null)
				return false;
			return true;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "ha.E(" + b1 + ')');
		}
	}

	static final void drawMinimapArrow(int mode, Sprite sprite, int dx, int dy) {
		try {
			eventCount++;
			// Squared distance avoids a root: 4225 and 90000 are 65 and 300 squared. Only offsets
			// strictly between those distances get the edge arrow, so dx 100, dy 0 gives 10000 and
			// an arrow, while dx 50, dy 30 gives 3400 and the sprite path.
			int distSq = dx * dx + dy * dy;
			if (mode < 41)
				clearLists(false);
			if (distSq > 4225 && distSq < 90000) {
				// The mask keeps the index in 0..2047. Dividing by 256 plus clickCount shrinks
				// both factors as clickCount grows.
				int angle = ResourceRequest.pendingState + Session.sizeCounter & 0x7ff;
				int sin = 256 * Model.sinTable[angle] / (256 + BaseWidget.clickCount);
				int cos = 256 * Model.cosTable[angle] / (256 + BaseWidget.clickCount);
				// Both shift counts mask to 16 in Java, so each rotated offset is its product
				// shifted right by 16.
				int rotX = (dy * sin + dx * cos) >> 915568816;
				int rotY = (dy * cos - dx * sin) >> -1472277648;
				double theta = Math.atan2(rotX, rotY);
				// The arrow sits on an ellipse with radii 63 and 57 around the point (88, 63),
				// turned to theta.
				int arrowX = (int) (63.0 * Math.sin(theta));
				int arrowY = (int) (57.0 * Math.cos(theta));
				StateHolder.archiveLoader.drawRotated(arrowX + (94 - 6), -arrowY + 63, 20, 20, 15, 15, theta, 256);
			} else
				Projectile.drawArrowSprite((byte) 68, dy, dx, sprite);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "ha.B(" + mode + ','
					+ (sprite != null ? "{...}" : "null") + ',' + dx + ',' + dy + ')');
		}
	}

	static {
		sceneBuffers = new SceneCollisionMap[4];
		monthLabel = Assets.fromText("Mar", true);
		promptText = Assets.fromText("Enter name of friend to delete from list", true);
		lightingGrid = new int[4][105][105];
	}

	/** Hit splat sprites ("hitmarks" in the sprite archive), indexed by hit type. */
	static Sprite[] hitMarkSprites;
}
