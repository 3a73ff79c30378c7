/*
 * Holds a spot animation's settings, decodes them from an opcode stream and builds a scaled,
 * rotated model from them, and also holds some static client helpers. readUpdate passes each
 * opcode to readOpcode, which sets seqId, modelId, scale, rotation, lighting offsets and recolour
 * pairs. buildModel then loads, recolours and lights the base model once per cacheKey in
 * ModelCache and derives each displayed model from it. updateCamera places a moving entity between
 * its tiles and snaps its facing, and draw paints the viewport panel.
 */
import java.awt.Graphics;

final class SpotAnimationDefinition extends Assets {
	
	/**
	 * Colours to replace in the base model, paired by index with the replacements in offsetsX; six
	 * entries.
	 */
	private int[] offsetsY;
	/**
	 * 128 leaves the model unscaled; it is applied to the x and z axes, and scaleY to the y axis.
	 */
	private int scale;
	private int[] offsetsX;
	private int baseOffset;
	/**
	 * -1 means buildModel applies no frame; any other value selects the definition whose
	 * copyFacesWithLookup builds each frame.
	 */
	int modelId;
	private int rotation;
	private int seqId;
	private int flags;
	private int scaleY;
	/**
	 * ModelCache key for the lit base model; definitions that share a key share one base model.
	 */
	int cacheKey;

	/**
	 * Builds this spot animation's model, caching the lit base model under cacheKey so recolour and
	 * lighting run once per key; returns null when the model cannot be loaded.
	 */
	final Model buildModel(int mode, int frame) {
		try {
			++buildCount;
			Model model = (Model) ModelCache.cache.findEntry(-1, (long) this.cacheKey);
			if(model == null) {
				model = Model.fromArchive(ComponentContext.modelArchive, this.seqId, 0);
				if(model == null) {
					return null;
				}

				for(int i = 0; i < 6; ++i) {
					// The six pairs are applied only when offsetsY[0] is non-zero.
					if(this.offsetsY[0] != 0) {
						model.recolor(this.offsetsY[i], this.offsetsX[i]);
					}
				}

				model.prepareAnimation();
				// Lighting uses base values 64 and 850, shifted by baseOffset and flags.
				model.applyLighting(this.baseOffset + 64, 850 + this.flags, -30, -50, -30, true);
				// Stores the lit base model under cacheKey; with mode 553 the last argument is 0,
				// and any other mode also sets lastMode to 55 below.
				ModelCache.cache.releaseEntry(model, this.cacheKey, mode - 553);
			}

			if(mode != 553) {
				lastMode = 55;
			}

			Model result;
			// With no frame or no frame definition, the base model goes through copyForEffect;
			// otherwise the frame is applied through the modelId definition, and kbFlag replaces
			// that with the plain copy.
			if(this.modelId == -1 || -1 == frame) {
				result = model.copyForEffect(true);
			} else {
				result = ExceptionWrapper.getCachedDefinition(-1, this.modelId).copyFacesWithLookup((byte) -105, frame, model);
				if(client.kbFlag) {
					result = model.copyForEffect(true);
				}
			}

			// Scaling runs only when an axis differs from the unit value 128.
			if(this.scale != 128 || this.scaleY != 128) {
				result.scale(this.scale, this.scaleY, this.scale);
			}

			// rotation is stored in degrees and applied in quarter turns
			if(0 != this.rotation) {
				// A rotation other than 0, 90, 180 or 270 leaves the model unrotated.
				if(this.rotation == 90) {
					result.rotate90();
				}

				if(this.rotation == 180) {
					result.rotate90();
					result.rotate90();
				}

				if(this.rotation == 270) {
					result.rotate90();
					result.rotate90();
					result.rotate90();
				}
			}

			return result;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "q.B(" + mode + ',' + frame + ')');
		}
	}

	public static void clearStatics(int mode) {
		try {
			ignoreText = null;
			if(mode < 102) {
				clearStatics(51);
			}
			cachedInts = null;
			frames = null;
			hbText = null;
			gr2Text = null;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "q.F(" + mode + ')');
		}
	}

	/**
	 * Defaults: scale 128 on both axes, no rotation, no lighting offsets, modelId -1 and six
	 * zeroed recolour pairs.
	 */
	public SpotAnimationDefinition() {
		this.rotation = 0;
		this.offsetsY = new int[6];
		this.scale = 128;
		this.offsetsX = new int[6];
		this.baseOffset = 0;
		this.modelId = -1;
		this.flags = 0;
		this.scaleY = 128;
	}

	final void readUpdate(boolean keepModel, ByteBuffer packet) {
		boolean kbFlag = client.kbFlag;
		try {
			// opcodes are read until a zero terminator
			do {
				// With kbFlag set, only one opcode is read per call.
				int opcode = packet.readUnsignedByte(10260);
				if(opcode == 0) {
					break;
				}

				this.readOpcode(opcode, packet, (byte) -105);
			} while(!kbFlag);

			++updateCount;
			// Unless keepModel is true, the decoded modelId is overwritten with 97.
			if(!keepModel) {
				this.modelId = 97;
			}

		}catch(RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "q.C(" + keepModel + ',' + (packet != null ? "{...}" : "null") + ')');
		}
	}

	private final void readOpcode(int opcode, ByteBuffer packet, byte check) {
		boolean kbFlag = client.kbFlag;
		try {
			// Callers pass -105; any other check overwrites flags with -9, and with -105, check +
			// 10365 gives the 10260 that the other byte reads use.
			if(-105 != check) {
				this.flags = -9;
			}

			// Opcode 1 sets seqId, 2 sets modelId (and seqId as well under kbFlag), 4 scale, 5
			// scaleY, 6 rotation, 7 baseOffset, 8 flags, and 40 onward and 50 onward the recolour
			// pairs; 7 and 8 read one byte, the rest two, and any other opcode reads nothing.
			if(opcode != 1) {
				if(opcode == 2) {
					this.modelId = packet.readUnsignedShort(true);
                    if (kbFlag)
                        this.seqId = packet.readUnsignedShort(true);
				} else if(opcode == 4) {
					this.scale = packet.readUnsignedShort(true);
				} else {
					if(opcode == 5) {
						this.scaleY = packet.readUnsignedShort(true);
					}

					if(opcode == 6) {
						this.rotation = packet.readUnsignedShort(true);
					}

					if(opcode != 7) {
						if(opcode == 8) {
							this.flags = packet.readUnsignedByte(10260);
						}

						if(opcode >= 40 && opcode < 50) {
							this.offsetsY[opcode - 40] = packet.readUnsignedShort(true);
						}

						if(opcode >= 50 && opcode < 60) {
							this.offsetsX[opcode - 50] = packet.readUnsignedShort(true);
						}
					} else {
						this.baseOffset = packet.readUnsignedByte(check + 10365);
					}
				}
			} else {
				this.seqId = packet.readUnsignedShort(true);
			}

			++readCount;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "q.E(" + opcode + ',' + (packet != null ? "{...}" : "null") + ',' + check + ')');
		}
	}

	static int buildCount;
	static Sprite frames[];
	static int cachedInts[];
	static Sprite2 gr2Text;
	static int readCount;
	static volatile int keyCount = 0;
	static int updateCount;

	static Sprite2 hbText;
	static Sprite2 ignoreText;
	static int lastMode = 0;
    static int kbCounter = 0;

	static {
		gr2Text = Assets.fromText("@gr2@", true);
		hbText = Assets.fromText("Oct", true);
		ignoreText = Assets.fromText(" from your ignore list first", true);
	}

    static final void updateCamera(Entity entity, int mode) {
		try {
			++updateTotal;
			// Positions are interpolated when the move ends this cycle, when no animation runs,
			// when the animation is delayed, or when animCycle + 1 exceeds the current frame's
			// faceIndices entry.
			if(MouseRecorder.worldOffset == entity.moveEndCycle || entity.anim == -1 || entity.animDelay != 0 || 1 + entity.animCycle > ExceptionWrapper.getCachedDefinition(-1, entity.anim).faceIndices[entity.animFrame]) {
				// interpolate between start and destination tiles over the move duration
				int startX = entity.startX * 128 + entity.size * 64;
				int destX = entity.size * 64 + entity.destX * 128;
				int elapsed = -entity.moveStartCycle + MouseRecorder.worldOffset;
				int duration = entity.moveEndCycle - entity.moveStartCycle;
				int startY = entity.startY * 128 + entity.size * 64;
				// A weighted average of the tile centres: tiles 10 to 11, size 1, 5 of 10 cycles
				// gives (5 * 1344 + 5 * 1472) / 10 = 1408.
				entity.fineX = ((-elapsed + duration) * startX + destX * elapsed) / duration;
				entity.fineY = ((duration - elapsed) * startY + (entity.size * 64 + 128 * entity.destY) * elapsed) / duration;
			}

			// faceDirection values 0 to 3 map to yaw 1024, 1536, 0 and 512; any other value keeps
			// the previous targetYaw.
			if(entity.faceDirection == 0) {
				entity.targetYaw = 1024;
			}

			if(entity.faceDirection == 1) {
				entity.targetYaw = 1536;
			}

			if(entity.faceDirection == 2) {
				entity.targetYaw = 0;
			}

			if(1024 != mode) {
				hbText = null;
			}

			if(entity.faceDirection == 3) {
				entity.targetYaw = 512;
			}

			// The yaw snaps to the target at once and the step counter restarts.
			entity.yaw = entity.targetYaw;
			entity.stepCounter = 0;
		}catch(RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "q.D(" + (entity != null ? "{...}" : "null") + ',' + mode + ')');
		}
	}

	static int updateTotal;

	static final void draw(int mode, Graphics graphics) {
		try {
			// Any mode other than 1 sets kbCounter to 41 before painting.
			if(mode != 1) {
				kbCounter = 41;
			}
			Viewport.panel.paintGraphics(graphics, true, 553, 205);
            ++drawCalls;
		}catch(RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, "q.A(" + mode + ',' + (graphics != null ? "{...}" : "null") + ')');
		}
	}

	static int drawCalls;


	/**
	 * Recolour table of the five player appearance parts (hair, torso, legs, feet, skin): entry 0
	 * is the colour in the models, the others what the player may pick instead.
	 */
	static int[][] colourPalettes = {
			{6798, 107, 10283, 16, 4797, 7744, 5799, 4634, 33697, 22433, 2983, 54193},
			{8741, 12, 64030, 43162, 7735, 8404, 1701, 38430, 24094, 10153, 56621, 4783, 1341, 16578, 35003, 25239},
			{25238, 8742, 12, 64030, 43162, 7735, 8404, 1701, 38430, 24094, 10153, 56621, 4783, 1341, 16578, 35003},
			{4626, 11146, 6439, 12, 4758, 10270},
			{4550, 4537, 5681, 5673, 5790, 6806, 8076, 4574}};

	/** Drawing surface of the upper side-tab strip, shown at (516, 160). */
	static SpriteCanvas sidebarImage;
}
