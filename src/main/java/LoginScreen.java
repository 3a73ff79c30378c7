/*
 * Draws the loading and login screens and registers mouse input on the given component.
 * drawLoginScreen picks its layout from GameLoader.initCount: 0 or 5 gives a text-and-bar loading
 * display, 20 a message with credential rows, and 10 one of several sub-screens chosen by
 * DiskRequest.loginScreen; the surrounding panels are painted after that. processLoginState draws
 * the sidebar widget, taken from ScreenRenderer.selectedIndex or else the current tab's
 * pressedKeys slot, and then the options menu. shutdown nulls mainTitle and pressedKeys, so
 * processLoginState must not reach the pressedKeys lookup after it.
 */
import java.awt.Component;
import java.awt.Graphics;

final class LoginScreen {
	static int paintCount;
	/**
	 * Fifteen slots indexed by InterfaceComponent.currentTab, each -1 when unset;
	 * processLoginState draws a slot's widget only when it is not -1.
	 */
	static int[] pressedKeys = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	static int drawCount;
	static int pendingFlag = 0;
	static int colCount;
	static int rowCount;
	static Sprite2 mainTitle = Assets.fromText("scape main", true);
	static int tickCount;
	static int unusedCount;
	static int mouseCount;
	static int buttonCount;

	static final void addMouseListeners(int n, Component component) {
		try {
			mouseCount++;
			component.addMouseListener(WidgetCache.tickState);
			if (n != 16777215)
				pressedKeys = null;
			component.addMouseMotionListener(WidgetCache.tickState);
		} catch (RuntimeException runtimeexception) {
			// Rethrows through ExceptionWrapper with a label naming the method and its arguments,
			// where object arguments show only as null or {...}; the other methods in this class
			// end the same way.
			throw ExceptionWrapper.wrapException(runtimeexception, "sc.C(" + n + ',' + (component != null ? "{...}" : "null") + ')');
		}
	}
	
	/**
	 * Run once a map is built: restarts the game loop's timer (InterfaceController.ownerRef), so
	 * the ticks the build took are not made up afterwards, and zeroes the first 32 entries of
	 * both hash arrays. When flag is false, shutdown runs between the two loops.
	 */
	static final void clearBuffers(boolean flag) {
		boolean flowFlag = client.flowFlag;
		try {
			drawCount++;
			InterfaceController.ownerRef.mark();
			for (int index = 0; flowFlag || !flowFlag; index++) {
				// ~index <= -33 holds once index reaches 32, so indices 0 to 31 are zeroed; the
				// second loop uses the same bound.
				if (~index <= -33)
					break;
				InterfaceScreen.hashes[index] = 0L;
			}
			if (!flag)
				shutdown((byte) 48);
			for (int index = 0; flowFlag || !flowFlag; index++) {
				if (~index <= -33)
					break;
				BzipTables.cacheKeys[index] = 0L;
			}
			TileRenderer.rollingTotal = 0;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "sc.E(" + flag + ')');
		}
	}
	
	public static void shutdown(byte i) {
		try {
			mainTitle = null;
			pressedKeys = null;
			// With the 48 that clearBuffers passes, (48 + 14) / 62 is 1 and this is 0; any byte
			// from -75 to 47 makes the divisor 0, and the ArithmeticException is rethrown wrapped.
			int check = -3 % ((i - -14) / 62);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "sc.A(" + i + ')');
		}
	}
	
	static final void processLoginState(byte i) {
		try {
			ItemDefinition.membersOnly = true;
			LinkedNodeList.resetState((byte) 105);
			// ~x != 0 means x != -1, so a selected index takes precedence and the tab's
			// pressedKeys slot is used only when none is selected; a false result from drawWidgets
			// marks the sidebar for redrawing.
			if (~ScreenRenderer.selectedIndex != 0) {
				if (!WidgetCache.drawWidgets(261, (byte) 3, 0, 1, 0, 0, 190, -1, ScreenRenderer.selectedIndex))
					SceneState.redrawSidebar = true;
			} else if ((~pressedKeys[InterfaceComponent.currentTab] != 0) && (!WidgetCache.drawWidgets(261, (byte) 3, 0, 1, 0, 0, 190, -1, pressedKeys[InterfaceComponent.currentTab])))
				SceneState.redrawSidebar = true;
			buttonCount++;
			if (i != 67)
				pressedKeys = null;
			if (IsaacRandom.active && (PacketBuffer.menuArea == 1))
				UiAssets.drawOptionsMenu(false);
			SpotAnimationDefinition.draw(1, DataBlock.graphics);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "sc.B(" + i + ')');
		}
	}
	
	static final void drawLoginScreen(FontRenderer boldFont, Graphics g, int n, FontRenderer regularFont) {
		boolean flowFlag = client.flowFlag;
		try {
			paintCount++;
			SpotAnimation.spriteCanvas.paintBuffer(false);
			// ~initCount == -1 means initCount is 0; stages 0 and 5 share this display, raised by
			// offset 20.
			if ((~GameLoader.initCount == -1) || (GameLoader.initCount == 5)) {
				int offset = 20;
				regularFont.drawStringCentered
						(DataBlock.loadingText, 180, 74 - offset, 16777215);
				Canvas2.drawBox(28, -offset + 82, 304, 34, 9179409);
				Canvas2.drawBox(29, -offset + 83, 302, 32, 0);
				// The bar is 300 pixels wide inside the two outlines: maxDepth * 3 pixels are
				// filled and the rest cleared, so maxDepth 40 fills 120 pixels and clears the
				// remaining 180, starting at x 150.
				Canvas2.fillRect(30, -offset + 84, ((WallDecoration.maxDepth) * 3),
						30, 9179409);
				Canvas2.fillRect(((WallDecoration.maxDepth) * 3 + 30), -offset + 84,
						300 - ((WallDecoration.maxDepth) * 3),
						30, 0);
				regularFont.drawStringCentered(AssetQueue.loadingMessage, 180, 105 - offset, 16777215);
				SpotAnimation.spriteCanvas.paintGraphics(g, true, 202, 171);
			}
			// (31 - n) / 39 is 0 for any n from -7 to 69, which throws an ArithmeticException that
			// is rethrown wrapped.
			int check = -79 % (((-n) + 31) / 39);
			if ((~GameLoader.initCount) == -21) {
				NpcDefinition.cachedSprite.drawClipped(0, 0);
				int y;
				// Stage 20 (~initCount == -21): with an empty first message line only the second
				// is drawn, at y 53; otherwise both take rows 45 and 60. The username row then
				// sits at y 90 and the starred password row 15 below it.
				if (ChatSettings.messageLine1.length((byte) -115) <= 0) {
					regularFont.drawStringCentered(ChatSettings.messageLine2, 180, 53, 16776960,
							true);
					y = 90;
					if (flowFlag) {
						regularFont.drawStringCentered(ChatSettings.messageLine1, 180, y - 15, 16776960, true);
						regularFont.drawStringCentered(ChatSettings.messageLine2, 180, y, 16776960, true);
						y += 30;
					}
				} else {
					regularFont.drawStringCentered(ChatSettings.messageLine1, 180, 45, 16776960, true);
					regularFont.drawStringCentered(ChatSettings.messageLine2, 180, 60, 16776960, true);
					y = 90;
				}
				regularFont.drawTaggedString(TileShading.concatBuffers(-46, new Sprite2[]{MouseHandler.usernameLabel, ChatSettings.username}), 90, y, 16777215, true);
				y += 15;
				regularFont.drawTaggedString((TileShading.concatBuffers(-52, new Sprite2[]{LoginPrompts.passwordLabel, ChatSettings.password.maskWithStars((byte) 99)})), 92, y, 16777215, true);
				y += 15;
			}
			// Stage 10 draws a sub-screen over the same background according to
			// DiskRequest.loginScreen: 2 is the login form, 3 a notice with one cancelText button,
			// and 0 goes straight to the two-button welcome below; any other value leaves only the
			// background.
			if (GameLoader.initCount == 10) {
				NpcDefinition.cachedSprite.drawClipped(0, 0);
				loginStates: {
					if (~DiskRequest.loginScreen != -1) {
						if (~DiskRequest.loginScreen == -3) {
							int y;
							if (~ChatSettings.messageLine1.length((byte) -128) < -1) {
								regularFont.drawStringCentered(ChatSettings.messageLine1, 180, 45, 16776960, true);
								regularFont.drawStringCentered(ChatSettings.messageLine2, 180, 60, 16776960, true);
								y = 90;
								if (flowFlag) {
									regularFont.drawStringCentered(ChatSettings.messageLine2, 180, 83, 16776960, true);
									y += 30;
								}
							} else {
								regularFont.drawStringCentered(ChatSettings.messageLine2, 180, 53, 16776960, true);
								y = 90;
							}
							// the blinking cursor follows the focused field
							regularFont.drawTaggedString(TileShading.concatBuffers(-75, new Sprite2[]{MouseHandler.usernameLabel, ChatSettings.username,
									((Projectile.inputField != 0 ? 0 : 1) & (MouseRecorder.worldOffset % 40 >= 20 ? 0 : 1)) == 0 ? LoginText.ignored : TextMarks.cursorMark}), 90, y, 16777215, true);
							y += 15;
							// The password cursor shows when Projectile.inputField is 1 and
							// MouseRecorder.worldOffset % 40 is below 20, so it is on for 20 of
							// every 40 counts; otherwise LoginText.ignored is appended.
							regularFont.drawTaggedString((TileShading.concatBuffers(-70, new Sprite2[]{LoginPrompts.passwordLabel, ChatSettings.password.maskWithStars((byte) 127),
									((~(MouseRecorder.worldOffset % 40) <= -21 ? 0 : 1) & (Projectile.inputField != 1 ? 0 : 1)) != 0 ? TextMarks.cursorMark : LoginText.ignored})), 92, y, 16777215, true);
							y += 15;
							int x = 100;
							int buttonY = 150;
							// Each button sprite is drawn 73 left of and 20 above its label's
							// centre, so x 100 with buttonY 150 puts it at (27, 130) and the label
							// at y 155.
							WidgetCache.spriteRef.drawClipped(x - 73, buttonY - 20);
							regularFont.drawStringCentered(WallDecoration.loginText, x, buttonY + 5, 16777215, true);
							x = 260;
							WidgetCache.spriteRef.drawClipped(x - 73, buttonY - 20);
							regularFont.drawStringCentered(NpcDefinition.cancelText, x, buttonY + 5, 16777215, true);
							if (!flowFlag)
								break loginStates;
						}
						if (DiskRequest.loginScreen != 3)
							break loginStates;
						regularFont.drawStringCentered(MouseHandler.createAccountLabel, 180, 40, 16776960, true);
						int x = 180;
						int y = 65;
						regularFont.drawStringCentered(NoticeText.firstLine, 180, y, 16777215, true);
						y += 15;
						regularFont.drawStringCentered(AnimationDefinition.backMessage, 180, y, 16777215, true);
						y += 15;
						int buttonY = 150;
						regularFont.drawStringCentered(EntityList.thirdLine, 180, y, 16777215, true);
						y += 15;
						regularFont.drawStringCentered(ItemDefinition.buttonSprite, 180, y, 16777215, true);
						WidgetCache.spriteRef.drawClipped(x - 73, buttonY - 20);
						regularFont.drawStringCentered(NpcDefinition.cancelText, x, buttonY + 5, 16777215, true);
						y += 15;
						if (!flowFlag)
							break loginStates;
					}
					// The welcome screen has a heading at y 80 and two buttons at x 100 and 260 on
					// row 120; the right one uses the same cancelText as the other screens.
					int y = 80;
					int buttonY = 120;
					int x = 100;
					regularFont.drawStringCentered(NpcDefinition.welcomeText, 180, y, 16776960, true);
					WidgetCache.spriteRef.drawClipped(x - 73, buttonY - 20);
					regularFont.drawStringCentered(GroundItem.leftButtonLabel, x, buttonY + 5, 16777215, true);
					x = 260;
					y += 30;
					WidgetCache.spriteRef.drawClipped(x - 73, buttonY - 20);
					regularFont.drawStringCentered(NpcDefinition.cancelText, x, buttonY + 5, 16777215, true);
				}
			}
			SpotAnimation.spriteCanvas.paintGraphics(g, true, 202, 171);
			Entity.flushOverlays((byte) 122);
			PlayerEntity.cacheRef.paintGraphics(g, true, 0, 0);
			ByteBuffer.bufferRef.paintGraphics(g, true, 637, 0);
			// Session.running acts as a one-shot request: when it is set, the six surrounding
			// panels are repainted once and the flag is cleared, while the canvases above are
			// painted on each call.
			if (Session.running) {
				Session.running = false;
				Cache.panelSprite.paintGraphics(g, true, 128, 0);
				TileRenderer.sceneCache.paintGraphics(g, true, 202, 371);
				AssetQueue.cacheSlot.paintGraphics(g, true, 0, 265);
				ScreenRenderer.cache.paintGraphics(g, true, 562, 265);
				FriendServerMessages.chatHistory.paintGraphics(g, true, 128, 171);
				GroundItem.altSprite.paintGraphics(g, true, 562, 171);
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "sc.D(" + (boldFont != null ? "{...}" : "null") + ',' + (g != null ? "{...}" : "null") + ',' + n + ',' + (regularFont != null ? "{...}" : "null") + ')');
		}
	}

	/** Cycles the pointer has rested on the hovered component; its tooltip shows at ResourceRequest.tooltipTime. */
	static int hoverTime;
}
