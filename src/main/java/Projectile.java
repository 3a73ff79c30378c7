/**
 * A projectile: a spot animation flying from a start point to a target entity between two game
 * cycles. It is kept in SceneLists.loader; each cycle FriendServerMessages.updateMessages aims it
 * at its target (setTarget), moves it (advance) and adds it to the scene at posX/posY/posZ. The
 * model is the spot animation's model, pitched along the flight.
 *
 * The class also holds some shared statics of the original class: the login field focus, a few
 * texts and surfaces, the chat text encoder and the entity animation step.
 */
final class Projectile extends BaseWidget {

	/** Spot animation (graphic) definition that gives the model and its animation. */
	private SpotAnimationDefinition spotAnim;

	/** Plane the projectile flies on. */
	int plane;

	/** Start point x (fine units). */
	private int startX;

	/** Start point y (fine units). */
	private int startY;

	/** Start height. */
	private int startHeight;

	/** Height above the target's ground at which the projectile ends. */
	int heightOffset;

	/** Cycle at which the projectile appears. */
	int startCycle;

	/** Cycle at which the projectile reaches its target and is removed. */
	int endCycle;

	/** Initial climb angle (in 2048ths of a turn, scaled by 0.02454369 to radians). */
	private int slope;

	/** Distance from the start point at which the flight begins. */
	private int startDistance;

	/** Target: an NPC slot + 1 when positive, a player slot as -slot - 1 when negative, 0 none. */
	int targetIndex;

	/** Whether advance has run; until then setTarget also places the start point. */
	private boolean moving;

	/** Current position x (fine units). */
	double posX;

	/** Current position y (fine units). */
	double posY;

	/** Current height. */
	double posZ;

	/** Speed along x per cycle. */
	private double speedX;

	/** Speed along y per cycle. */
	private double speedY;

	/** Ground speed per cycle. */
	private double speedGround;

	/** Vertical speed per cycle. */
	private double speedZ;

	/** Vertical acceleration per cycle. */
	private double accelZ;

	/** Heading in 2048ths of a turn, passed to the scene as the model's yaw. */
	int rotation;

	/** Climb angle of the model in 2048ths of a turn. */
	private int pitch;

	/** Frame of the spot animation's sequence. */
	private int animFrame;

	/** Cycles spent in animFrame. */
	private int animCycle;

	/** Login field with the focus: 0 the user name, 1 the password. */
	static int inputField;

	/** Put between an item name and its amount in item lists. */
	static Sprite2 amountSeparator = Assets.fromText(" x", true);

	/** Chat prefix of colour 0 (7 characters, cut from the message). */
	static Sprite2 firstColorPrefix = Assets.fromText("yellow:", true);

	/** Text after the number of days in the member credit line. */
	static Sprite2 longSuffix = Assets.fromText(" days of member credit remaining)3", true);

	/** Title-screen image released by WidgetCache.clearStatics. */
	static SpriteCanvas image;

	/** Whether the title-screen images are loaded (cleared by WidgetCache.clearStatics). */
	static boolean imagesLoaded = false;

	/** Surface of the lower side-button strip (tabs 7-13), shown at (496, 466). */
	static SpriteCanvas lowerImage;

	/** The minimap frame (mapback): its zero pixels lie outside the round minimap. */
	static IndexedSprite maskImage;

	/** The mouse recorder; ClipMixer.clearPending drops it under its own lock. */
	static MouseRecorder pending;

	/** The sound stream advanced by InterfaceController while no audio device takes it. */
	static AudioStream stream;

	/**
	 * A projectile of spot animation spotAnimId on plane from (startX, startY) at startHeight,
	 * flying between startCycle and endCycle toward targetIndex and ending heightOffset above
	 * its ground. slope sets the initial climb and startDistance how far from the start it
	 * appears.
	 */
	Projectile(int spotAnimId, int plane, int startX, int startY, int startHeight, int startCycle, int endCycle, int slope, int startDistance, int targetIndex, int heightOffset) {
		this.spotAnim = NpcDefinition.loadSprite(64, spotAnimId);
		this.plane = plane;
		this.startX = startX;
		this.startY = startY;
		this.startHeight = startHeight;
		this.startCycle = startCycle;
		this.endCycle = endCycle;
		this.slope = slope;
		this.startDistance = startDistance;
		this.targetIndex = targetIndex;
		this.heightOffset = heightOffset;
		this.moving = false;
	}

	/**
	 * Aims at (targetX, targetY, targetZ) to arrive at endCycle, seen from cycle. Before the first
	 * advance the projectile is also placed startDistance from the start toward the target and
	 * given its launch climb; the vertical acceleration is chosen so it lands on targetZ. The
	 * check is not used.
	 */
	final void setTarget(int targetY, int targetZ, int cycle, int targetX, int check) {
		// Only the first call places the start point. Later calls re-aim from the current
		// position.
		if (!moving) {
			double dx = targetX - startX;
			double dy = targetY - startY;
			// A target on the start point makes distance 0, so posX and posY become NaN.
			double distance = Math.sqrt(dx * dx + dy * dy);
			posX = startX + dx * startDistance / distance;
			posY = startY + dy * startDistance / distance;
			posZ = startHeight;
		}
		// This count includes the current cycle: cycle 100 with endCycle 110 leaves 11 cycles. It
		// is at least 1 while cycle is at most endCycle.
		double cyclesLeft = endCycle + 1 - cycle;
		speedX = (targetX - posX) / cyclesLeft;
		speedY = (targetY - posY) / cyclesLeft;
		speedGround = Math.sqrt(speedX * speedX + speedY * speedY);
		// The launch climb is set only once. Later calls keep the current vertical speed and solve
		// only for accelZ.
		if (!moving) {
			speedZ = -speedGround * Math.tan(slope * 0.02454369);
		}
		// Solves posZ + speedZ t + accelZ t²/2 = targetZ for accelZ. With posZ 0, targetZ 100,
		// speedZ 0 and 10 cycles left, accelZ is 2.
		accelZ = 2.0 * (targetZ - posZ - speedZ * cyclesLeft) / (cyclesLeft * cyclesLeft);
	}

	/**
	 * Moves the projectile by cycles, turns the model along the flight and steps the spot
	 * animation (looping). The check is not used.
	 */
	final void advance(int cycles, int check) {
		moving = true;
		posX += speedX * cycles;
		posY += speedY * cycles;
		// This is a constant-acceleration step using the formula setTarget solves. Advancing by
		// all the cycles left therefore lands on targetZ.
		posZ += speedZ * cycles + 0.5 * accelZ * cycles * cycles;
		speedZ += accelZ * cycles;
		// 325.949 is 2048 / 2π, which turns radians into 2048ths of a turn: π/2 becomes 512.
		// Adding 1024 turns the angle half round, and the mask wraps the sum into 0-2047.
		rotation = (int) (Math.atan2(speedX, speedY) * 325.949) + 1024 & 0x7ff;
		// A downward flight gives a negative angle, which the mask wraps: -1 becomes 2047.
		pitch = (int) (Math.atan2(speedZ, speedGround) * 325.949) & 0x7ff;
		if (spotAnim.modelId != -1) {
			AnimationDefinition sequence = ExceptionWrapper.getCachedDefinition(-1, spotAnim.modelId);
			animCycle += cycles;
			// A frame lasts faceIndices[frame] + 1 cycles. Leftover cycles carry into the next
			// frame, and the end of the sequence wraps to frame 0.
			while (animCycle > sequence.faceIndices[animFrame]) {
				animCycle -= sequence.faceIndices[animFrame] + 1;
				animFrame++;
				if (animFrame >= sequence.surfaceTextureIds.length) {
					animFrame = 0;
				}
			}
		}
	}

	/**
	 * The spot animation model at the current frame, tilted by the climb angle.
	 */
	@Override
	final Model getDelegate(boolean build) {
		Model model = spotAnim.buildModel(553, spotAnim.modelId == -1 ? -1 : animFrame);
		if (model == null) {
			return null;
		}
		// pitch stays 0 until advance runs, and the mask there keeps it within 0-2047.
		int sin = Rasterizer.sinTable[pitch];
		int cos = Rasterizer.cosTable[pitch];
		for (int i = 0; i < model.vertexCount; i++) {
			// y goes into a temporary so that the z line still reads the old verticesY.
			int y = model.verticesY[i] * cos - model.verticesZ[i] * sin >> 16;
			model.verticesZ[i] = model.verticesY[i] * sin + model.verticesZ[i] * cos >> 16;
			model.verticesY[i] = y;
		}
		return model;
	}

	/**
	 * Draws sprite on the minimap at offset (dx, dy) fine/32 units from the player, turned with
	 * the minimap. Points more than 80 pixels away are not drawn; beyond 50 pixels the sprite is
	 * clipped to the round map by maskImage. The check is not used.
	 */
	static final void drawArrowSprite(byte check, int dy, int dx, Sprite sprite) {
		int distSq = dx * dx + dy * dy;
		// 6400 is 80² and 2500 below is 50², so no square root is needed.
		if (distSq > 6400) {
			return;
		}
		int angle = ResourceRequest.pendingState + Session.sizeCounter & 0x7ff;
		int sin = Rasterizer.sinTable[angle];
		int cos = Rasterizer.cosTable[angle];
		// A clickCount of 0 leaves the scale unchanged, and 256 halves every offset.
		sin = sin * 256 / (BaseWidget.clickCount + 256);
		cos = cos * 256 / (BaseWidget.clickCount + 256);
		int rotX = dy * sin + dx * cos >> 16;
		int rotY = dy * cos - dx * sin >> 16;
		int x = 94 + rotX - sprite.originalWidth / 2 + 4;
		int y = 83 - rotY - sprite.originalHeight / 2 - 4;
		if (distSq > 2500) {
			sprite.drawMasked(maskImage, x, y);
		} else {
			sprite.draw(x, y);
		}
	}

	/**
	 * Steps the animations of entity for one cycle: the movement animation (looping), the spot
	 * animation (ending after its last frame) and the primary animation (looping from its loop
	 * offset up to its loop limit). A primary animation that waits for the walk is held while
	 * the entity still has tiles queued from before it started. The check is not used.
	 */
	static final void paintEntity(boolean check, Entity entity) {
		entity.animStretches = false;
		if (entity.movementAnim != -1) {
			AnimationDefinition sequence = ExceptionWrapper.getCachedDefinition(-1, entity.movementAnim);
			entity.movementCycle++;
			// Movement frames restart their cycle count at 1, and the last frame wraps to frame 0.
			if (entity.movementFrame < sequence.surfaceTextureIds.length && entity.movementCycle > sequence.faceIndices[entity.movementFrame]) {
				entity.movementCycle = 1;
				entity.movementFrame++;
			}
			if (entity.movementFrame >= sequence.surfaceTextureIds.length) {
				entity.movementCycle = 1;
				entity.movementFrame = 0;
			}
		}
		if (entity.spotAnimId != -1 && MouseRecorder.worldOffset >= entity.spotAnimStartCycle) {
			if (entity.spotAnimFrame < 0) {
				entity.spotAnimFrame = 0;
			}
			int sequenceId = NpcDefinition.loadSprite(64, entity.spotAnimId).modelId;
			if (sequenceId != -1) {
				AnimationDefinition sequence = ExceptionWrapper.getCachedDefinition(-1, sequenceId);
				for (entity.spotAnimCycle++; entity.spotAnimFrame < sequence.surfaceTextureIds.length && entity.spotAnimCycle > sequence.faceIndices[entity.spotAnimFrame]; entity.spotAnimFrame++) {
					entity.spotAnimCycle -= sequence.faceIndices[entity.spotAnimFrame];
				}
				if (entity.spotAnimFrame >= sequence.surfaceTextureIds.length) {
					// A spot animation plays once and is dropped after its last frame.
					entity.spotAnimId = -1;
				}
			} else {
				entity.spotAnimId = -1;
			}
		}
		if (entity.anim != -1 && entity.animDelay <= 1) {
			AnimationDefinition sequence = ExceptionWrapper.getCachedDefinition(-1, entity.anim);
			if (sequence.renderPriority == 1 && entity.savedStart > 0 && entity.moveStartCycle <= MouseRecorder.worldOffset && entity.moveEndCycle < MouseRecorder.worldOffset) {
				// Returning before the countdown below keeps animDelay at 1. The hold is then
				// tested again next cycle and no frame steps.
				entity.animDelay = 1;
				return;
			}
		}
		if (entity.anim != -1 && entity.animDelay == 0) {
			AnimationDefinition sequence = ExceptionWrapper.getCachedDefinition(-1, entity.anim);
			for (entity.animCycle++; entity.animFrame < sequence.surfaceTextureIds.length && entity.animCycle > sequence.faceIndices[entity.animFrame]; entity.animFrame++) {
				entity.animCycle -= sequence.faceIndices[entity.animFrame];
			}
			if (entity.animFrame >= sequence.surfaceTextureIds.length) {
				// groupLabel is the loop offset: -1 ends the animation after one run.
				entity.animFrame -= sequence.groupLabel;
				entity.animLoops++;
				// alphaLevel is the loop limit: the animation ends once animLoops reaches it.
				if (entity.animLoops >= sequence.alphaLevel) {
					entity.anim = -1;
				}
				// A loop offset that lands outside the sequence also ends the animation, so
				// animFrame never indexes past the arrays.
				if (entity.animFrame < 0 || entity.animFrame >= sequence.surfaceTextureIds.length) {
					entity.anim = -1;
				}
			}
			entity.animStretches = sequence.transparent;
		}
		// A delay counts down one per cycle. The primary animation steps only on a cycle that
		// starts with animDelay at 0.
		if (entity.animDelay > 0) {
			entity.animDelay--;
		}
	}

	/**
	 * Writes text Huffman-coded to out: its length (at most 80) as a smart, then the packed
	 * bytes. The check is not used.
	 */
	static final void writeEncoded(ByteBuffer out, byte check, Sprite2 text) {
		int length = text.length;
		// Text over 80 characters is cut, so the length always fits in one byte.
		if (length > 80) {
			length = 80;
		}
		if (length < 128) {
			out.writeByte(0, length);
		} else {
			out.writeShort(length + 32768, 0);
		}
		// position moves past the packed bytes that the font reports writing.
		out.position += UiAssets.fontBold.writeBytes(0, out.position, out.data, text.bytes, true, length);
	}
}
