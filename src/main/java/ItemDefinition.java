/**
 * Holds one definition decoded from an opcode stream and builds its models from the archive.
 * decodeParams reads opcode bytes until a zero and hands each to decodeField, which fills the
 * private model ids, offsets, recolor pairs, texts and animation tables; the constructor's -1 ids
 * and 128 scale values mean "none" and "unscaled". getModelOrNull and getHeadModel merge up to
 * three or two archive models chosen by the useAlt flag, and isAvailable and isHeadAvailable
 * report whether those same files are ready. getAnimatedModel may swap to another definition by
 * frame threshold and caches lit models by id. The class also holds static helpers for chat-line
 * menu entries, cache release, interface component lookup and resetting shared statics.
 */
final class ItemDefinition extends Assets {

	/**
	 * Returns null unless code is 54 and the chosen primary id is not -1. useAlt picks
	 * primaryModelId, tertiaryAltId, secondaryAltId and tertiaryOffset (opcodes 25, 26, 79)
	 * instead of headModelId, alternateModelId, secondaryModelId and primaryOffset (opcodes 23,
	 * 24, 78); isAvailable checks readiness of the same ids.
	 */
	final Model getModelOrNull(byte code, boolean useAlt) {
		try {
			if (code != 54)
				return null;
			int modelPrimaryId = headModelId;
			decodeCount++;
			int modelSecondaryId = alternateModelId;
			int modelTertiaryId = secondaryModelId;
			if (useAlt) {
				modelTertiaryId = secondaryAltId;
				modelPrimaryId = primaryModelId;
				modelSecondaryId = tertiaryAltId;
			}
			if (modelPrimaryId == -1)
				return null;
			Model model = Model.fromArchive(ScreenRenderer.context, modelPrimaryId, 0);
			// The third id is read only when a second exists, so a third id paired with a second
			// id of -1 is ignored.
			if (modelSecondaryId != -1) {
				Model secondModel = Model.fromArchive(ScreenRenderer.context, modelSecondaryId, 0);
				if (modelTertiaryId == -1) {
					Model pair[] = {model, secondModel};
					model = new Model(pair, 2);
				} else {
					Model thirdModel = Model.fromArchive(ScreenRenderer.context, modelTertiaryId, 0);
					Model modelArray[] = {model, secondModel, thirdModel};
					model = new Model(modelArray, 3);
				}
			}
			// ~x equals -1 only when x is 0, so the model is shifted only for a nonzero offset,
			// e.g. primaryOffset 4 translates by (0, 4, 0); offsets come from unsigned bytes, 0 to
			// 255.
			if (!useAlt && -1 != ~primaryOffset)
				model.translate(0, primaryOffset, 0);
			if (useAlt && -1 != ~tertiaryOffset)
				model.translate(0, tertiaryOffset, 0);
			// Recolor pairs from opcode 40: each modelColorsOverride[i] becomes
			// modelColorsReplace[i], and both arrays are built with the same length.
			if (modelColorsOverride != null) {
				for (int cs = 0; cs < modelColorsOverride.length; cs++)
					model.recolor(modelColorsOverride[cs], modelColorsReplace[cs]);
			}
			return model;
		} catch (RuntimeException e) {
			// Every method rethrows runtime failures through ExceptionWrapper with a tag carrying
			// its arguments.
			throw ExceptionWrapper.wrapException(e, (new StringBuffer()).append("aa.A(").append(code).append(',').append(useAlt).append(')').toString());
		}
	}

	/**
	 * Consumes opcodes until a 0 byte; each nonzero opcode goes to decodeField with pass -122,
	 * which is below -68, so headModelIdB is left alone. hashCount is bumped only when drawCmds is
	 * 0.
	 */
	final void decodeParams(int drawCmds, ByteBuffer buffer) {
		try {
			while (true) {
				int opcode = buffer.readUnsignedByte(10260);
				if (opcode == 0)
					break;
				decodeField(buffer, opcode, -122);
			}
			if (drawCmds != 0)
				return;
			hashCount++;
			return;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, (new StringBuffer()).append("aa.E(").append(drawCmds).append(',').append(buffer != null ? "{...}" : "null").append(')').toString());
		}
	}

	/**
	 * Nulls the static texts, caches and tile array; later readers see null. A code below 106 also
	 * sets lastInteraction to -38, which happens through tickStatics since it passes -15.
	 */
	public static void resetStatics(byte code) {
		try {
			colorCache = null;
			logoSprite = null;
			mapTiles = null;
			if (code < 106)
				lastInteraction = -38;
			emptyModel = null;
			spriteCache = null;
			buttonSprite = null;
			friendListSprite = null;
			return;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, (new StringBuffer()).append("aa.I(").append(code).append(')').toString());
		}
	}

	/**
	 * Walks the 100 chat slots from index 0, giving each shown line a row counted upward from the
	 * bottom and adding menu entries for the line under the mouse. Returns early when no regions
	 * are loaded.
	 */
	static final void tickStatics(int pass) {
		try {
			tickCount++;
			if (SceneLoader.loadedRegions == 0)
				return;
			int row = 0;
			// The system update countdown takes the bottom row, so messages start one row higher.
			if (SceneTile.updateTimer != 0)
				row = 1;
			// Any pass below 6, including the -88 that isAvailable passes, first clears this
			// class's statics through resetStatics.
			if (pass < 6)
				resetStatics((byte) -15);
			for (int index = 0; index < 100; index++) {
				if (Flags.messages[index] != null) {
					int type = Huffman.levelFlags[index];
					Sprite2 sender = InterfaceScreen.optionTexts[index];
					// A sender carrying either prefix tag is trimmed with suffix(true, 5) before
					// matching and before use in menu labels.
					if (sender != null && sender.startsWith(126, Session.textCrown))
						sender = sender.suffix(true, 5);
					if (sender != null && sender.startsWith(67, TagStrings.secondTag))
						sender = sender.suffix(true, 5);
					// Types 3 and 7 take a row: type 7 always, type 3 only when selectedRow is 0,
					// or 1 and the sender satisfies GameText.matchesAny.
					if ((type == 3 || type == 7) && (type == 7 || TileRenderer.selectedRow == 0 || TileRenderer.selectedRow == 1 && GameText.matchesAny((byte) 4, sender))) {
						// Rows sit 13 pixels apart upward from 329: row 0 at 329, row 2 at 303.
						int lineY = 329 - 13 * row;
						// the mouse is over this chat line
						if (UnderlayDefinition.stateCode > 4 && Frame.mouseY - 4 > lineY - 10 && Frame.mouseY - 4 <= lineY + 3) {
							// Width is the measured text of label, sender and message plus 25,
							// capped at 450; stateCode must be below width + 4 for entries to be
							// added.
							int width = Fonts.regular.measureWidth(TileShading.concatBuffers(-84, new Sprite2[] {StateHolder.fromLabel, sender, Flags.messages[index]})) + 25;
							if (width > 450)
								width = 450;
							if (UnderlayDefinition.stateCode < width + 4) {
								MenuStats.hoverCount++;
								// playerRights of 1 or more adds the 2007 entry before the 2004
								// and 2047 entries that every hovered line gets.
								if (ConnectionState.playerRights >= 1) {
									MenuCounters.staffOptions++;
									MusicDevice.addMenuEntry(0, 4, 0, 2007, 0, TileShading.concatBuffers(-24, new Sprite2[] {Entity.examineLabel, sender}));
								}
								MenuTally.playerOptions++;
								MusicDevice.addMenuEntry(0, 4, 0, 2004, 0, TileShading.concatBuffers(-117, new Sprite2[] {SpotAnimation.addIgnoreLabel, sender}));
								MusicDevice.addMenuEntry(0, 4, 0, 2047, 0, TileShading.concatBuffers(-37, new Sprite2[] {Node.addFriendMessage, sender}));
							}
						}
						row++;
						// At most five rows are used, and the reserved bottom row counts toward
						// those five.
						if (row >= 5)
							return;
					}
					// Types 5 and 6 take a row without menu entries, only while selectedRow is
					// below 2.
					if ((type == 5 || type == 6) && TileRenderer.selectedRow < 2) {
						row++;
						if (row >= 5)
							return;
					}
				}
			}
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, (new StringBuffer()).append("aa.B(").append(pass).append(')').toString());
		}
	}

	static final void clearCaches(int pass) {
		try {
			clearCount++;
			DefinitionStore.cache.releaseAll(-17);
			SpriteStore.cache.releaseAll(-17);
			// (-33 - pass) / 61 must be nonzero or the division throws ArithmeticException, which
			// the catch wraps: pass -100 gives 67 / 61 = 1, while pass 0 gives 0.
			int guard = 16 / ((-33 - pass) / 61);
			return;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, (new StringBuffer()).append("aa.F(").append(pass).append(')').toString());
		}
	}

	/**
	 * Second model on the non-alt path of getModelOrNull and isAvailable; opcode 24, -1 for none.
	 */
	private int alternateModelId;

	/**
	 * Main head model on the non-alt head path; opcode 90.
	 */
	private int altModelId;

	static byte mapTiles[][][];

	/**
	 * Main head model when useAlt is set; opcode 91.
	 */
	private int headModelAltId;

	/**
	 * Merges altModelId with altHeadId, or with useAlt headModelAltId with headModelIdB, when the
	 * second is not -1, then recolors; null if the main id is -1. A key other than -11173 first
	 * calls isAvailable(-6, false), which runs tickStatics(-88) because -6 is below 73; its result
	 * is discarded.
	 */
	final Model getHeadModel(int key, boolean useAlt) {
		try {
			if (key != -11173)
				isAvailable(-6, false);
			int modelId = altModelId;
			int altHead = altHeadId;
			headDecodeCount++;
			if (useAlt) {
				modelId = headModelAltId;
				altHead = headModelIdB;
			}
			if (modelId == -1)
				return null;
			Model mainModel = Model.fromArchive(ScreenRenderer.context, modelId, 0);
			if (altHead != -1) {
				Model altModel = Model.fromArchive(ScreenRenderer.context, altHead, 0);
				Model models[] = {mainModel, altModel};
				mainModel = new Model(models, 2);
			}
			if (modelColorsOverride != null) {
				for (int idx = 0; idx < modelColorsOverride.length; idx++)
					mainModel.recolor(modelColorsOverride[idx], modelColorsReplace[idx]);
			}
			return mainModel;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, (new StringBuffer()).append("aa.D(").append(key).append(',').append(useAlt).append(')').toString());
		}
	}

	/**
	 * Reports whether the files getHeadModel would load are ready. A key above -16 returns false
	 * without checking; a main id of -1 returns true because nothing needs loading; both files are
	 * checked even after the first fails.
	 */
	final boolean isHeadAvailable(boolean useAlt, int key) {
		try {
			if (key > -16)
				return false;
			headAvailabilityChecks++;
			int altHead = altHeadId;
			int modelId = altModelId;
			if (useAlt) {
				modelId = headModelAltId;
				altHead = headModelIdB;
			}
			if (modelId == -1)
				return true;
			boolean ready = true;
			if (!ScreenRenderer.context.isFileReady(0, (byte) 38, modelId))
				ready = false;
			if (altHead != -1 && !ScreenRenderer.context.isFileReady(0, (byte) 35, altHead))
				ready = false;
			return ready;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, (new StringBuffer()).append("aa.J(").append(useAlt).append(',').append(key).append(')').toString());
		}
	}

	/**
	 * Source colors, parallel to modelColorsReplace; null until opcode 40 is read.
	 */
	private int[] modelColorsOverride;

	static Sprite2 friendListSprite = Assets.fromText("Your friendlist is full)3 Max of 100 for free users)1 and 200 for members", true);

	/**
	 * First factor passed to Model.scale; opcode 110, default 128.
	 */
	private int contrastLevel;

	final void flushCache(byte code) {
		try {
			if (code != 107)
				decodeField(null, 103, 127);
			cleanInvocations++;
			return;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, (new StringBuffer()).append("aa.T(").append(code).append(')').toString());
		}
	}

	int animationPriority;

	private int[] modelColorsReplace;

	/**
	 * Second head model on the alt head path; opcode 93, -1 for none, and set to -51 whenever
	 * decodeField gets a pass above -68.
	 */
	private int headModelIdB;

	Sprite2 description;

	private int secondaryAltId;

	private int headModelId;

	int animationId;

	private int altHeadId;

	/**
	 * Five texts from opcodes 30 to 34; slot 2 starts as ItemAction.defaultTakeLabel.
	 */
	Sprite2[] extraModels;

	private int shadowLevel;

	/**
	 * Five texts from opcodes 35 to 39; slot 4 starts as Messages.selectedLabel.
	 */
	Sprite2 models[];

	boolean hasActions;

	private int tertiaryAltId;

	static Sprite2 spriteCache[] = new Sprite2[200];

	int modelHeight;

	int size;

	private int tertiaryOffset;

	int animFrameOffset;

	int heightOffset;

	/**
	 * Up to ten replacement definition ids from opcodes 100 to 109, paired by index with
	 * animFrameDelays; null until one is read.
	 */
	int[] animFrameIds;

	Sprite2 text;

	private int shadowAlpha;

	int respawnDelay;

	static Sprite2 emptyModel = Assets.fromText(")2", true);

	static int colorCache[] = new int[128];

	static boolean membersOnly = false;

	int rotation;

	private int secondaryModelId;

	int coverId = -1;

	/**
	 * Key under which getAnimatedModel caches its lit model in Cache.models.
	 */
	int id;

	static int cleanInvocations;

	int spellIndex;

	private int primaryOffset;

	private int primaryModelId;

	/**
	 * Archive id of the model getAnimatedModel loads; opcode 1.
	 */
	private int modelFlags;

	static int lastInteraction = -1;

	int ambientLight;

	boolean interactable;

	static int headDecodeCount;

	/**
	 * Thresholds for animFrameIds; 0 marks an unused slot.
	 */
	int[] animFrameDelays;

	static int drawInvocations;

	static Sprite2 buttonSprite = Assets.fromText("button near the top of that page)3", true);

	int minimapFunction;

	static int frameCounter = 0;

	static int readCount;

	static int decodeCount;

	static boolean debugFlag = false;

	static int availabilityChecks;

	static int headAvailabilityChecks;

	static int lookupCount;

	static int clearCount;

	static int tickCount;

	static int copyCount;

	/**
	 * Reports whether every file getModelOrNull would load for the same useAlt is ready; a primary
	 * of -1 means true. A key below 73 runs tickStatics(-88) first, which also resets this class's
	 * statics.
	 */
	final boolean isAvailable(int key, boolean useAlt) {
		try {
			availabilityChecks++;
			int modelSecondNeck = alternateModelId;
			int modelThirdNeck = secondaryModelId;
			if (key < 73)
				tickStatics(-88);
			int modelPrimary = headModelId;
			if (useAlt) {
				modelSecondNeck = tertiaryAltId;
				modelPrimary = primaryModelId;
				modelThirdNeck = secondaryAltId;
			}
			if (modelPrimary == -1)
				return true;
			boolean availableFlag = true;
			if (!ScreenRenderer.context.isFileReady(0, (byte) -122, modelPrimary))
				availableFlag = false;
			if (modelSecondNeck != -1 && !ScreenRenderer.context.isFileReady(0, (byte) 15, modelSecondNeck))
				availableFlag = false;
			if (modelThirdNeck != -1 && !ScreenRenderer.context.isFileReady(0, (byte) 97, modelThirdNeck))
				availableFlag = false;
			return availableFlag;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, (new StringBuffer()).append("aa.L(").append(key).append(',').append(useAlt).append(')').toString());
		}
	}

	static int hashCount;

	final Model getAnimatedModel(int animId, byte pass, boolean bAnim) {
		try {
			drawInvocations++;
			// Takes the last of ten slots whose nonzero threshold is at most animId: delays {10,
			// 100, 0, ...} with animId 50 choose animFrameIds[0]. The swap needs animId above 1,
			// so the recursive call with 1 never swaps again.
			if (animFrameIds != null && animId > 1) {
				int animationId = -1;
				for (int index = 0; index < 10; index++) {
					if (animFrameDelays[index] <= animId && animFrameDelays[index] != 0)
						animationId = animFrameIds[index];
				}
				if (animationId != -1) {
					ItemDefinition def = VisibilityMap.loadDefinition(true, animationId);
					return def.getAnimatedModel(1, (byte) -42, bAnim);
				}
			}
			Model model;
			if (bAnim) {
				// With bAnim, a model already cached under id is returned at once, before the pass
				// check below.
				model = (Model) Cache.models.findEntry(-1, (long) id);
				if (model != null)
					return model;
			}
			model = Model.fromArchive(ScreenRenderer.context, modelFlags, 0);
			// pass must be below -3 to get a built model; the recursive call uses -42.
			if (pass >= -3)
				return null;
			if (model == null)
				return null;
			// ~x != -129 means x != 128, so scaling runs only when a factor differs from the
			// default 128.
			if (-129 != ~contrastLevel || shadowAlpha != 128 || -129 != ~shadowLevel)
				model.scale(contrastLevel, shadowAlpha, shadowLevel);
			if (modelColorsOverride != null) {
				for (int index = 0; index < modelColorsOverride.length; index++)
					model.recolor(modelColorsOverride[index], modelColorsReplace[index]);
			}
			if (bAnim) {
				// Lighting uses 64 + animFrameOffset and 768 + modelHeight; the lit model is
				// stored under id so the next bAnim call returns it from the cache.
				model.applyLighting(64 + animFrameOffset, 768 + modelHeight, -50, -10, -50, true);
				model.flagged = true;
				Cache.models.releaseEntry(model, id, 0);
			}
			return model;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, (new StringBuffer()).append("aa.G(").append(animId).append(',').append(pass).append(',').append(bAnim).append(')').toString());
		}
	}

	static final InterfaceComponent getComponent(int componentId, byte pass) {
		try {
			lookupCount++;
			// (-46 - pass) / 43 must be nonzero or the modulo throws: pass -100 gives 54 / 43 = 1.
			int guard = -46 % ((-46 - pass) / 43);
			// the low half is the child, the high half the interface
			int child = 0xffff & componentId;
			// e.g. componentId 0x00030005 gives parent 3, child 5.
			int parent = componentId >> 16;
			// && binds tighter than ||, so an already loaded component is returned directly;
			// otherwise Flags.loadInterface is tried, and if it returns true the array is read
			// again.
			if (DiskRequest.interfaceComponents != null && parent < DiskRequest.interfaceComponents.length && DiskRequest.interfaceComponents[parent] != null && DiskRequest.interfaceComponents[parent][child] != null || Flags.loadInterface(parent, (byte) 122))
				return DiskRequest.interfaceComponents[parent][child];
			return null;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, (new StringBuffer()).append("aa.C(").append(componentId).append(',').append(pass).append(')').toString());
		}
	}

	/**
	 * Applies one opcode's payload from buf; opcodes not listed read no bytes.
	 */
	private final void decodeField(ByteBuffer buf, int opcode, int pass) {
		try {
			// Any pass above -68 overwrites headModelIdB with -51 before decoding.
			if (pass > -68)
				headModelIdB = -51;
			if (opcode == 1) {
				modelFlags = buf.readUnsignedShort(true);
			} else if (opcode == 2) {
				text = buf.readString(113);
			} else if (3 == opcode) {
				description = buf.readString(-97);
			} else if (opcode == 4) {
				respawnDelay = buf.readUnsignedShort(true);
			} else if (opcode == 5) {
				animationPriority = buf.readUnsignedShort(true);
			} else if (6 == opcode) {
				ambientLight = buf.readUnsignedShort(true);
			} else if (7 == opcode) {
				// stored unsigned, used signed
				rotation = buf.readUnsignedShort(true);
				// Converts to signed: 65535 becomes -1.
				if (rotation > 32767)
					rotation -= 65536;
			} else if (opcode == 8) {
				heightOffset = buf.readUnsignedShort(true);
				if (heightOffset > 32767)
					heightOffset -= 65536;
			} else if (opcode == 10) {
				// Read and dropped so the next opcode starts at the right byte.
				buf.readUnsignedShort(true);
			} else if (opcode == 11) {
				hasActions = true;
			} else if (opcode == 12) {
				size = buf.readInt(true);
			} else if (opcode == 16) {
				interactable = true;
			} else if (opcode == 23) {
				headModelId = buf.readUnsignedShort(true);
				primaryOffset = buf.readUnsignedByte(10260);
			} else if (24 == opcode) {
				alternateModelId = buf.readUnsignedShort(true);
			} else if (opcode == 25) {
				primaryModelId = buf.readUnsignedShort(true);
				tertiaryOffset = buf.readUnsignedByte(10260);
			} else if (opcode == 26) {
				tertiaryAltId = buf.readUnsignedShort(true);
			} else if (opcode >= 30 && opcode < 35) {
				extraModels[opcode - 30] = buf.readString(126);
				// An action text equal to DiskWorker.hiddenAlias, ignoring case, is stored as
				// null instead.
				if (extraModels[opcode - 30].equalsIgnoreCase(-16064, DiskWorker.hiddenAlias))
					extraModels[-30 + opcode] = null;
			} else if (opcode >= 35 && opcode < 40) {
				models[-35 + opcode] = buf.readString(-56);
			} else if (40 == opcode) {
				// A count byte, then that many pairs of unsigned shorts; a count of 0 leaves empty
				// arrays rather than null, so the recolor loops do nothing.
				int recolourCount = buf.readUnsignedByte(10260);
				modelColorsReplace = new int[recolourCount];
				modelColorsOverride = new int[recolourCount];
				for (int index = 0; index < recolourCount; index++) {
					modelColorsOverride[index] = buf.readUnsignedShort(true);
					modelColorsReplace[index] = buf.readUnsignedShort(true);
				}
			} else if (opcode == 78) {
				secondaryModelId = buf.readUnsignedShort(true);
			} else if (opcode == 79) {
				secondaryAltId = buf.readUnsignedShort(true);
			} else if (~opcode == -91) {
				altModelId = buf.readUnsignedShort(true);
			} else if (~opcode == -92) {
				headModelAltId = buf.readUnsignedShort(true);
			} else if (~opcode == -93) {
				altHeadId = buf.readUnsignedShort(true);
			} else if (opcode == 93) {
				headModelIdB = buf.readUnsignedShort(true);
			} else if (opcode == 95) {
				minimapFunction = buf.readUnsignedShort(true);
			} else if (opcode == 97) {
				spellIndex = buf.readUnsignedShort(true);
			} else if (opcode == 98) {
				coverId = buf.readUnsignedShort(true);
			} else if (~opcode <= -101 && ~opcode > -111) {
				if (animFrameIds == null) {
					animFrameIds = new int[10];
					animFrameDelays = new int[10];
				}
				animFrameIds[opcode - 100] = buf.readUnsignedShort(true);
				animFrameDelays[opcode - 100] = buf.readUnsignedShort(true);
			} else if (opcode == 110) {
				contrastLevel = buf.readUnsignedShort(true);
			} else if (~opcode == -112) {
				shadowAlpha = buf.readUnsignedShort(true);
			} else if (~opcode == -113) {
				shadowLevel = buf.readUnsignedShort(true);
			} else if (opcode == 113) {
				animFrameOffset = buf.readSignedByte(80);
			} else if (opcode == 114) {
				// Stored in steps of 5: a byte of -3 gives -15.
				modelHeight = buf.readSignedByte(32) * 5;
			} else if (~opcode == -116) {
				animationId = buf.readUnsignedByte(10260);
			}
			// Counts every call, unknown opcodes included.
			readCount++;
			return;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, (new StringBuffer()).append("aa.K(").append(buf != null ? "{...}" : "null").append(',').append(opcode).append(',').append(pass).append(')').toString());
		}
	}

	/**
	 * Size, text and interactable come from other, the rest from source, and description is always
	 * ScreenRenderer.noteText. The recolor arrays are shared with source by reference, not copied.
	 * flags of 88 or less stop before respawnDelay, ambientLight and hasActions.
	 */
	final void copyFrom(ItemDefinition other, int flags, ItemDefinition source) {
		try {
			minimapFunction = source.minimapFunction;
			copyCount++;
			modelFlags = source.modelFlags;
			description = ScreenRenderer.noteText;
			rotation = source.rotation;
			size = other.size;
			animationPriority = source.animationPriority;
			text = other.text;
			interactable = other.interactable;
			heightOffset = source.heightOffset;
			modelColorsOverride = source.modelColorsOverride;
			modelColorsReplace = source.modelColorsReplace;
			if (flags <= 88)
				return;
			respawnDelay = source.respawnDelay;
			ambientLight = source.ambientLight;
			hasActions = true;
			return;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, (new StringBuffer()).append("aa.H(").append(other != null ? "{...}" : "null").append(',').append(flags).append(',').append(source != null ? "{...}" : "null").append(')').toString());
		}
	}

	static Sprite2 logoSprite = Assets.fromText("logo", true);

	/**
	 * Model ids of -1 mean no model and scale factors of 128 mean unscaled, matching the checks in
	 * the model builders; modelFlags stays 0.
	 */
	public ItemDefinition() {
		primaryModelId = -1;
		altHeadId = -1;
		tertiaryAltId = -1;
		secondaryModelId = -1;
		shadowLevel = 128;
		models = new Sprite2[] {null, null, null, null, Messages.selectedLabel};
		animFrameOffset = 0;
		spellIndex = -1;
		contrastLevel = 128;
		text = TextureProvider.defaultText;
		extraModels = new Sprite2[] {null, null, ItemAction.defaultTakeLabel, null, null};
		rotation = 0;
		interactable = false;
		ambientLight = 0;
		alternateModelId = -1;
		heightOffset = 0;
		animationId = 0;
		size = 1;
		tertiaryOffset = 0;
		headModelIdB = -1;
		headModelAltId = -1;
		altModelId = -1;
		secondaryAltId = -1;
		hasActions = false;
		headModelId = -1;
		animationPriority = 0;
		respawnDelay = 2000;
		primaryOffset = 0;
		minimapFunction = 0;
		modelHeight = 0;
		shadowAlpha = 128;
	}

	/** Minimap state: 0 normal, 2 blacked out (only the compass is drawn). */
	static int minimapState;
}
