/**
 * Static helpers share this class: a dispatcher that turns an interface button's content type into
 * a chat prompt, an option change or an outgoing packet; a cache release that nulls many static
 * references; bilinear terrain height sampling; a scene lookup that fills a TileShading with an
 * object's id, shape and rotation; a loop that updates walking for players in the index list; and
 * a name-based archive lookup. The static counters are bumped on entry to each method. Any
 * RuntimeException is rethrown wrapped, tagged with the method's short name and its arguments,
 * with objects shown as "{...}" or "null".
 */
final class WallObject {
	int menuIndex;
	int cycleCount;
	/**
	 * Only calcCount, drawCount, entityTicks, lookupCount, syncCount, frameTotal and cleanCount
	 * are incremented below, each once per call of one method; none of them is read in this class.
	 */
	static int calcCount;
	static int drawCount;
	static int wrapCount;
	static int entityTicks;
	BaseWidget currentPanel;
	BaseWidget nextPanel;
	int selectedSlot = 0;
	int scrollOffset;
	static int lookupCount;
	static int syncCount;
	static int handleCount;
	int pendingOps;
	static int frameTotal;
	static int flagCounter;
	static IndexedSprite sharedBuffer;
	static int cleanCount;
	/**
	 * Built with a size of 10 when the class loads; releaseCaches sets it and sharedBuffer to
	 * null.
	 */
	static WidgetCache cachePool;
	static int activeId;
	int loadState;
	int pendingCount;
	static int pollCount;
	static boolean isLoaded;
	static boolean isBusy;

	public WallObject() {
		this.loadState = 0;
	}

	static {
		// Stays -1 until releaseCaches runs with a mode other than 31, which sets it to 62.
		activeId = -1;
		cachePool = new WidgetCache(10);
		isLoaded = false;
		pollCount = 0;
		isBusy = false;
	}

	/*
	 * Handles the action bound to an interface button. Returns true when the
	 * button is to be reported to the server too.
	 */
	static final boolean handlePacket(int opcodeBase, InterfaceComponent button) {
		try {
			frameTotal++;
			int actionId = button.contentType;
			// ~menuOffset == -3 holds only when menuOffset is 2, so ids 201 and 202 open a prompt
			// only in that state.
			if (~TileRenderer.menuOffset == -3) {
				// Each prompt branch (201, 202, 501 and the opcodeBase-derived id) sets the prompt
				// text, resets the input to the default, sets mode 0 and flags a chatbox redraw;
				// only the code stored in lastOpcodeCode differs: 1, 2, 4 or 5.
				if (actionId == 201) {
					ChatInput.prompt = InterfaceScreen.friendPromptText;
					NpcDefinition.lastOpcodeCode = 1;
					InputState.promptInput = ChatInput.defaultValue;
					TimingController.mode = 0;
					Font2.redrawChatbox = true;
					SceneLoader.debugMode = true;
				}
				if (~actionId == -203) {
					Font2.redrawChatbox = true;
					ChatInput.prompt = NpcEntity.promptText;
					InputState.promptInput = ChatInput.defaultValue;
					TimingController.mode = 0;
					NpcDefinition.lastOpcodeCode = 2;
					SceneLoader.debugMode = true;
				}
			}
			if (actionId == 205) {
				Font2.pendingCount = 250;
				return true;
			}
			if (actionId == 501) {
				InputState.promptInput = ChatInput.defaultValue;
				SceneLoader.debugMode = true;
				ChatInput.prompt = TileShading.addPlayerPrompt;
				Font2.redrawChatbox = true;
				TimingController.mode = 0;
				NpcDefinition.lastOpcodeCode = 4;
			}
			// ~actionId == opcodeBase holds for actionId == -opcodeBase - 1, so with opcodeBase
			// -504 this branch handles id 503.
			if (~actionId == opcodeBase) {
				ChatInput.prompt = PromptData.defaultPrompt;
				Font2.redrawChatbox = true;
				TimingController.mode = 0;
				InputState.promptInput = ChatInput.defaultValue;
				SceneLoader.debugMode = true;
				NpcDefinition.lastOpcodeCode = 5;
			}
			// Covers ids 300 to 313; each pair maps to one option and the odd id passes true. For
			// example, 305 gives option (305 - 300) / 2 = 2 with true.
			if (actionId >= 300 && ~actionId >= -314) {
				int option = (actionId - 300) / 2;
				OptionsHandler.settings.toggleOption(option, (byte) -4, ~(1 & actionId) == -2);
			}
			// Covers ids 314 to 323, giving indices 0 to 4; for example, 317 gives index (317 -
			// 314) / 2 = 1 and, being odd, true.
			if (~actionId <= -315 && ~actionId >= -324) {
				int index = (-314 + actionId) / 2;
				OptionsHandler.settings.setOption(-1, (1 & actionId) == 1, index);
			}
			if (actionId == 324) {
				OptionsHandler.settings.setAll((byte) -5, false);
			}
			if (actionId == 325) {
				OptionsHandler.settings.setAll((byte) -5, true);
			}
			// Id 326 writes the settings packet and returns before the later checks run.
			if (~actionId == -327) {
				Counters.requestCount++;
				MusicDevice.outBuffer.startPacket(21, 12);
				OptionsHandler.settings.sendPacket(1, MusicDevice.outBuffer);
				return true;
			}
			if (~actionId == -621) {
				SpriteCanvas.disabledFlag = !SpriteCanvas.disabledFlag;
			}
			// Ids 601 to 613 close all interfaces first. A packet with opcode opcodeBase + 614 is
			// sent only when the field input is non-empty; it carries the text, then id - 601 (0
			// to 12), then 1 if disabledFlag is set, otherwise 0.
			if (actionId >= 601 && actionId <= 613) {
				InterfaceController.closeAllInterfaces((byte) -11);
				if (InputState.fieldInput.length((byte) -107) > 0) {
					NpcEntity.eventCount++;
					MusicDevice.outBuffer.startPacket(opcodeBase + 614, 72);
					MusicDevice.outBuffer.writeString((byte) -121, InputState.fieldInput);
					MusicDevice.outBuffer.writeByte(-71, actionId - 601);
					MusicDevice.outBuffer.writeByte(-114, !SpriteCanvas.disabledFlag ? 0 : 1);
				}
			}
			// Only ids 205 (logout) and 326 (look accepted) are reported to the server.
			return false;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, (new StringBuffer("ce.C(")).append(opcodeBase).append(',').append(button != null ? "{...}" : "null").append(')').toString());
		}
	}

	/**
	 * Clears nothing unless CachedFile.closed is set. A partial call nulls the first group of
	 * references and leaves closed set, so a later call runs again. A full call also nulls the
	 * second group, calls onFrame and sendRequest, and only then resets closed.
	 */
	static final void clearCaches(boolean full) {
		try {
			cleanCount++;
			if (!CachedFile.closed) {
				return;
			}
			TextureStore.textures = null;
			TileSettings.cachedOverlay = null;
			ModelStore.models = null;
			NpcDefinition.cachedSprite = null;
			FontStore.cache = null;
			PromptData.cachedEntry = null;
			SlotTable.slotIds = null;
			LoadingScreen.packetBuffer = null;
			PlayerEntity.cacheRef = null;
			MouseRecorder.menuRenderer = null;
			HudData.hudCache = null;
			if (!full) {
				return;
			}
			SpotAnimationDefinition.cachedInts = null;
			AnimationStore.frames = null;
			IconStore.cacheSlot = null;
			SkeletonStore.skeletons = null;
			WidgetCache.spriteRef = null;
			Counters.renderer = null;
			ModelStore.modelIds = null;
			TileRenderer.sceneCache = null;
			FriendServerMessages.lookupTable = null;
			PlayerList.cachedData = null;
			FriendServerMessages.chatHistory = null;
			SessionHandler.onFrame(10, false);
			VisibilityMap.sendRequest(true, 4);
			CachedFile.closed = false;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, (new StringBuffer("ce.A(")).append(full).append(')').toString());
		}
	}

	static final void setWorld(ComponentContext archive, byte check, ComponentContext streamArchive) {
		try {
			IconStore.iconCache = archive;
			LoadingScreen.streamHandle = streamArchive;
			syncCount++;
			// Status is read from the archive just stored, so a null archive fails here and is
			// rethrown wrapped.
			ResourceRequest.stateFlag = IconStore.iconCache.getStatus(-31733, 3);
			// Any other check calls updatePathing with -14, which returns at once because
			// updatePathing only proceeds for 9758.
			if (check == -74) {
				return;
			}
			updatePathing(-14, (TileShading) null);
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, (new StringBuffer("ce.H(")).append(archive != null ? "{...}" : "null").append(',').append(check).append(',').append(streamArchive != null ? "{...}" : "null").append(')').toString());
		}
	}

	/*
	 * Bilinear interpolation between the four corner heights of the tile
	 * containing the given fine coordinates.
	 */
	static final int interpolateHeight(int x, int plane, int z, byte check) {
		try {
			// Java uses the low five bits of an int shift count, so every shift in this method is
			// by 7: tileX is x / 128 and offsetX is the remainder (0 to 127) for non-negative x.
			int tileX = x >> -2072126745;
			calcCount++;
			if (check > -66) {
				setWorld(null, (byte) -82, null);
			}
			int tileZ = z >> -244136921;
			// Only tiles 0 to 103 on both axes are sampled; anything else returns height 0.
			if (tileX >= 0 && ~tileZ <= -1 && ~tileX >= -104 && ~tileZ >= -104) {
				int level = plane;
				int offsetX = x & 0x7f;
				// When plane is below 3 and bit 2 of Map.lightShading[1] at this tile is set, the
				// grid one level higher is sampled.
				if (level < 3 && (Map.lightShading[1][tileX][tileZ] & 2) == 2) {
					level++;
				}
				// This blends the two corners along x. With offsetX 32, a west corner of 0 and an
				// east corner of 128, heightA = (128 * 32 + 96 * 0) >> 7 = 32.
				int heightA = NpcEntity.lightingGrid[level][1 + tileX][tileZ] * offsetX + (-offsetX + 128) * NpcEntity.lightingGrid[level][tileX][tileZ] >> -1329065657;
				int offsetZ = z & 0x7f;
				// The row at tileZ + 1 is blended the same way, then the two rows are mixed by
				// offsetZ. Because + binds tighter than >>, the result is (offsetZ * heightB +
				// (128 - offsetZ) * heightA) >> 7.
				return offsetZ * (NpcEntity.lightingGrid[level][tileX][tileZ + 1] * (-offsetX + 128) - -(offsetX * NpcEntity.lightingGrid[level][1 + tileX][1 + tileZ]) >> 1966064263) + (-offsetZ + 128) * heightA >> -1064502905;
			}
			return 0;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, (new StringBuffer("ce.F(")).append(x).append(',').append(plane).append(',').append(z).append(',').append(check).append(')').toString());
		}
	}

	/**
	 * Mode 31 leaves activeId unchanged; both shared references are nulled regardless of mode.
	 */
	public static void releaseCaches(int mode) {
		try {
			cachePool = null;
			if (mode != 31) {
				activeId = 62;
			}
			sharedBuffer = null;
		} catch (RuntimeException error) {
			throw ExceptionWrapper.wrapException(error, new StringBuffer("ce.E(").append(mode)
					.append(')').toString());
		}
	}

	static final void updatePathing(int check, TileShading object) {
		try {
			// Does nothing unless check is 9758, so a null object is only dereferenced past this
			// point.
			if (check != 9758) {
				return;
			}
			entityTicks++;
			int hash = 0;
			// tileOffsetI chooses the scene query: 0 for wall object, 1 for wall decoration, 2 for
			// scene object and 3 for ground decoration. Other values leave hash at 0.
			if (~object.tileOffsetI == -1) {
				hash = InterfaceController.scene.getWallObjectId(object.tileOffsetK, object.tileOffsetG, object.bufferLength);
			}
			if (object.tileOffsetI == 1) {
				hash = InterfaceController.scene.getWallDecorationId(object.tileOffsetK, object.tileOffsetG, object.bufferLength);
			}
			if (~object.tileOffsetI == -3) {
				hash = InterfaceController.scene.getSceneObjectId(object.tileOffsetK, object.tileOffsetG, object.bufferLength);
			}
			if (~object.tileOffsetI == -4) {
				hash = InterfaceController.scene.getGroundDecorationId(object.tileOffsetK, object.tileOffsetG, object.bufferLength);
			}
			int id = -1;
			int shape = 0;
			int rotation = 0;
			// The shifts are by 14 and 6 after masking. Hash 5 << 14 gives id 5, and config 74
			// gives rotation (74 >> 6) & 3 = 1 and shape 74 & 31 = 10.
			if (hash != 0) {
				id = 0x7fff & hash >> 411359790;
				int config = InterfaceController.scene.getObjectConfig(object.tileOffsetK, object.tileOffsetG,
						object.bufferLength, hash);
				rotation = config >> 114053414 & 3;
				shape = 0x1f & config;
			}
			// All three fields are written even when nothing is found, which resets them to id -1,
			// shape 0 and rotation 0.
			object.tileOffsetO = rotation;
			object.tileOffsetAb = id;
			object.tileOffsetB = shape;
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, (new StringBuffer("ce.D(")).append(check).append(',').append(object != null ? "{...}" : "null").append(')').toString());
		}
	}

	/**
	 * Works as a two-state loop. With flowFlag clear it checks the bound before each player,
	 * iterating while index < ClipMixer.initCount. With flowFlag set it handles slot 2047 before
	 * the first bound check.
	 */
	static final void processEntities(int start) {
		boolean flowFlag = client.flowFlag;
		try {
			drawCount++;
			int index = start;
			int state;
			if (flowFlag) {
				state = 0;
			} else {
				state = 1;
			}
			while (true) {
				if (state != 0) {
					if (~ClipMixer.initCount >= ~index) {
						return;
					}
					state = 0;
				} else {
					int playerIndex;
					// Index -1 (where ~index is 0) maps to player slot 2047, as does every index
					// when flowFlag is set.
					if (~index != 0) {
						playerIndex = PlayerIndexList.playerIndices[index];
						if (flowFlag) {
							playerIndex = 2047;
						}
					} else {
						playerIndex = 2047;
					}
					PlayerEntity player = PlayerList.players[playerIndex];
					if (player != null) {
						Sprite2.updateWalk(1, player, start ^ 0x3c);
					}
					index++;
					state = 1;
				}
			}
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, (new StringBuffer("ce.B(")).append(start).append(')').toString());
		}
	}

	/**
	 * Resolves the group id from groupName, then the file id inside that group from fileName. Both
	 * ids go to waitForResult, whose FontRenderer is returned.
	 */
	static final FontRenderer createEntity(Sprite2 fileName, Sprite2 groupName, boolean flag, ComponentContext archive) {
		try {
			lookupCount++;
			int groupId = archive.getGroupId(flag, groupName);
			return ResourceRequest.waitForResult(groupId, archive, (byte) 83, archive.getFileId((byte) -127, groupId, fileName));
		} catch (RuntimeException e) {
			throw ExceptionWrapper.wrapException(e, (new StringBuffer("ce.G(")).append(fileName != null ? "{...}" : "null").append(',').append(groupName != null ? "{...}" : "null").append(',').append(flag).append(',').append(archive != null ? "{...}" : "null").append(')').toString());
		}
	}

	/** One of the frame images released by WidgetCache.clearStatics. */
	static IndexedSprite image;

	/**
	 * Set while a "Click to continue" was sent and the reply is awaited: continue buttons
	 * (action type 6) then show PacketBuffer.overrideText ("Please wait...") instead. Closing the
	 * interfaces clears it.
	 */
	static boolean useOverrideText;

	/** The whole frame must be copied to the screen again. */
	static boolean repaintNeeded;
}
