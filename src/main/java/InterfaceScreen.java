/*
 * Fills in and draws parts of the game interface from shared static state. updateWidgetText sets a
 * component's text, action type, scroll height, rotation or sprite according to its contentType.
 * updateWidgetAnimations advances frame timers and rotations for the type-6 components of one
 * interface. drawStatusBar paints the chat and trade mode bar, and cycleSettingButtons hit-tests
 * the same four columns, cycles a mode on click and sends a packet carrying all three modes.
 * handleMenuClick runs login screen states 0, 2 and 3, including typing into the username and
 * password fields. Each method rethrows a RuntimeException through ExceptionWrapper with a tag
 * holding its arguments, and releaseResources nulls the static references.
 */
import java.awt.Graphics;
import java.io.UnsupportedEncodingException;

final class InterfaceScreen {

	/**
	 * Incremented once per call of cycleSettingButtons.
	 */
	static int tickCount;

	int offsetY;

	/**
	 * -1 lets the fourth settings button open its interface; any other value makes that button
	 * post InterfaceController.closeHint instead. cycleSettingButtons also resets it to 0 whenever
	 * its argument is not -10.
	 */
	static int clickState = -1;

	static int colorTagCount;

	static int indexBuffer[] = new int[4000];

	static int updateWidgetAnimationCount;

	static int statusDrawCount;

	static int updateWidgetTextCount;

	static boolean[] flags;

	int slotIndex;

	BaseWidget mouseState;

	int flagBits;

	int scrollSpeed;

	int ownerId;

	static int[] slotValues;

	static int menuClickCount;

	static Session menuRenderer;

	static Sprite2 friendPromptText;

	static long[] hashes;

	static Sprite2 acceptTradeText;

	static Sprite2[] optionTexts;

	static Sprite2 wordpackLoadedText;

	static ComponentContext spriteCache;

	static int selectedSlot;

	static GamePanel currentPanel;

	static int pendingCount;

	static int menuHeight;

	static int currentTick;

	static SpriteCanvas activeMenu;

	static IndexedSprite[] panelList;

	static {
		// The fixed label sprites are built once here, and the arrays are given their sizes: 100
		// option texts, 500 slot values, 112 flags and 32 hashes.
		acceptTradeText = Assets.fromText("Accept trade @whi@", true);
		optionTexts = new Sprite2[100];
		friendPromptText = Assets.fromText("Enter name of friend to add to list", true);
		wordpackLoadedText = Assets.fromText("Loaded wordpack", true);
		pendingCount = 0;
		slotValues = new int[500];
		flags = new boolean[112];
		hashes = new long[32];
	}

	/**
	 * Nulls every shared static reference this class holds. Any later read of these fields has to
	 * follow a fresh assignment.
	 */
	public static void releaseResources(boolean dummy) {
		try {
			optionTexts = null;
			panelList = null;
			hashes = null;
			indexBuffer = null;
			if (dummy) {
				releaseResources(true);
			}
			slotValues = null;
			friendPromptText = null;
			menuRenderer = null;
			activeMenu = null;
			currentPanel = null;
			spriteCache = null;
			acceptTradeText = null;
			wordpackLoadedText = null;
			flags = null;
		} catch (RuntimeException runtimeexception) {
			// The tag names the method and its argument, so a wrapped stack trace shows the input
			// that failed.
			throw ExceptionWrapper.wrapException(runtimeexception, "ub.C(" + dummy + ')');
		}
	}

	/**
	 * Dispatches on contentType ranges. Friend names and friend worlds each use two 100-slot
	 * ranges, the ignore list uses 401-500, and single codes drive scroll heights, rotation,
	 * sprites and status texts. A contentType that matches no branch is left untouched.
	 */
	static final void updateWidgetText(byte b, InterfaceComponent componentDefinition) {
		try {
			updateWidgetTextCount++;
			int contentType = componentDefinition.contentType;
			// Friend name slots. Types 1 and 2 first show status labels while
			// TileRenderer.menuOffset is 0 or 1, before any names are listed.
			if (contentType >= 1 && contentType <= 100 || contentType >= 701 && contentType <= 800) {
				if (contentType == 1 && TileRenderer.menuOffset == 0) {
					componentDefinition.actionType = 0;
					componentDefinition.text = ResourceRequest.friendListLabel;
				} else if (contentType == 1 && TileRenderer.menuOffset == 1) {
					componentDefinition.actionType = 0;
					componentDefinition.text = FriendServerMessages.connectingText;
				} else if (contentType == 2 && TileRenderer.menuOffset != 2) {
					componentDefinition.actionType = 0;
					componentDefinition.text = PacketBuffer.loadingText;
				} else {
					// Folds both ranges into one index. For example, 1 becomes 0, 100 becomes 99,
					// 701 becomes 100 and 800 becomes 199.
					if (contentType > 700) {
						contentType -= 601;
					} else {
						contentType--;
					}
					int count = 0;
					// A name is listed only once menuOffset is 2. Otherwise count stays 0, so
					// every slot shows the empty text with action type 0.
					if (TileRenderer.menuOffset == 2) {
						count = CachedFile.friendCount;
					}
					if (contentType >= count) {
						componentDefinition.actionType = 0;
						componentDefinition.text = GameText.emptyText;
					} else {
						componentDefinition.text = ItemDefinition.spriteCache[contentType];
						componentDefinition.actionType = 1;
					}
				}
			} else if (contentType >= 101 && contentType <= 200 || contentType >= 801 && contentType <= 900) {
				// Friend world slots use the same folding: 101 becomes 0 and 801 becomes 100, so
				// index n lines up with name slot n.
				if (contentType < 801) {
					contentType -= 101;
				} else {
					contentType -= 701;
				}
				int count = 0;
				if (TileRenderer.menuOffset == 2) {
					count = CachedFile.friendCount;
				}
				if (contentType >= count) {
					componentDefinition.text = GameText.emptyText;
					componentDefinition.actionType = 0;
				} else if (TimingController.friendWorlds[contentType] == 0) {
					componentDefinition.text = LocDefinition.offlineText;
					componentDefinition.actionType = 1;
				} else if (TimingController.friendWorlds[contentType] >= 5000) {
					if (Sprite2.currentWorld == TimingController.friendWorlds[contentType]) {
						componentDefinition.text = TileShading.concatBuffers(-123,
								new Sprite2[]{SceneRenderer.classicLabel, SceneRenderer.loadLabel(TimingController.friendWorlds[contentType] - 5000, -88)});
						componentDefinition.actionType = 1;
					} else {
						componentDefinition.text = TileShading.concatBuffers(-89,
								new Sprite2[]{GroundItem.otherClassicLabel, SceneRenderer.loadLabel(TimingController.friendWorlds[contentType] - 5000, -18)});
						componentDefinition.actionType = 1;
					}
				} else if (Sprite2.currentWorld != TimingController.friendWorlds[contentType]) {
					componentDefinition.text = TileShading.concatBuffers(-55, new Sprite2[]{SpotAnimation.worldLabel, SceneRenderer.loadLabel(TimingController.friendWorlds[contentType], -26)});
					componentDefinition.actionType = 1;
				} else {
					componentDefinition.text = TileShading.concatBuffers(-80, new Sprite2[]{LabelTexts.currentWorldLabel, SceneRenderer.loadLabel(TimingController.friendWorlds[contentType], -33)});
					componentDefinition.actionType = 1;
				}
			} else if (contentType == 203) {
				int count = 0;
				if (TileRenderer.menuOffset == 2) {
					count = CachedFile.friendCount;
				}
				// Scroll height is 15 per entry plus 20, and it is forced above the visible
				// height. For example, 10 friends gives 170, but with height 200 it becomes 201.
				componentDefinition.scrollHeight = 20 + count * 15;
				if (componentDefinition.scrollHeight <= componentDefinition.height) {
					componentDefinition.scrollHeight = componentDefinition.height + 1;
				}
			} else if (contentType >= 401 && contentType <= 500) {
				// Ignore list slots: 401 becomes index 0. While menuOffset is 0, the first two
				// slots show a header and a loading label instead.
				contentType -= 401;
				if (contentType == 0 && TileRenderer.menuOffset == 0) {
					componentDefinition.actionType = 0;
					componentDefinition.text = SceneCollisionMap.ignoreListText;
				} else if (contentType == 1 && TileRenderer.menuOffset == 0) {
					componentDefinition.text = PacketBuffer.loadingText;
					componentDefinition.actionType = 0;
				} else {
					// The entry count is SessionState.lastIndex, but it is treated as 0 while
					// menuOffset is 0.
					int count = SessionState.lastIndex;
					if (TileRenderer.menuOffset == 0) {
						count = 0;
					}
					if (contentType >= count) {
						componentDefinition.actionType = 0;
						componentDefinition.text = GameText.emptyText;
					} else {
						// The stored long for this slot in AssetQueue.timestamps is turned into
						// text by SceneLoader.encodeBase37, then title-cased.
						componentDefinition.text = SceneLoader.encodeBase37((byte) -92, AssetQueue.timestamps[contentType]).toTitleCase((byte) -97);
						componentDefinition.actionType = 1;
					}
				}
			} else if (contentType == 503) {
				componentDefinition.scrollHeight = 20 + SessionState.lastIndex * 15;
				if (componentDefinition.scrollHeight <= componentDefinition.height) {
					componentDefinition.scrollHeight = componentDefinition.height + 1;
				}
			} else if (contentType == 327) {
				componentDefinition.rotationX = 150;
				// A sine swing of up to 256 either way, driven by MouseRecorder.worldOffset. The &
				// 2047 wraps negatives into 0-2047; for example, -128 becomes 1920.
				componentDefinition.rotationY = 2047 & (int) (Math.sin(MouseRecorder.worldOffset / 40.0) * 256.0);
				componentDefinition.modelType = 5;
				componentDefinition.modelValue = 0;
			} else if (contentType == 324) {
				// On the first 324 or 325 component seen, its two sprite ids are stored while
				// fixedValue still holds -1. Later calls swap between these stored ids.
				if (LandscapeLoader.fixedValue == -1) {
					VisibilityMap.sentinelIndex = componentDefinition.alternateSpriteId;
					LandscapeLoader.fixedValue = componentDefinition.spriteId;
				}
				// 324 shows the alternate sprite when the setting is off, and 325 does the
				// reverse, so the two components always show opposite sprites.
				if (!OptionsHandler.settings.enabled) {
					componentDefinition.spriteId = VisibilityMap.sentinelIndex;
				} else {
					componentDefinition.spriteId = LandscapeLoader.fixedValue;
				}
			} else if (b >= -30) {
				return;
			} else if (contentType == 325) {
				if (LandscapeLoader.fixedValue == -1) {
					VisibilityMap.sentinelIndex = componentDefinition.alternateSpriteId;
					LandscapeLoader.fixedValue = componentDefinition.spriteId;
				}
				if (OptionsHandler.settings.enabled) {
					componentDefinition.spriteId = VisibilityMap.sentinelIndex;
				} else {
					componentDefinition.spriteId = LandscapeLoader.fixedValue;
				}
			} else if (contentType == 600) {
				componentDefinition.text = InputState.fieldInput;
				// blinking cursor
				if (MouseRecorder.worldOffset % 20 < 10) {
					// Appends either 124 or 32 depending on the half of a 20-step cycle, so the
					// length stays the same while the cursor character toggles.
					componentDefinition.text = componentDefinition.text.appendByte(124, true);
				} else {
					componentDefinition.text = componentDefinition.text.appendByte(32, true);
				}
			} else if (contentType == 620) {
				// Empty for player rights below 1. Otherwise SpriteCanvas.disabledFlag picks both
				// the label and its text color.
				if (ConnectionState.playerRights < 1) {
					componentDefinition.text = GameText.emptyText;
				} else if (SpriteCanvas.disabledFlag) {
					componentDefinition.textColor = 16711680;
					componentDefinition.text = SpotAnimation.moderatorLabel;
				} else {
					componentDefinition.textColor = 16777215;
					componentDefinition.text = LinkedNodeList.muteOptionText;
				}
			} else if (contentType == 660) {
				// The result is currentTick minus ComponentContext.baseTick. 1 uses the singular
				// text, 2 or more uses the number followed by Session.textDaysAgo, and 0 or less
				// uses the today label.
				int elapsed = -ComponentContext.baseTick + currentTick;
				Sprite2 elapsedText
						= elapsed > 0 ? (elapsed == 1 ? StatusMessages.singleUnitText : TileShading.concatBuffers(-109, new Sprite2[]{SceneRenderer.loadLabel(elapsed, -76),
						Session.textDaysAgo})) : LockHolder.todayLabel;
				Sprite2 address = GameText.emptyText;
				// The numeric address is formatted first. If a host name is present, its
				// ISO-8859-1 bytes replace the numeric form.
				if (GameText.loginAddress != null) {
					address = colorToTag(GameText.loginAddress.address, (byte) 10);
					try {
						if (GameText.loginAddress.hostName != null) {
							byte[] bytes = GameText.loginAddress.hostName.getBytes("ISO-8859-1");
							address = Assets.fromBytes(69, 0, bytes,
									bytes.length);
						}
					} catch (UnsupportedEncodingException unsupportedencodingexception) {
						// the numeric address is kept
					}
				}
				componentDefinition.text = TileShading.concatBuffers(-94,
						new Sprite2[]{DataBlock.loginNotice, elapsedText, LinkedNodeList.fromPrefixText, address});
			} else if (contentType == 661) {
				// A deadline of 0 means none is set. A deadline at or before currentTick shows the
				// expired text with the deadline number.
				if (SceneRenderer.deadline == 0) {
					componentDefinition.text = NoticeTexts.neverText;
				} else if (SceneRenderer.deadline <= currentTick) {
					componentDefinition.text = TileShading.concatBuffers(-37, new Sprite2[]{Scene.expiredOnText, Flags.formatNumber(118, SceneRenderer.deadline)});
				} else {
					// Equal to 14 minus the ticks left before the deadline. For example, a
					// deadline 3 ahead gives 11. A deadline 14 or more ahead gives 0 or less,
					// which picks SceneLoader.timeLabel.
					int remaining = -SceneRenderer.deadline + 14 + currentTick;
					Sprite2 remainingText = remaining > 0 ? (remaining == 1 ? StatusMessages.singleUnitText : TileShading.concatBuffers(-99, new Sprite2[]{SceneRenderer.loadLabel(remaining, -68),
							Session.textDaysAgo})) : SceneLoader.timeLabel;
					componentDefinition.text = TileShading.concatBuffers(-49,
							new Sprite2[]{remainingText, FileCache.titleText, Flags.formatNumber(84, SceneRenderer.deadline),
							UnderlayDefinition.warningText});
				}
			} else if (contentType == 662) {
				Sprite2 countText;
				// 0 and 1 have fixed texts. Larger counts are the number wrapped in a prefix and a
				// suffix.
				if (LocDefinition.messageCount == 0) {
					countText = ComponentContext.zeroCountText;
				} else if (LocDefinition.messageCount == 1) {
					countText = TileRenderer.unreadLabel;
				} else {
					countText = TileShading.concatBuffers(-22,
							new Sprite2[]{Font2.countPrefix, SceneRenderer.loadLabel(LocDefinition.messageCount, -116), client.countSuffix});
				}
				componentDefinition.text = TileShading.concatBuffers(-93,
						new Sprite2[]{ChatSettings.messagesPrefix, countText, EntityRegistry.messagesSuffix});
			} else if (contentType == 663) {
				// Shown only while recentTick is positive and no more than 10 past currentTick.
				if (StatusInfo.recentTick > 0 && StatusInfo.recentTick <= currentTick + 10) {
					componentDefinition.text = TileShading.concatBuffers(-48, new Sprite2[]{ClipMixer.recoveryText, Flags.formatNumber(81, StatusInfo.recentTick)});
				} else {
					componentDefinition.text = GameText.defaultText;
				}
			} else if (contentType == 664) {
				// Three separate checks. A status other than 0, 1 or 2 leaves the previous text in
				// place.
				if (SettingsPanel.status == 0) {
					componentDefinition.text = LocDefinition.idleStatusText;
				}
				if (SettingsPanel.status == 1) {
					componentDefinition.text = TileShading.concatBuffers(-111, new Sprite2[]{GameWindow.contactLabel, Flags.formatNumber(103, Scene.waitSeconds)});
				}
				if (SettingsPanel.status == 2) {
					componentDefinition.text = MouseRecorder.contactText;
				}
			} else if (contentType == 665) {
				// Warnings start at 2 remaining days or when the account is flagged. The long form
				// is reached only when the account is flagged with more than 2 days.
				if (GameState.remainingDays <= 2 || AccountInfo.flagged) {
					if (GameState.remainingDays <= 0) {
						componentDefinition.text = Font2.noneRemainingText;
					} else if (GameState.remainingDays <= 2) {
						componentDefinition.text = TileShading.concatBuffers(-77, new Sprite2[]{Cache.shortPrefix, SceneRenderer.loadLabel(GameState.remainingDays, -98), Scene.shortSuffix});
					} else {
						componentDefinition.text = TileShading.concatBuffers(-62,
								new Sprite2[]{Scene.longPrefix, SceneRenderer.loadLabel(GameState.remainingDays, -45), Projectile.longSuffix});
					}
				} else {
					componentDefinition.text = FriendServerMessages.membersWarning;
				}
			} else if (contentType == 667) {
				// Follows the same conditions as 665, with one text per case.
				if (GameState.remainingDays > 2 && !AccountInfo.flagged) {
					componentDefinition.text = DiskWorker.warningText;
				} else if (GameState.remainingDays <= 0) {
					componentDefinition.text = PromptTexts.noDaysText;
				} else {
					componentDefinition.text = Font2.availableText;
				}
			} else if (contentType == 668) {
				// While the deadline is still ahead of currentTick, the cancel text is shown
				// instead of the recovery text.
				if (SceneRenderer.deadline > currentTick) {
					componentDefinition.text = ScreenRenderer.cancelRequestText;
				} else {
					componentDefinition.text = GameState.recoveryText;
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception,
					"ub.G(" + b + ',' + (componentDefinition != null ? "{...}" : "null") + ')');
		}
	}

	/**
	 * Mode values follow cycleSettingButtons: publicMode 0-3, privateMode and tradeMode 0-2. A
	 * value outside these draws no status line for that column.
	 */
	static final void drawStatusBar(int publicMode, int tradeMode, boolean visible, Graphics graphics, FontRenderer font,
									int privateMode) {
		try {
			statusDrawCount++;
			// The offscreen buffer is prepared and the background drawn on every call, even when
			// visible is false.
			Session.pendingSession.paintBuffer(false);
			CanvasHelper.graphicsBuffer.drawClipped(0, 0);
			// Column centers at x 55, 184, 324 and 458 match the click ranges 6-106, 135-235,
			// 273-373 and 412-512 tested in cycleSettingButtons.
			if (visible) {
				font.drawStringCentered(MouseRecorder.publicChatText, 55, 28, 16777215, true);
				if (publicMode == 0) {
					font.drawStringCentered(client.statusOnText, 55, 41, 65280, true);
				}
				if (publicMode == 1) {
					font.drawStringCentered(MouseHandler.friendsLabel, 55, 41, 16776960, true);
				}
				if (publicMode == 2) {
					font.drawStringCentered(Messages.offLabel, 55, 41, 16711680, true);
				}
				if (publicMode == 3) {
					font.drawStringCentered(FileCache.cacheTitle, 55, 41, 65535, true);
				}
				font.drawStringCentered(SceneObject.privateChatLabel, 184, 28, 16777215, true);
				if (privateMode == 0) {
					font.drawStringCentered(client.statusOnText, 184, 41, 65280, true);
				}
				if (privateMode == 1) {
					font.drawStringCentered(MouseHandler.friendsLabel, 184, 41, 16776960, true);
				}
				if (privateMode == 2) {
					font.drawStringCentered(Messages.offLabel, 184, 41, 16711680, true);
				}
				font.drawStringCentered(CacheBase.tradeLabel, 324, 28, 16777215, true);
				if (tradeMode == 0) {
					font.drawStringCentered(client.statusOnText, 324, 41, 65280, true);
				}
				if (tradeMode == 1) {
					font.drawStringCentered(MouseHandler.friendsLabel, 324, 41, 16776960, true);
				}
				if (tradeMode == 2) {
					font.drawStringCentered(Messages.offLabel, 324, 41, 16711680, true);
				}
				font.drawStringCentered(LinkedNodeList.reportAbuseText, 458, 33, 16777215, true);
				// Only a visible bar is copied to the screen Graphics, at y 453.
				Session.pendingSession.paintGraphics(graphics, visible, 0, 453);
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "ub.E(" + publicMode + ',' + tradeMode + ',' + visible + ','
					+ (graphics != null ? "{...}" : "null") + ','
					+ (font != null ? "{...}" : "null") + ',' + privateMode + ')');
		}
	}

	// Formats the four bytes of the value, highest first, joined by the separator text
	private static final Sprite2 colorToTag(int value, byte b) {
		try {
			colorTagCount++;
			if (b != 10) {
				return null;
			}
			// A shift distance of 1462509416 acts as 8, because Java uses only the low five bits
			// of an int shift. The 0xffd04e mask keeps bits 16-23, so shifting it by 16 gives the
			// second byte. For example, 0x0A000001 gives 10, 0, 0 and 1.
			return TileShading.concatBuffers(-77,
					new Sprite2[]{SceneRenderer.loadLabel(value >> 24 & 0xff, -80), MouseHandler.tooltipText,
						SceneRenderer.loadLabel((value & 0xffd04e) >> 16, -98), MouseHandler.tooltipText,
						SceneRenderer.loadLabel(value >> 1462509416 & 0xff, -34), MouseHandler.tooltipText,
							SceneRenderer.loadLabel(value & 0xff, -79)});
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "ub.B(" + value + ',' + b + ')');
		}
	}

	public InterfaceScreen() {
	}

	/**
	 * Assets.counterB and BaseWidget.selectionState act as the click's x and y, as in
	 * handleMenuClick. Every button needs a press state of 1 and y between 467 and 499.
	 */
	static final void cycleSettingButtons(byte b) {
		try {
			tickCount++;
			// Any argument other than -10 sets clickState to 0, which turns the fourth button into
			// the hint path for that call.
			if (b != -10) {
				clickState = 0;
			}
			if (MouseHandler.pressState == 1) {
				// Public mode cycles through 0-3; private (TileRenderer.selectedRow) and trade
				// modes each cycle through 0-2. For example, public mode 3 wraps to 0.
				if (Assets.counterB >= 6 && Assets.counterB <= 106 && BaseWidget.selectionState >= 467
						&& BaseWidget.selectionState <= 499) {
					Font2.publicChatMode = (1 + Font2.publicChatMode) % 4;
					ActionCounter.count++;
					AssetQueue.active = true;
					Font2.redrawChatbox = true;
					// Each button's packet writes all three current modes, with the cycled one
					// already updated, so the server receives the full state every time.
					Display.connection.startPacket(86, 132);
					Display.connection.writeByte(-100, Font2.publicChatMode);
					Display.connection.writeByte(-117, TileRenderer.selectedRow);
					Display.connection.writeByte(b - 53, TradeSettings.tradeMode);
				}
				if (Assets.counterB >= 135 && Assets.counterB <= 235 && BaseWidget.selectionState >= 467
						&& BaseWidget.selectionState <= 499) {
					Font2.redrawChatbox = true;
					ActionCounter.count++;
					AssetQueue.active = true;
					TileRenderer.selectedRow = (TileRenderer.selectedRow + 1) % 3;
					Display.connection.startPacket(81, 132);
					Display.connection.writeByte(b - 68, Font2.publicChatMode);
					Display.connection.writeByte(b - 33, TileRenderer.selectedRow);
					Display.connection.writeByte(b ^ 0x72, TradeSettings.tradeMode);
				}
				if (Assets.counterB >= 273 && Assets.counterB <= 373 && BaseWidget.selectionState >= 467
						&& BaseWidget.selectionState <= 499) {
					TradeSettings.tradeMode = (1 + TradeSettings.tradeMode) % 3;
					ActionCounter.count++;
					Font2.redrawChatbox = true;
					AssetQueue.active = true;
					Display.connection.startPacket(35, 132);
					Display.connection.writeByte(-104, Font2.publicChatMode);
					Display.connection.writeByte(-62, TileRenderer.selectedRow);
					Display.connection.writeByte(b - 103, TradeSettings.tradeMode);
				}
				if (Assets.counterB >= 412 && Assets.counterB <= 512 && BaseWidget.selectionState >= 467
						&& BaseWidget.selectionState <= 499) {
					// The interface opens only if BaseWidget.focusIndex is set. That index is then
					// stored in both clickState and Display.lastFocusIndex, and the input text is
					// cleared.
					if (clickState == -1) {
						InterfaceController.closeAllInterfaces((byte) -11);
						if (BaseWidget.focusIndex != -1) {
							Display.lastFocusIndex = clickState = BaseWidget.focusIndex;
							SpriteCanvas.disabledFlag = false;
							InputState.fieldInput = GameText.emptyText;
						}
					} else {
						// When clickState is not -1, a hint message is posted instead of opening.
						EntityRegistry.addMessage(121, 0, InterfaceController.closeHint, GameText.emptyText);
					}
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "ub.F(" + b + ')');
		}
	}

	/**
	 * Any argument other than -12 first runs cycleSettingButtons with -43, which also resets
	 * clickState to 0.
	 */
	static final void handleMenuClick(byte b) {
		try {
			SceneLoader.restoreState(37);
			menuClickCount++;
			if (b != -12) {
				cycleSettingButtons((byte) -43);
			}
			// Login clicks are handled only while GameLoader.initCount is 10.
			if (GameLoader.initCount == 10) {
				int mouseButton = MouseHandler.pressState;
				// Converts to coordinates inside the login box, whose origin is at (202, 171).
				int mouseX = Assets.counterB - 202;
				int mouseY = BaseWidget.selectionState - 171;
				if (DiskRequest.loginScreen == 0) {
					int buttonY = 120;
					int newUserX = 100;
					// ~a >= ~b is the same test as a <= b. Each button is a 150 by 40 box around
					// its center. For example, a press at (290, 300) gives local (88, 129), which
					// falls inside the box at (100, 120), so screen 3 opens.
					if (mouseButton == 1 && mouseX >= newUserX - 75 && ~mouseX >= ~(newUserX + 75) && mouseY >= buttonY - 20
							&& ~mouseY >= ~(buttonY + 20)) {
						Projectile.inputField = 0;
						DiskRequest.loginScreen = 3;
					}
					int existingUserX = 260;
					if (mouseButton == 1 && mouseX >= existingUserX - 75 && ~mouseX >= ~(existingUserX + 75) && mouseY >= buttonY - 20
							&& mouseY <= buttonY + 20) {
						DiskRequest.loginScreen = 2;
						Projectile.inputField = 0;
						ChatSettings.messageLine1 = ChatSettings.emptyText;
						ChatSettings.messageLine2 = SceneTile.usernamePrompt;
					}
				} else if (DiskRequest.loginScreen == 2) {
					int rowY = 60;
					int buttonY = 150;
					int loginX = 100;
					// The username row covers local y 75-89 and the password row covers 90-104, at
					// any x.
					rowY += 30;
					if (mouseButton == 1 && mouseY >= rowY - 15 && mouseY < rowY) {
						Projectile.inputField = 0;
					}
					rowY += 15;
					if (mouseButton == 1 && mouseY >= rowY - 15 && mouseY < rowY) {
						Projectile.inputField = 1;
					}
					rowY += 15;
					// The login button normalizes the username, shows the connecting message and
					// changes state. It returns at once, so keys queued this call are left unread.
					if (mouseButton == 1 && mouseX >= loginX - 75 && ~mouseX >= ~(loginX + 75) && mouseY >= buttonY - 20
							&& mouseY <= buttonY + 20) {
						ChatSettings.username = ChatSettings.username.toIdentifier(-121).toTitleCase((byte) -97);
						client.setLoginMessages(ChatSettings.emptyText, VisibilityMap.connectingText, 121);
						AssetQueue.changeState(20, 23638 + b);
						return;
					}
					int cancelX = 260;
					if (mouseButton == 1 && mouseX >= cancelX - 75 && ~mouseX >= ~(cancelX + 75) && ~mouseY <= ~(buttonY - 20)
							&& mouseY <= buttonY - -20) {
						ChatSettings.password = ChatSettings.emptyText;
						ChatSettings.username = ChatSettings.emptyText;
						DiskRequest.loginScreen = 0;
					}
					// Takes each queued key. A key counts as typed text only if its code matches a
					// byte of Node.alphabetCopy.
					while (BaseWidget.advanceQueue((byte) -30)) {
						int validChar = 0;
						for (int i = 0; i < Node.alphabetCopy.length((byte) -118); i++) {
							if (GameWindow.stateFlag == Node.alphabetCopy.unsignedByteAt(b ^ 0x20, i)) {
								validChar = 1;
								break;
							}
						}
						if (Projectile.inputField == 0) {
							// Within one key, the order is: a code of 85 deletes the last
							// character, 84 or 80 switches fields, then a valid character is
							// added. The switch affects only later keys.
							if (SpriteCanvas.frameCount == 85 && ChatSettings.username.length((byte) -124) > 0) {
								ChatSettings.username = ChatSettings.username.substring(0, (byte) -61, ChatSettings.username.length((byte) 50) - 1);
							}
							if (SpriteCanvas.frameCount == 84 || SpriteCanvas.frameCount == 80) {
								Projectile.inputField = 1;
							}
							// Username length is capped at 12 and password length at 20; extra
							// characters are dropped.
							if (validChar == 1 && ChatSettings.username.length((byte) 20) < 12) {
								ChatSettings.username = ChatSettings.username.appendByte(GameWindow.stateFlag, true);
							}
						} else if (Projectile.inputField == 1) {
							if (~SpriteCanvas.frameCount == -86 && ChatSettings.password.length((byte) -102) > 0) {
								ChatSettings.password = ChatSettings.password.substring(0, (byte) -53,
										ChatSettings.password.length((byte) 102) - 1);
							}
							if (SpriteCanvas.frameCount == 84 || SpriteCanvas.frameCount == 80) {
								Projectile.inputField = 0;
							}
							if (validChar == 1 && ChatSettings.password.length((byte) 127) < 20) {
								ChatSettings.password = ChatSettings.password.appendByte(GameWindow.stateFlag, true);
							}
						}
					}
				} else if (~DiskRequest.loginScreen == -4) {
					int backX = 180;
					int backY = 150;
					if (mouseButton == 1 && mouseX >= backX - 75 && ~mouseX >= ~(backX + 75) && ~(backY - 20) >= ~mouseY
							&& mouseY <= backY - -20) {
						DiskRequest.loginScreen = 0;
					}
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "ub.A(" + b + ')');
		}
	}

	/**
	 * Returns false if the interface cannot be loaded yet. Otherwise it returns whether any
	 * component's frame or rotation changed.
	 */
	static final boolean updateWidgetAnimations(int dummy, int index) {
		try {
			updateWidgetAnimationCount++;
			if (!Flags.loadInterface(index, (byte) 122)) {
				return false;
			}
			// Any dummy above -124 returns true before any component is touched.
			if (dummy > -124) {
				return true;
			}
			boolean update = false;
			InterfaceComponent[] widgets = DiskRequest.interfaceComponents[index];
			for (int i = 0; i < widgets.length; i++) {
				InterfaceComponent widget = widgets[i];
				if (widget != null && (widget.type == 6)) {
					// ~id != 0 means id is not -1, and -1 marks "no animation".
					if (widget.animationId != -1 || ~widget.activeAnimationId != 0) {
						int modelId;
						// When SpotAnimation.conditionsMet holds, the active animation replaces
						// the default one.
						if (SpotAnimation.conditionsMet((byte) 126, widget)) {
							modelId = widget.activeAnimationId;
						} else {
							modelId = widget.animationId;
						}
						if (~modelId != 0) {
							AnimationDefinition model = ExceptionWrapper.getCachedDefinition(-1, modelId);
							// StateHolder.generation is added to the timer, so several frames can
							// pass in one call.
							widget.animationTimer += StateHolder.generation;
							while (true) {
								// Loops while the timer exceeds the current frame's length in
								// faceIndices, taking off one frame's length each step. For
								// example, lengths of 4, 4, 4 with a timer of 3 and generation 6
								// go through 9, then 5, then 1, and stop on frame 2.
								if (~widget.animationTimer >= ~model.faceIndices[widget.animationFrame]) {
									break;
								}
								widget.animationTimer -= model.faceIndices[widget.animationFrame];
								widget.animationFrame++;
								update = true;
								// Past the last frame, the frame index steps back by groupLabel. A
								// result outside the frame range restarts at frame 0.
								if (widget.animationFrame >= model.surfaceTextureIds.length) {
									widget.animationFrame -= model.groupLabel;
									if (widget.animationFrame < 0 || widget.animationFrame >= model.surfaceTextureIds.length) {
										widget.animationFrame = 0;
									}
								}
							}
						}
					}
					if (widget.rotationSpeed != 0) {
						update = true;
						// Shifts act on the low five bits of the distance, so these are >> 16 and
						// << 16 >> 16. The high half of rotationSpeed turns X and the
						// sign-extended low half turns Y, each scaled by generation and wrapped to
						// 0-2047.
						int turnX = (widget.rotationSpeed >> 257227248) * StateHolder.generation;
						int turnY = widget.rotationSpeed << -685183920 >> 1508818480;
						widget.rotationX = widget.rotationX + turnX & 0x7ff;
						widget.rotationY = widget.rotationY - -(turnY * StateHolder.generation) & 0x7ff;
					}
				}
			}
			return update;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "ub.D(" + dummy + ',' + index + ')');
		}
	}

	/** Frame images released by WidgetCache.clearStatics. */
	static IndexedSprite image;
	static IndexedSprite overlayImage;


	/**
	 * The current plane (0-3) of the local player; set by the player update and the region
	 * shift, read for terrain heights and tile flags.
	 */
	static int lastOpenedId;

	/** A cache emptied by TileRenderer.resetAll. */
	static WidgetCache cache = new WidgetCache(64);
}
